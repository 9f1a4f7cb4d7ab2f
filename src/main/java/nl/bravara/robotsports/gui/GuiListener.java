/*
 * Callbacks that Gui makes from its controls; behaviour and controller names arrive in lower case.
 */
package nl.bravara.robotsports.gui;

/**
 * Feedback from GUI
 */
public interface GuiListener {

    void start();

    void stop();

    void exit();

    void setBehaviour(String name);

    void setController(String name);
}
