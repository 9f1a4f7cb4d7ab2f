/*
 * Each execute call reads the robot's own pose and the team planner path from SO on localhost,
 * picks the path section the robot is on, turns it into a translation velocity and writes that to
 * the motion targets in the robot frame. Separately it picks a rotation speed. With the ball it
 * turns toward team mate 0 or the goal; otherwise it turns toward the ball seen by the omni
 * camera. findCurrentNextSection and calcSpeed are static and depend only on their arguments,
 * while the other steps read SO directly. All three rotation helpers share one proportional law
 * with a dead band and a speed cap.
 */
package nl.bravara.robotsports.rts.jfp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nl.bravara.robotsports.common.MathUtils;
import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.rts.RemoteTaskServant;
import nl.bravara.robotsports.so.SO;
import nl.bravara.robotsports.so.SOHelper;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Java method to follow a path.
 * 
 * Calculation of current next section of the path.
 * 1. find nearest section (two connected points)
 * 2. if own position is past the second point, 
 * 		we check in the "second" half to see if the bisection
 * 		of the angle between the sections is on
 * 		a line between the robot position and the next two
 * 		angles.
 * 
 */
public class JFollowPathServant implements RemoteTaskServant {

	private static final String HW_MOTION = "hw.motion";
	private static final String HW_MOTION_CURRENT_R = "hw.motion.cur_pos_ec.r";
	private static final String HW_MOTION_TARGET_VX = "hw.motion.target_vel_ec.x";
	private static final String HW_MOTION_TARGET_VY = "hw.motion.target_vel_ec.y";
	private static final String HW_MOTION_TARGET_VR = "hw.motion.target_vel_ec.r";

	private static final String HW_OMNI_FOUND_BALLS_RC0 = "hw.omni.found_balls_rc0";
	private static final String HW_OMNI_FOUND_BALLS_RC0_POS_X = "hw.omni.found_balls_rc0.pos.x";
	private static final String HW_OMNI_FOUND_BALLS_RC0_POS_Y = "hw.omni.found_balls_rc0.pos.y";

	private static final String TM_TEAMPLANNER_PATH0 = "tm.skills.teamplanner.result_path0";
	private static final String TM_TEAMPLANNER_PATH0_LENGTH = TM_TEAMPLANNER_PATH0
			+ ".path_length";

	private static final String WM_DECISION = "wm.decision";
	private static final String WM_DECISION_CONTROL_BALL = WM_DECISION
			+ ".control_ball_status";
	
	/**
	 * Length of the velocity vector calcSpeed returns when running at full speed.
	 */
	private static final double MAX_SPEED = 1.0;
	
	@Override
	public String getName() {
		return "jfollowpath";
	}

	@Override
	public void execute(int instance) {
		// A new SO connection is opened per call, and no other state is kept between executions.
		SO so = new SO("localhost", instance);

		WObject self = SOHelper.getSelf(so);
		List<RealVector> path = getTeamPlannerPath(so);

		List<RealVector> curr = findCurrentNextSection(self, path);

		RealVector speed = calcSpeed(self, curr);

		// Without a usable section the x and y targets are not written, so their previous values
		// stay in SO while rotation is still updated.
		if (speed != null) {
			double rot = self.getOrientation().getRz();

			RealMatrix rz = MathUtils.createRz(rot);
			// speed is in field coordinates. The transpose of Rz(rot) removes the robot's heading,
			// giving the velocity in the robot's own frame.
			RealVector vel = rz.transpose().operate(speed);

			so.write(HW_MOTION_TARGET_VX, vel.getEntry(0));
			so.write(HW_MOTION_TARGET_VY, vel.getEntry(1));
		}

		double w = hasBall(so) ? rotateToTeamMateOrGoal(self, so)
				: rotateToBall(so);

		so.write(HW_MOTION_TARGET_VR, w);
	}

	/**
	 * Returns a field-frame velocity vector toward the section's next point, or null when fewer
	 * than two points are given.
	 */
	static RealVector calcSpeed(WObject self, List<RealVector> curr) {
		if ( curr == null || curr.size() < 2 ) {
			return null;
		}
		RealVector selfPosition = self.getPosition().v();
		
		RealVector b = curr.get(1);
		
		double distToB = selfPosition.getDistance(b);
		
		if ( curr.size() == 2 ) {
			RealVector selfToB = b.subtract(selfPosition);
			// Within 0.5 of the end point the speed scales with the distance, e.g. 0.25 away gives
			// a vector of length 0.25. Farther away the vector has length MAX_SPEED.
			double factor = distToB < 0.5 ? distToB : 1;

			return selfToB.mapMultiply(MAX_SPEED * factor / distToB);
		}

		// With three points the robot heads for b at full speed until it is within 0.5 of it. It
		// then aims at c at MAX_SPEED, cutting the corner instead of slowing down at b.
		if ( distToB > 0.5) {
			RealVector selfToB = b.subtract(selfPosition);
			double factor = distToB < 0.5 ? distToB : 1;

			return selfToB.mapMultiply(MAX_SPEED * factor / distToB);
		}
		
		RealVector c = curr.get(2);
		double distToC = selfPosition.getDistance(c);
		RealVector selfToC = c.subtract(selfPosition);
		return selfToC.mapMultiply(MAX_SPEED / distToC);

	}
	
