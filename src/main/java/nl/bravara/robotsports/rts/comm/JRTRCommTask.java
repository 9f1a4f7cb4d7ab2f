/*
 * Each exec call writes the active rack entries into the shared-robot slots of the SO store. Every
 * divider-th call also gathers this robot's own world-model state from SO into an R2RComm and
 * offers it to the send queue; the first call is included because current starts at 0. The rack
 * feeds data into SO, and the queue carries data out of it, through the same SO instance. With the
 * default divider of 10, the task sends once per ten executions but stores on every one.
 */
package nl.bravara.robotsports.rts.comm;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.common.WPosition;
import nl.bravara.robotsports.common.WSimInfo;
import nl.bravara.robotsports.common.WTeamColor;
import nl.bravara.robotsports.r2r.DataComm;
import nl.bravara.robotsports.r2r.R2RComm;
import nl.bravara.robotsports.rts.JTaskAdapter;
import nl.bravara.robotsports.rts.SimInfoProvider;
import nl.bravara.robotsports.rts.util.Rack;
import nl.bravara.robotsports.so.SO;
import nl.bravara.robotsports.so.SOConstants;
import nl.bravara.robotsports.so.SOHelper;

/**
 * Java implementation of collecting shared data towards CSP RTS.
 * 
 */
public class JRTRCommTask extends JTaskAdapter {

	private static final String NAME = "jrtrcomm";
	private static final int DIVIDER = 10;

	/**
	 * offer never blocks. When a bounded queue is full it returns false, and that cycle's message
	 * is dropped.
	 */
	private final BlockingQueue<DataComm> sendq;
	private final Rack<Integer, R2RComm> rack;
	private final int divider;

	private final SO so;

	private SimInfoProvider simInfoProvider = new SimInfoProviderDefault();

	/**
	 * Cycle counter kept in 0..divider-1. A divider of zero makes the modulo throw
	 * ArithmeticException.
	 */
	private int current = 0;

	public JRTRCommTask(BlockingQueue<DataComm> sendq,
			Rack<Integer, R2RComm> rack) {
		this(sendq, rack, DIVIDER);
	}

	public JRTRCommTask(BlockingQueue<DataComm> sendq,
			Rack<Integer, R2RComm> rack, int divider) {
		so = new SO("");
		this.sendq = sendq;
		this.rack = rack;
		this.divider = divider;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void exec() {
		if ( current == 0 ) {
			// collection
			R2RComm rrc = collect();
			// pass
			sendq.offer(rrc);
		}
		current = (current+1) % divider;

		// store
		store(rack.getActive());
	}

	public void setSimInfoProvider(SimInfoProvider provider) {
		// A null provider is ignored, so take() always has a provider to call.
		if ( provider != null ) {
			simInfoProvider = provider;
		}
	}

	private R2RComm collect() {
		boolean hasBall = so.readBoolean("wm.decision.control_ball_status");

		WObject ball = SOHelper.getBall(so);
		WObject self = SOHelper.getSelf(so);
		WObject selfOmni = SOHelper.getSelfOmni(so);

		WObject[] obstacles = SOHelper.getObstaclesLocal(so);
		// Liveseconds become whole milliseconds by truncation, e.g. 12.3456 s gives 12345. store
		// divides by 1000.0 to get seconds back.
		int timestamp = (int) (so.readDouble("liveseconds") * 1000);

		// Any shirt flag other than cyan is sent as magenta.
		WTeamColor teamColor = so.readBoolean("wm.shirt_is_cyan") ? WTeamColor.CYAN
				: WTeamColor.MAGENTA;
		int robot = so.readInteger("robot");
				
		WPosition[] path = SOHelper.getTeamPlannerPath(so, 0);
	
		// 56 is the team id
		return new R2RComm(timestamp, teamColor, 56,
				robot, hasBall, ball, obstacles, self, selfOmni, path, simInfoProvider.take());
	}

	private void store(List<Rack.RackEntry<Integer, R2RComm>> active) {
		// With no active list nothing is written, so the shared slots, confidences included, keep
		// whatever values they already held.
		if (active == null) {
			return;
		}

		// at most 6 shared robots
		int size = Math.min(active.size(), SOConstants.NR_WM_SHARED_OBJ);
		// Entries beyond the slot count are ignored. Entry i always goes to slot i, e.g. the third
		// entry writes "wm.shared2.robot".
		for (int i = 0; i < size; i++) {
			R2RComm entry = active.get(i).getEntry();
			double timestamp = entry.getTimestamp() / 1000.0;
			so.write("wm.shared" + i + ".robot", entry.getRobotId());
			so.write("wm.shared" + i + ".has_ball", entry.hasBall());

			store("wm.shared" + i + ".ball", entry.getBall(), timestamp);
			store("wm.shared" + i + ".self", entry.getSelf(), timestamp);
			
			WObject[] obstacles = entry.getObstacles();
			// Obstacles go to ".obstacles0", ".obstacles1" and so on. Higher obstacle keys left
			// from a longer earlier list are not cleared here.
			for (int j = 0; j < obstacles.length; j++) {
				store("wm.shared" + i + ".obstacles" + j, obstacles[j],
						timestamp);
			}
		}
		// Unused slots are marked only by zero self and ball confidence. Their other fields and
		// obstacles keep their old values.
		for ( int i = size; i < SOConstants.NR_WM_SHARED_OBJ; i++ ) {
			// TODO determine whether this is possible
			// this is not the same as SO base
			so.write("wm.shared" + i + ".self.confidence", 0.0);
			so.write("wm.shared" + i + ".ball.confidence", 0.0);
		}
	}

	private void store(String key, WObject object, double timestamp) {
		// A null object writes nothing, leaving the old values and time stamp under that key.
		if (object == null) {
			return;
		}

		SOHelper.putObject(so, key, object);
		so.write(key + ".ts", timestamp);

	}

	/**
	 * Fallback provider that lets collect call take() without a null check. It yields no sim info.
	 */
	private static class SimInfoProviderDefault implements SimInfoProvider {

		@Override
		public WSimInfo take() {
			return null;
		}
	
	}

}
