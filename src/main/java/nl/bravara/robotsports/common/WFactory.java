/*
 * Static factory that wraps raw coordinates in anonymous position, orientation and velocity
 * implementations and assembles them into a WObjectImpl. Each implementation captures a
 * three-entry ArrayRealVector at creation, and its getters read entries 0, 1 and 2 of that vector.
 * v() returns that same captured vector, so a caller that modifies it changes what the getters
 * report afterward.
 */
package nl.bravara.robotsports.common;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

public class WFactory {

    /**
     * This method takes its parameters as (p, r, v), but the WObjectImpl constructor expects (p,
     * v, r), so the call reorders them.
     */
    public static WObject createWObject(int id, WPosition p, WOrientation r, WVelocity v, float confidence) {
        return new WObjectImpl(id, p, v, r, confidence);
    }

    public static WPosition createPosition(double x, double y, double z) {
        final RealVector p = new ArrayRealVector(new double[]{x, y, z});
        // The 2D view is built once from x and y and is a separate object from p. A later change
        // made through v() therefore does not reach xy().
        final Vector2D xy = new Vector2D(x, y);
        return new WPosition() {
            @Override
            public double getX() {
                return p.getEntry(0);
            }

            @Override
            public double getY() {
                return p.getEntry(1);
            }

            @Override
            public double getZ() {
                return p.getEntry(2);
            }

            @Override
            public RealVector v() {
                return p;
            }

            @Override
            public Vector2D xy() {
                return xy ;
            }
        };
    }

    /**
     * Angles are stored in rx, ry, rz order. The WObjectImpl constructors that take raw numbers
     * pass zero for rx and ry, so only rz carries a value there.
     */
    public static WOrientation createOrientation(double rx, double ry, double rz) {
        final RealVector r = new ArrayRealVector(new double[]{rx, ry, rz});
        return new WOrientation() {

            @Override
            public double getRx() {
                return r.getEntry(0);
            }

            @Override
            public double getRy() {
                return r.getEntry(1);
            }

            @Override
            public double getRz() {
                return r.getEntry(2);
            }

            @Override
            public RealVector v() {
                return r;
            }
        };
    }

    /**
     * Follows the same pattern as createPosition, without a 2D view; the entries are vx, vy and
     * vz.
     */
    public static WVelocity createVelocity(double vx, double vy, double vz) {
        final RealVector v = new ArrayRealVector(new double[]{vx, vy, vz});
        return new WVelocity() {

            @Override
            public double getVx() {
                return v.getEntry(0);
            }

            @Override
            public double getVy() {
                return v.getEntry(1);
            }

            @Override
            public double getVz() {
                return v.getEntry(2);
            }

            @Override
            public RealVector v() {
                return v;
            }
        };
    }

    private WFactory() {
    }
}