	/**
	 * Returns null for fewer than two points and the path itself for exactly two. Otherwise it
	 * returns a window [a, b] or [a, b, c] for the nearest section whose corner the robot has not
	 * yet passed.
	 */
	static List<RealVector> findCurrentNextSection(WObject self, List<RealVector> path) {
		if (path == null || path.size() < 2) {
			return null;
		}

		if ( path.size() == 2 ) {
			return path;
		}
		
		List<RealVector> result = null;

		RealVector s = self.getPosition().v();

		double minDistance = Double.MAX_VALUE;

		RealVector[] elements = path.toArray(new RealVector[path.size()]);
		for (int i = 0; i < elements.length - 1; i++) {
			RealVector a = elements[i];
			RealVector b = elements[i + 1];

			// Because minDistance is part of the minimum, distance drops below it only when a or b
			// is closer than the best section so far. Any other section is skipped.
			double distance = Math.min(s.getDistance(a), Math.min(
					s.getDistance(b), minDistance));

			if (distance >= minDistance) {
				continue;
			}
			
			// The last section is accepted without the bisector test. If every earlier section was
			// rejected, minDistance is still MAX_VALUE, so with finite coordinates the result is
			// not null.
			if ( i == elements.length -2) {
				// last section
				// no other possible path is left
				
				minDistance = distance;
				result = Arrays.asList(a,b); 
			} else {
				RealVector c = elements[i + 2];

				Vector2D va = asVectorXY(a);
				Vector2D vb = asVectorXY(b);
				Vector2D vc = asVectorXY(c);

				Vector2D vs = asVectorXY(s);

				Line ab = new Line(va, vb);
				Line bc = new Line(vb, vc);

				// Direction of the bisector of the corner at b. For ab along +x and bc along +y
				// the turn is π/2, so angle is π/2 + π/4 = 3π/4, halfway between b→a and b→c.
				// getAngle is not normalised, but a turn off by 2π only shifts angle by π, which
				// gives the same line.
				double angle = Math.atan2(bc.asVector().getY(), bc.asVector().getX())
						+ (Math.PI - getAngle(ab, bc)) / 2;

				// The bisector is a segment reaching 4 units each way from b, so only crossings
				// within that reach are detected.
				Line bisectLine = new Line(new Vector2D(vb.getX() + 4 * Math.cos(angle),
						vb.getY() + 4 * Math.sin(angle)), new Vector2D(vb.getX() - 4
						* Math.cos(angle), vb.getY() - 4 * Math.sin(angle)));
				
				// A point just before b is used because a segment starting exactly at b touches
				// the bisector there, and Line.intersect counts touching as crossing.
				Vector2D vb1 = ab.fraction(0.999);
				
				Line aself = new Line(va, vs);
				Line bself = new Line(vb1, vs);
				
				// If neither the segment from a nor the one from near b to the robot crosses the
				// bisector, the robot is still on a's side of the corner and this section is
				// taken. Otherwise the section counts as passed, and a later one may win.
				boolean doesIntersect = bisectLine.intersect(aself) || bisectLine.intersect(bself);
				if ( !doesIntersect ) {
					minDistance = distance;
					result = Arrays.asList(a,b,c); 
				}
			}
		}
		
		return result;
	}

	private static Vector2D asVectorXY(RealVector v) {
		return new Vector2D(v.getEntry(0), v.getEntry(1));
	}


	private static double getAngle(Line a, Line b) {
		return Math.atan2(b.asVector().getY(), b.asVector().getX()) - Math.atan2(a.asVector().getY(), a.asVector().getX());  
	}
	
