/*
 * Model passed to Gui.setup and on to the PlayGround: robots, obstacles and balls as WObjects,
 * plus a list of position paths.
 */
package nl.bravara.robotsports.gui;

import java.util.List;

import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.common.WPosition;

public interface GuiInput {

    List<WObject> getRobots();

    List<WObject> getObstacles();

    List<WObject> getBalls();

    List<List<WPosition>> getPaths();

}
