/*
 * Three-dimensional point that also offers its vector form and its two-dimensional x-y part.
 */
package nl.bravara.robotsports.common;

public interface WPosition extends WVector, WPosition2D {

    double getX();

    double getY();

    double getZ();
}