	private List<RealVector> getTeamPlannerPath(SO so) {
		List<RealVector> result = new ArrayList<RealVector>();

		Map<String, String> tp = so.read(TM_TEAMPLANNER_PATH0);
		// Points are read in index order, path0 to path(length-1), each as an x, y vector with z
		// set to 0.
		int length = Integer.parseInt(tp.get(TM_TEAMPLANNER_PATH0_LENGTH));
		for (int i = 0; i < length; i++) {
			result.add(new ArrayRealVector(new double[] {
					Double.parseDouble(tp.get(TM_TEAMPLANNER_PATH0
							+ ".path" + i + ".x")),
					Double.parseDouble(tp.get(TM_TEAMPLANNER_PATH0
							+ ".path" + i + ".y")),
				0.0}
					));
		}

		return result;
	}

	private boolean hasBall(SO so) {
		Map<String, String> wmDecision = so.read(WM_DECISION);

		// Any value other than "0", including a missing entry, counts as controlling the ball.
		return !"0".equals(wmDecision.get(WM_DECISION_CONTROL_BALL));
	}

	private double rotateToTeamMateOrGoal(WObject self, SO so) {
		WObject us0 = SOHelper.getUs(so, 0);
		// Team mate 0 is faced only when its confidence exceeds 0.1; otherwise the robot faces the
		// goal.
		if (us0.getConfidence() > 0.1) {
			return rotateToTarget(self, us0);
		}

		return rotateToGoal(self);
	}

	/*
	 * Rotate to face the goal.
	 */
	private double rotateToGoal(WObject self) {
		Vector2D goal = new Vector2D(0, 9);

		double dead_angle = 0.02; // +- 1 degree
		double prop_factor = 2;
		double max_speed = 0.8;

		Vector2D stot = goal.subtract(self.getPosition().xy());

		double heading = Math.atan2(stot.getY(), stot.getX());

		// Subtracting π/2 treats the robot's local y axis as its facing direction. The atan2 of
		// sine and cosine then maps the error into (-π, π].
		double targetRz = heading - self.getOrientation().getRz()
				- Math.PI / 2;
		targetRz = Math.atan2(Math.sin(targetRz), Math.cos(targetRz)); // the short way round

		double w;
		// Dead band, then proportional gain. An error of 0.3 gives 2 × (0.3 - 0.02) = 0.56, while
		// 0.5 would give 0.96 and is capped at 0.8. The sign follows the error.
		if (targetRz > 0) {
			w = (targetRz < dead_angle) ? 0 : Math.min(prop_factor
					* (targetRz - dead_angle), max_speed);
		} else {
			w = (targetRz > -dead_angle) ? 0 : Math.max(prop_factor
					* (targetRz + dead_angle), -max_speed);
		}

		return w;
	}

	/*
	 * Rotate towards the ball seen by the omni camera.
	 */
	private double rotateToBall(SO so) {
		Map<String, String> ballInfo = so
				.read(HW_OMNI_FOUND_BALLS_RC0);
		double x_pos = Double
				.parseDouble(ballInfo
						.get(HW_OMNI_FOUND_BALLS_RC0_POS_X));
		double y_pos = Double
				.parseDouble(ballInfo
						.get(HW_OMNI_FOUND_BALLS_RC0_POS_Y));

		// The ball position is robot-relative, so this is its angle from the local y axis,
		// positive when the ball lies at negative x. A ball at (-1, 1) gives π/4, which hits the
		// 0.8 cap.
		double targetRz = Math.atan2(-x_pos, y_pos);

		double dead_angle = 0.02; // +- 1 degree
		double prop_factor = 2;
		double max_speed = 0.8;

		double w;
		if (targetRz > 0) {
			w = (targetRz < dead_angle) ? 0 : Math.min(prop_factor
					* (targetRz - dead_angle), max_speed);
		} else {
			w = (targetRz > -dead_angle) ? 0 : Math.max(prop_factor
					* (targetRz + dead_angle), -max_speed);
		}

		return w;
	}

	/*
	 * Rotate the source so that it faces the target.
	 */
	private double rotateToTarget(WObject source, WObject target) {
		// Wider dead band and lower gain than the goal and ball cases, e.g. an error of 0.5 gives
		// 0.47.
		double dead_angle = 0.03;
		double prop_factor = 1;
		double max_speed = 0.8;

		Vector2D stot = target.getPosition().xy()
				.subtract(source.getPosition().xy());

		double heading = Math.atan2(stot.getY(), stot.getX());

		double targetRz = heading - source.getOrientation().getRz()
				- Math.PI / 2;
		targetRz = Math.atan2(Math.sin(targetRz), Math.cos(targetRz)); // the short way round

		double w;
		if (targetRz > 0) {
			w = (targetRz < dead_angle) ? 0 : Math.min(prop_factor
					* (targetRz - dead_angle), max_speed);
		} else {
			w = (targetRz > -dead_angle) ? 0 : Math.max(prop_factor
					* (targetRz + dead_angle), -max_speed);
		}

		return w;
	}

}
