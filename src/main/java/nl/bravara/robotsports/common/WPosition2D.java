/*
 * Gives the x-y part of a position as a commons-math Vector2D.
 */
package nl.bravara.robotsports.common;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public interface WPosition2D {

    Vector2D xy();
}
