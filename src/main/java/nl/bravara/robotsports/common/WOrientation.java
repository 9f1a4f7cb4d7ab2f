/*
 * Rotation about the x, y and z axes, also exposed as a vector through WVector.
 */
package nl.bravara.robotsports.common;

public interface WOrientation extends WVector {

    double getRx();

    double getRy();

    double getRz();
}
