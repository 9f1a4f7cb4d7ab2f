/*
 * Each exec drains the robot-to-robot messages that handle queued, updating per-robot activity and
 * state, ball ownership and the dummy robot slots in the SO world model. It then builds one
 * WSimInfo report, which take hands out once. Ball ownership follows the latest owner message,
 * falls back to another recently heard robot when the owner has been silent for a second, and can
 * be handed over through grant requests. Robots of our team color go to team dummy slots and all
 * others to opponent slots.
 */
package nl.bravara.robotsports.rts.sim;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.common.WSimInfo;
import nl.bravara.robotsports.common.WSimInfoImpl;
import nl.bravara.robotsports.common.WTeamColor;
import nl.bravara.robotsports.r2r.MessageListener;
import nl.bravara.robotsports.r2r.MixedTeamComm;
import nl.bravara.robotsports.r2r.R2RComm;
import nl.bravara.robotsports.rts.JTaskAdapter;
import nl.bravara.robotsports.rts.SimInfoProvider;
import nl.bravara.robotsports.so.SO;
import nl.bravara.robotsports.so.SOConstants;
import nl.bravara.robotsports.so.SOHelper;
import nl.bravara.robotsports.so.SmSimulation;

/**
 * Coordinates simulated ball ownership between robots and stores
 * other robots as dummies in the world model.
 */
