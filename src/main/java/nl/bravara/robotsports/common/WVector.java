/*
 * Common access to the commons-math vector behind positions, orientations and velocities.
 */
package nl.bravara.robotsports.common;

import org.apache.commons.math3.linear.RealVector;

public interface WVector {

    RealVector v();
}
