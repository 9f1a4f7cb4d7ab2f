/*
 * Read-only view of a tracked object: an id, a confidence, float shortcuts for position, velocity
 * and rz, and the full vector-backed components.
 */
package nl.bravara.robotsports.common;

public interface WObject {

    int getRobotId();

    float getConfidence();

    float getVx();

    float getVy();

    float getVz();

    float getX();

    float getY();

    float getZ();

    float getRz();

    WPosition getPosition();

    WOrientation getOrientation();

    WVelocity getVelocity();
}
