/*
 * Static helper that builds a rotation matrix about the z axis; the private constructor prevents
 * instances.
 */
package nl.bravara.robotsports.common;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.util.FastMath;

public class MathUtils {

    /**
     * The angle is in radians, as FastMath expects. For rz = pi/2 the rows are (0,-1,0), (1,0,0),
     * (0,0,1), which turns (1,0,0) into (0,1,0).
     */
    public static RealMatrix createRz(double rz) {
        return  MatrixUtils.createRealMatrix(new double[][] {
                { FastMath.cos(rz), -FastMath.sin(rz), 0.0 },
                { FastMath.sin(rz), FastMath.cos(rz), 0.0 },
                { 0.0, 0.0, 1.0 }
        });
    }

    private MathUtils() {
    }
}
