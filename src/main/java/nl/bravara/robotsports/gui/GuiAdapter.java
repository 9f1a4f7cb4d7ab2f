/*
 * GuiListener whose methods all do nothing, so a caller can override only the events it needs, as
 * Gui.main does for exit.
 */
package nl.bravara.robotsports.gui;

public class GuiAdapter implements GuiListener {

    @Override
    public void exit() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void setController(String name) {
    }

    @Override
    public void setBehaviour(String name) {
    }
}
