/*
 * Immutable WObject that combines an id, a position, an orientation, a velocity and a confidence.
 * Three constructors fill the same fields: from integer thousandths, from floats used as given, or
 * from ready-made components. The float getters narrow the stored doubles back to float.
 */
package nl.bravara.robotsports.common;

public class WObjectImpl implements WObject {

    private final int robotId;
    private final WPosition p;
    private final WOrientation r;
    private final WVelocity v;
    private final float confidence;

    /**
     * Only rz is taken for orientation; rx and ry are always set to zero.
     */
    public WObjectImpl(int robotId,
                       int x, int y, int z,
                       int vx, int vy, int vz,
                       int rz, float confidence) {
        this.robotId = robotId;
        // Integers count thousandths, so x = 1500 becomes 1.5 and rz = 3142 becomes 3.142.
        // Dividing by 1000.0 keeps the result in floating point, whereas dividing by 1000 would
        // truncate 1500 to 1.
        this.p = WFactory.createPosition(x / 1000.0, y / 1000.0, z / 1000.0);
        this.v = WFactory.createVelocity(vx / 1000.0, vy / 1000.0, vz / 1000.0);
        this.r = WFactory.createOrientation(0.0, 0.0, rz / 1000.0);
        this.confidence = confidence;
    }

    /**
     * Floats are passed through without the thousandths scaling, so 1500f here stays 1500, not
     * 1.5.
     */
    public WObjectImpl(int robotId,
                       float x, float y, float z,
                       float vx, float vy, float vz,
                       float rz, float confidence) {
        this.robotId = robotId;
        this.p = WFactory.createPosition(x, y, z);
        this.v = WFactory.createVelocity(vx, vy, vz);
        this.r = WFactory.createOrientation(0.0, 0.0, rz);
        this.confidence = confidence;
    }

    /**
     * The components are stored as given. A null component surfaces as a NullPointerException from
     * the matching getters and from toString.
     */
    public WObjectImpl(int robotId, WPosition p, WVelocity v, WOrientation r, float confidence) {
        this.robotId = robotId;
        this.p = p;
        this.v = v;
        this.r = r;
        this.confidence = confidence;
    }

    @Override
    public int getRobotId() {
        return this.robotId;
    }

    @Override
    public float getX() {
        // Narrowing to float keeps only about seven significant digits of the stored double.
        return (float) this.p.getX();
    }

    @Override
    public float getY() {
        return (float) this.p.getY();
    }

    @Override
    public float getZ() {
        return (float) this.p.getZ();
    }

    @Override
    public float getVx() {
        return (float) this.v.getVx();
    }

    @Override
    public float getVy() {
        return (float) this.v.getVy();
    }

    @Override
    public float getVz() {
        return (float) this.v.getVz();
    }

    @Override
    public float getRz() {
        return (float) this.r.getRz();
    }

    @Override
    public float getConfidence() {
        return this.confidence;
    }

    @Override
    public WPosition getPosition() {
        return this.p;
    }

    @Override
    public WOrientation getOrientation() {
        return this.r;
    }

    @Override
    public WVelocity getVelocity() {
        return this.v;
    }

    @Override
    public String toString() {
        // Prints the backing vectors through RealVector.toString and the confidence in width 5
        // with two decimals, so 0.5 prints as "conf= 0.50".
        return String.format("p=%s;r=%s;v=%s;conf=%5.2f", this.p.v(), this.r.v(), this.v.v(), this.confidence);
    }
}