public class JSimulationTask extends JTaskAdapter
		implements MessageListener, SimInfoProvider {
	
	private static final Logger LOG = Logger.getLogger(JSimulationTask.class.getName());
	private static final String NAME = "jsimulation";
	
	/**
	 * One second. Used as the freshness window for owner liveness, pending grant requests and
	 * repeated ball requests.
	 */
	private static final long SEC_IN_NANOS = 1000000000;
	
	/**
	 * A message with this robot id carries only a ball position override. It is written to the SO
	 * and nothing else is processed.
	 */
	private static final int OVERRIDE_ID = 127;
	/**
	 * Marks a free dummy slot, and also means "no grant" in a WSimInfo.
	 */
	private static final int AVAILABLE = -1;
	
	
	private final SO so;
	
	/**
	 * Robot id to the nanoTime of its last message. Sorted, so the fallback owner search tries
	 * lower ids first.
	 */
	private final SortedMap<Integer, Long> robotActivityMap = new TreeMap<>();
	private final SortedMap<Integer, WSimInfo> robotStateMap = new TreeMap<>();
	
	/**
	 * Bounded at 10. handle evicts the oldest message, so only the newest ten wait for the next
	 * exec.
	 */
	private final BlockingQueue<R2RComm> recvq =
			new ArrayBlockingQueue<>(10);
	
	/**
	 * Slot index to the id of the robot shown in wm.dummy.teamN, or AVAILABLE when the slot is
	 * free.
	 */
	private final int[] dummyUs = new int[SOConstants.NR_WM_DUMMY_US_OBJ];
	private final int[] dummyThem  = new int[SOConstants.NR_WM_DUMMY_THEM_OBJ];
	
	private final int robotId;
	private WSimInfo simInfo;
	private WSimInfo latestGrantRequest;
	private long tsLatestGrantRequest = Long.MIN_VALUE;
	private long tsLastOwnershipRequest = Long.MIN_VALUE;
	private int activeRobotId = AVAILABLE;
	/**
	 * Set at construction, so if no robot claims ownership within one second, the owner-death
	 * check fires on every message processed after that.
	 */
	private long tsActiveRobotId = System.nanoTime();
	private WTeamColor myColor;
	
	
	public JSimulationTask(int robot) {
		this.so = new SO("");
		this.robotId = robot;
		
		// Writes false and zero confidence for every slot, so the SO starts without stale dummies.
		clearDummyState();
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public void exec() {
		// store runs first, so grants and requests received in this cycle already shape the report
		// built by collect.
		store();
		collect();
	}
	
	@Override
	public void handle(R2RComm message) {
		// drop the oldest message when the queue is full
		if (recvq.remainingCapacity() == 0) {
			recvq.poll();
		}
		recvq.offer(message);
	}
	
	@Override
	public void handle(MixedTeamComm message) {
		// ignored
	}
	
	@Override
	public WSimInfo take() {
		WSimInfo result = simInfo;
		// Clearing the field lets collect build the next report. Until it is taken, collect keeps
		// the old one.
		simInfo = null;
		return result;
	}
	
	private void store() {
		boolean hasProcessed = false;
		while (!recvq.isEmpty()) {
			process(recvq.poll());
			hasProcessed = true;
		}
		
		if (hasProcessed) {
			logState();
		}
	}
	
	private void process(R2RComm message) {
		if (message == null) {
			return;
		}
		
		WSimInfo info = message.getSimInfo();
		
		long now = System.nanoTime();
		
		if (message.getRobotId() == OVERRIDE_ID) {
			LOG.log(Level.INFO, "Ball override: {0}", message.getBall());
			SOHelper.putObject(so, "sm.simulation_process.ball", message.getBall());
			return;
		}
		
		robotActivityMap.put(info.getRobotId(), now);
		robotStateMap.put(info.getRobotId(), info);
		
		if (info.isOwner()) {
			activeRobotId = info.getRobotId();
			tsActiveRobotId = now;
			
			if (info.getRobotId() != robotId) {
				SOHelper.putObject(so, "sm.simulation_process.ball", message.getBall());
			}
		}
		
		// The owner has been silent for over a second. It is dropped, and the first robot, by id
		// order, heard within the last second becomes owner. If none qualifies, the old id and
		// timestamp stay, so this repeats on the next message.
		if (tsActiveRobotId < now - SEC_IN_NANOS) {
			LOG.log(Level.INFO, "Ball owning robot {0} died",
					activeRobotId);
			robotActivityMap.remove(activeRobotId);
			
			for (Map.Entry<Integer, Long> entry : robotActivityMap.entrySet()) {
				if (entry.getValue() > now - SEC_IN_NANOS) {
					activeRobotId = entry.getKey();
					tsActiveRobotId = entry.getValue();
					break;
				}
			}
			
			LOG.log(Level.INFO, "Robot {0} selected as new ball owner",
					activeRobotId);
		}
		
		// This robot becomes owner when granted the ball or while it is already the active owner.
		// Refreshing the timestamp means our own ownership never times out while messages keep
		// arriving.
		if (info.getGrantId() == robotId
				|| activeRobotId == robotId) {
			if (info.getGrantId() == robotId) {
				LOG.log(Level.INFO, "Ball ownership granted.");
			}
			SmSimulation.setOwner(so, true);
			activeRobotId = robotId;
			tsActiveRobotId = now;
		} else {
			SmSimulation.setOwner(so, false);
		}
		
		if (info.isRequestOwnership() && info.getRobotId() != robotId) {
			LOG.log(Level.INFO, "Grant request received: {0}", info);
			latestGrantRequest = info;
			tsLatestGrantRequest = System.nanoTime();
		}
		
		storeAsDummy(message);
	}
	
	private void storeAsDummy(R2RComm message) {
		int otherRobotId = message.getRobotId();
		WObject otherRobot = message.getSelf();
		WTeamColor otherRobotColor = message.getTeamColor();
		
		// Our own message only teaches us our team color. A color change clears all dummies,
		// because the split between team and opponents flips.
		if (robotId == otherRobotId && myColor == otherRobotColor) {
			return;
		} else if (robotId == otherRobotId && myColor != otherRobotColor) {
			myColor = otherRobotColor;
			clearDummyState();
			return;
		}
		
		// An absent or low-confidence self object is ignored, leaving any slot it held untouched.
		if (otherRobot == null || otherRobot.getConfidence() < 0.1) {
			return;
		}
		
		if (myColor == otherRobotColor) {
			// getIndexFor returns the first slot that is free or already holds the id. For
			// example, with slots {4, 7, -1}, id 7 gives 1 and id 9 gives 2; with full slots {4,
			// 7}, id 9 gives -1.
			int i = getIndexFor(otherRobotId, dummyUs);
			if (i < 0) {
				LOG.log(Level.SEVERE, "More than {0} active team mates!",
						dummyUs.length);
				return;
			}
			
			dummyUs[i] = otherRobotId;
			SOHelper.putObject(so,
					String.format("wm.dummy.team%d", i),
					otherRobot);
			so.write(String.format("wm.dummy.team_dummy%d", i),
					true);
			
			// A robot now on our team is removed from any opponent slot it held.
			for (int j = 0; j < dummyThem.length; j++) {
				if (dummyThem[j] == otherRobotId) {
					dummyThem[j] = AVAILABLE;
					so.write(String.format("wm.dummy.opponent_dummy%d", j),
							false);
					so.write(String.format("wm.dummy.opponent%d.confidence", j),
							0.0);
				}
			}
		} else {
			int i = getIndexFor(otherRobotId, dummyThem);
			if (i < 0) {
				LOG.log(Level.SEVERE, "More than {0} active opponents!",
						dummyThem.length);
				return;
			}
			
			dummyThem[i] = otherRobotId;
			SOHelper.putObject(so,
					String.format("wm.dummy.opponent%d", i),
					otherRobot);
			so.write(String.format("wm.dummy.opponent_dummy%d", i),
					true);
			
			// A robot now on the other team is removed from any team slot it held.
			for (int j = 0; j < dummyUs.length; j++) {
				if (dummyUs[j] == otherRobotId) {
					dummyUs[j] = AVAILABLE;
					so.write(String.format("wm.dummy.team_dummy%d", j),
							false);
					so.write(String.format("wm.dummy.team%d.confidence", j),
							0.0);
				}
			}
		}
	}
	
	private int getIndexFor(int id, int[] state) {
		for (int i = 0; i < state.length; i++) {
			if (state[i] == AVAILABLE || state[i] == id) {
				return i;
			}
		}
		return -1;
	}
	
	private void collect() {
		if (simInfo != null) {
			// previous simInfo not taken yet
			return;
		}
		
		SmSimulation simulation = SmSimulation.readFrom(so);
		// When the simulation is inactive or invalid, no grant is made and no ball is requested.
		if (!simulation.isActive() || !simulation.isValid()) {
			// not operating: report ownership without requesting the ball
			simInfo = new WSimInfoImpl(robotId,
					simulation.ownsBall(), false, AVAILABLE);
			return;
		}
		
		int grantId = AVAILABLE;
		long now = System.nanoTime();
		boolean ownsBall = simulation.ownsBall();
		// Hand the ball over only when we own it, don't physically have it, and a request from the
		// last second is pending. The request is consumed so it is granted once.
		if (simulation.ownsBall()
				&& !simulation.hasBall()
				&& latestGrantRequest != null
				&& tsLatestGrantRequest > now - SEC_IN_NANOS) {
			LOG.log(Level.INFO, "Grant request accepted: {0}", latestGrantRequest);
			SmSimulation.setOwner(so, false);
			grantId = latestGrantRequest.getRobotId();
			ownsBall = false;
			activeRobotId = grantId;
			latestGrantRequest = null;
			tsLatestGrantRequest = Long.MIN_VALUE;
		}
		
		// Ball requests are limited to one per second. For example, a request at t=0.5 s blocks
		// further requests until after t=1.5 s.
		boolean requestBall = simulation.requestBall()
				&& tsLastOwnershipRequest < now - SEC_IN_NANOS;
		
		if (requestBall) {
			tsLastOwnershipRequest = now;
		}
		
		simInfo = new WSimInfoImpl(robotId,
				ownsBall, requestBall, grantId);
	}
	
	private void logState() {
		StringBuilder sb = new StringBuilder();
		long now = System.nanoTime();
		for (int i : robotActivityMap.keySet()) {
			// Age is nanoseconds divided by 1e6, printed in milliseconds.
			sb.append(String.format("\nrobot=%2d;age=%7.3f[ms];"
					+ "isOwner=%-5b;isRequestOwner=%-5b;grantTo=%2d",
					i,
					(now - robotActivityMap.get(i)) / 1e6,
					robotStateMap.get(i).isOwner(),
					robotStateMap.get(i).isRequestOwnership(),
					robotStateMap.get(i).getGrantId()));
		}
		LOG.info(sb.toString());
	}
	
	private void clearDummyState() {
		for (int i = 0; i < dummyUs.length; i++) {
			dummyUs[i] = AVAILABLE;
			so.write(String.format("wm.dummy.team_dummy%d", i),
					false);
			so.write(String.format("wm.dummy.team%d.confidence", i),
					0.0);
		}
		
		for (int i = 0; i < dummyThem.length; i++) {
			dummyThem[i] = AVAILABLE;
			so.write(String.format("wm.dummy.opponent_dummy%d", i),
					false);
			so.write(String.format("wm.dummy.opponent%d.confidence", i),
					0.0);
		}
	}
}
