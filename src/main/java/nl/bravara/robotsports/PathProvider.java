package nl.bravara.robotsports;

/**
 * Handed to the viewer's GuiListener, which keeps it.
 */
public class PathProvider
{
}
