/*
 * Drives a JSimulationTask built with robot id 1 on a reset sample store. handle feeds it R2RComm
 * messages, exec processes them together with the store's sm.simulation_process entries, and take
 * returns the WSimInfo that exec produced. The tests cover handing the ball over by request and
 * grant, a request more than a second old, an inactive simulation, robot 127's ball, dummies for
 * the other robots, and the log line per processed message.
 */
package nl.bravara.robotsports.rts.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

import nl.bravara.robotsports.TestStore;
import nl.bravara.robotsports.common.WObjectImpl;
import nl.bravara.robotsports.common.WPosition;
import nl.bravara.robotsports.common.WSimInfo;
import nl.bravara.robotsports.common.WSimInfoImpl;
import nl.bravara.robotsports.common.WTeamColor;
import nl.bravara.robotsports.r2r.R2RComm;
import nl.bravara.robotsports.so.SO;

public class JSimulationTaskTest {

	private SO so;
	private JSimulationTask task;

	@Before
	public void setUp() throws Exception {
		so = TestStore.fresh();
		task = new JSimulationTask(1);
	}

	/**
	 * The same object serves as ball and self, at (x, 2). The robot id is also used as the sim
	 * info's id, next to the given owner, request and grant.
	 */
	private static R2RComm message(int robot, WTeamColor color, float x, boolean owner, boolean request, int grant) {
		WObjectImpl object = new WObjectImpl(robot, x, 2f, 0f, 0f, 0f, 0f, 0f, 0.9f);
		return new R2RComm(0, color, 56, robot, false, object, null, object, null, new WPosition[0],
				new WSimInfoImpl(robot, owner, request, grant));
	}

	@Test
	public void ownerGrantsTheBallToARequest() {
		// Robot 1, the task's own id, reports owning the ball and robot 2 requests it. After exec,
		// the grant goes to 2 and robot 1 no longer owns the ball.
		task.handle(message(1, WTeamColor.CYAN, 1f, true, false, -1));
		task.handle(message(2, WTeamColor.CYAN, 2f, false, true, -1));
		task.exec();

		WSimInfo info = task.take();
		assertEquals(2, info.getGrantId());
		assertFalse(info.isOwner());
		assertFalse(so.readBoolean("sm.simulation_process.owns_ball"));
	}

	@Test
	public void grantRequestOlderThanASecondIsNotAccepted() throws Exception {
		// has_ball is set for the first exec and cleared only after 1.1 s, past the one-second
		// limit. The second exec then grants nothing and the robot keeps the ball.
		so.write("sm.simulation_process.has_ball", 1);
		task.handle(message(1, WTeamColor.CYAN, 1f, true, false, -1));
		task.handle(message(2, WTeamColor.CYAN, 2f, false, true, -1));
		task.exec();
		task.take();

		Thread.sleep(1100);
		so.write("sm.simulation_process.has_ball", 0);
		task.exec();

		assertEquals(-1, task.take().getGrantId());
		assertTrue(so.readBoolean("sm.simulation_process.owns_ball"));
	}

	@Test
	public void grantedRobotOwnsTheBall() {
		// Robot 2 grants to id 1, the task's own robot, which then owns the ball.
		task.handle(message(2, WTeamColor.CYAN, 2f, false, false, 1));
		task.exec();

		assertTrue(so.readBoolean("sm.simulation_process.owns_ball"));
	}

	@Test
	public void inactiveSimulationNeitherRequestsNorGrants() {
		// With the task inactive, a set request_ball is not passed on and no grant is made.
		so.write("sm.simulation_process.task.active", 0);
		so.write("sm.simulation_process.request_ball", 1);
		task.exec();

		WSimInfo info = task.take();
		assertFalse(info.isRequestOwnership());
		assertEquals(-1, info.getGrantId());
	}

	@Test
	public void clickedBallOfRobot127IsTheSimulatedBall() {
		// Robot 127's ball x is copied into the simulated ball's position.
		task.handle(message(127, WTeamColor.CYAN, 4.5f, false, false, -1));
		task.exec();

		assertEquals(4.5, so.readDouble("sm.simulation_process.ball.pos.x"), 1e-6);
	}

	@Test
	public void otherRobotsAreStoredAsTeamAndOpponentDummies() {
		// Robot 2, the same colour as robot 1, goes into team slot 0, and robot 3, of the other
		// colour, into opponent slot 0. Robot 1's own message takes no slot, so team_dummy1 stays
		// false.
		task.handle(message(1, WTeamColor.MAGENTA, 1f, false, false, -1));
		task.handle(message(2, WTeamColor.MAGENTA, 2f, false, false, -1));
		task.handle(message(3, WTeamColor.CYAN, 3f, false, false, -1));
		task.exec();

		assertTrue(so.readBoolean("wm.dummy.team_dummy0"));
		assertEquals(2.0, so.readDouble("wm.dummy.team0.pos.x"), 1e-6);
		assertTrue(so.readBoolean("wm.dummy.opponent_dummy0"));
		assertEquals(3.0, so.readDouble("wm.dummy.opponent0.pos.x"), 1e-6);
		assertFalse(so.readBoolean("wm.dummy.team_dummy1"));
	}

	@Test
	public void processedMessagesAreLogged() {
		final List<String> logged = new ArrayList<String>();
		// The logger is looked up by name and shared across the JVM, so the handler is removed in
		// finally and does not collect records in later tests.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(JSimulationTask.class.getName());
		logger.addHandler(handler);
		try {
			task.handle(message(2, WTeamColor.CYAN, 2f, false, false, -1));
			task.exec();
		} finally {
			logger.removeHandler(handler);
		}

		// getMessage gives the record's unformatted text, which must contain "robot= 2" for the
		// processed message.
		assertTrue(logged.toString(), logged.toString().contains("robot= 2"));
	}
}
