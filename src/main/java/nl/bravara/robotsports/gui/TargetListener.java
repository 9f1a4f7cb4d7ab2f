package nl.bravara.robotsports.gui;

/**
 * A point clicked in the GUI.
 */
public interface TargetListener {

    /**
     * @param x field x of the clicked point in metres
     * @param y field y of the clicked point in metres
     */
    void mouseClick(double x, double y);
}
