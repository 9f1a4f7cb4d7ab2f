/*
 * Records one semicolon-separated row per execute call while followpath is active. Each row holds
 * the current spline's rotation and velocities next to the motion hardware's current rotation and
 * target velocities. Rows are buffered in memory. When followpath stops, or is past its last
 * spline, after rows were logged, the buffer is written to a timestamped file in the working
 * directory. The state then resets, so the next run starts a fresh log with its own header.
 */
package nl.bravara.robotsports.rts.jfp;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.bravara.robotsports.rts.RemoteTaskServant;
import nl.bravara.robotsports.so.SO;

/**
 * Java method to log the data of followpath.csp, to debug
 * based on internal data.
 * 
 */
public class PathLoggerServant implements RemoteTaskServant {

	private static final String SO_FOLLOWPATH = "tm.skills.followpath";
	private static final String SO_FOLLOWPATH_ACTIVE = SO_FOLLOWPATH
			+ ".task.active";
	private static final String SO_FOLLOWPATH_CURRSPLINE = SO_FOLLOWPATH
			+ ".curr_spline";
	private static final String SO_FOLLOWPATH_NROFSPLINE = SO_FOLLOWPATH
			+ ".nr_splines";
	private static final String SO_FOLLOWPATH_SPLINE_RZ = SO_FOLLOWPATH
			+ ".splines%d.rz";
	private static final String SO_FOLLOWPATH_SPLINE_VX = SO_FOLLOWPATH
			+ ".splines%d.velocityX";
	private static final String SO_FOLLOWPATH_SPLINE_VY = SO_FOLLOWPATH
			+ ".splines%d.velocityY";
	private static final String SO_FOLLOWPATH_SPLINE_VRZ = SO_FOLLOWPATH
			+ ".splines%d.velocityRz";


	private static final String HW_MOTION = "hw.motion";
	private static final String HW_MOTION_CURRENT_R = "hw.motion.cur_pos_ec.r";
	private static final String HW_MOTION_TARGET_VX = "hw.motion.target_vel_ec.x";
	private static final String HW_MOTION_TARGET_VY = "hw.motion.target_vel_ec.y";
	private static final String HW_MOTION_TARGET_VR = "hw.motion.target_vel_ec.r";

	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMdd-HHmmss"); 
	
	
	/**
	 * Together with sb and hasData, this is per-run state, cleared after each dump.
	 */
	private boolean isInitialized = false;
	private boolean hasData = false;
	
	private StringBuilder sb = new StringBuilder();
	
	@Override
	public String getName() {
		return "jfollowpath";
	}

	@Override
	public void execute(int instance) {
		// Appends the header at the first call after start or after a dump, so each file begins
		// with it.
		if ( !isInitialized ) {
			sb.append("spline;spline-rz;spline-vx;spline-vy;spline-vr;motion-r;motion-vx;motion-vy;motion-vr");
			sb.append("\n");
			isInitialized = true;
		}
		SO so = new SO("localhost", instance);

		// Reads the whole followpath subtree as a map keyed by full names, so the per-spline keys
		// are looked up in this same map.
		Map<String, String> fp = so.read(SO_FOLLOWPATH);
		
		// Integer.parseInt throws NumberFormatException if a key is absent, because a null value
		// is passed to it.
		int currSpline = Integer.parseInt(fp.get(SO_FOLLOWPATH_CURRSPLINE));
		int nrofSplines = Integer.parseInt(fp.get(SO_FOLLOWPATH_NROFSPLINE));
		boolean active = Integer.parseInt(fp.get(SO_FOLLOWPATH_ACTIVE)) != 0;
		
		// With nr_splines 3, currSpline 2 is logged, while currSpline 3 counts as finished.
		if ( active && currSpline < nrofSplines) {
			Map<String, String> mo = so.read(HW_MOTION);
		
			// Each %d in a key template becomes the spline index, e.g. 2 gives
			// tm.skills.followpath.splines2.rz. Absent values print as "null".
			sb.append(String.format("%d;%s;%s;%s;%s;%s;%s;%s;%s", currSpline,
					fp.get(String.format(SO_FOLLOWPATH_SPLINE_RZ, currSpline)),
					fp.get(String.format(SO_FOLLOWPATH_SPLINE_VX, currSpline)),
					fp.get(String.format(SO_FOLLOWPATH_SPLINE_VY, currSpline)),
					fp.get(String.format(SO_FOLLOWPATH_SPLINE_VRZ, currSpline)),
					mo.get(HW_MOTION_CURRENT_R), 
					mo.get(HW_MOTION_TARGET_VX),
					mo.get(HW_MOTION_TARGET_VY),
					mo.get(HW_MOTION_TARGET_VR)
					));
			sb.append("\n");
			hasData = true;
		} else if ( hasData ) {
			try {
				// The PrintWriter(String) constructor creates or truncates the named file.
				PrintWriter pw = new PrintWriter("jfp-" + FORMAT.format(new Date()) + ".log");
				pw.append(sb.toString());
				pw.close();
			} catch (FileNotFoundException ex) {
				Logger.getLogger(PathLoggerServant.class.getName()).
						log(Level.SEVERE, null, ex);
			}				
			
			// Runs even when writing failed, so the buffered rows are discarded in that case too.
			isInitialized = false;
			hasData = false;
			sb.setLength(0);
		}

		
	}

	
}
