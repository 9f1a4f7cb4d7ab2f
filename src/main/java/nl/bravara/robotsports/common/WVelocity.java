/*
 * Velocity along x, y and z, also available as a vector through WVector.
 */
package nl.bravara.robotsports.common;

public interface WVelocity extends WVector {

    double getVx();

    double getVy();

    double getVz();
}
