/*
 * Represents a 2-D segment from a to b, with its difference vector and length computed once at
 * construction and never changed. JFollowPathServant uses it for corner bisectors, for points
 * along a segment and for segment crossing tests.
 */
package nl.bravara.robotsports.rts.jfp;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public final class Line {

	public final Vector2D a;
	public final Vector2D b;
	public final Vector2D v;

	public final double length;

	public Line(Vector2D p1, Vector2D p2) {
		this.a = p1;
		this.b = p2;

		v = new Vector2D(b.getX() - a.getX(), b.getY() - a.getY());

		this.length = Math.sqrt(v.getX() * v.getX() + v.getY() * v.getY());
	}

	public double getLength() {
		return length;
	}

	public Vector2D mid() {
		double x = (a.getX() + b.getX()) / 2;
		double y = (a.getY() + b.getY()) / 2;
		return new Vector2D(x, y);
	}

	public Vector2D asVector() {
		return v;
	}

	public boolean intersect(Line aLine) {
		return intersect(a.getX(), a.getY(), b.getX(), b.getY(), aLine.a.getX(),
				aLine.a.getY(), aLine.b.getX(), aLine.b.getY());
	}

	@Override
	public String toString() {
		return "from " + a.toString() + " to " + b.toString();
	}

	// Segments intersect unless both end points of one segment lie strictly
	// on the same side of the line through the other segment.
	private boolean intersect(double x1, double y1, double x2, double y2,
			double x3, double y3, double x4, double y4) {
		// a1, b1 and c1 define the line through the first segment. r3 and r4 then give the signed
		// side of the other segment's end points, with zero meaning on the line.
		double a1 = y2 - y1;
		double b1 = x1 - x2;
		double c1 = x2 * y1 - x1 * y2;

		double r3 = a1 * x3 + b1 * y3 + c1;
		double r4 = a1 * x4 + b1 * y4 + c1;

		// A zero value counts as touching, so segments meeting at an end point intersect.
		// Collinear segments give all zeros and are reported as intersecting even when they lie
		// apart.
		if (r3 != 0 && r4 != 0 && same_sign(r3, r4)) {
			return false;
		}

		double a2 = y4 - y3;
		double b2 = x3 - x4;
		double c2 = x4 * y3 - x3 * y4;

		double r1 = a2 * x1 + b2 * y1 + c2;
		double r2 = a2 * x2 + b2 * y2 + c2;

		if (r1 != 0 && r2 != 0 && same_sign(r1, r2)) {
			return false;
		}

		return true;
	}

	private boolean same_sign(double a, double b) {
		return a * b >= 0;
	}

	/**
	 * Linear interpolation along the segment: 0 gives a, 1 gives b and 0.5 the midpoint.
	 */
	Vector2D fraction(double d) {
		return new Vector2D(a.getX() + (b.getX() - a.getX()) * d,
				a.getY() + (b.getY() - a.getY()) * d);
	}

}
