/*
 * Runs JFollowPathTask.exec on a reset sample store and checks the velocities it writes under
 * hw.motion.target_vel_ec. The cases are a plain run, a turning path, a robot holding the ball,
 * and a run through RemoteTaskServer over a socket. assertTargetVelocities holds the expected
 * values for the unchanged sample store, so the plain run and the remote run must give the same
 * result.
 */
package nl.bravara.robotsports.rts.jfp;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import nl.bravara.robotsports.TestStore;
import nl.bravara.robotsports.rts.RemoteTaskServer;
import nl.bravara.robotsports.so.SO;

public class FollowPathTest {

	private SO so;

	@Before
	public void setUp() throws Exception {
		so = TestStore.fresh();
	}

	/** Self at (1, -2) facing +y, heading for the path's point (2, 0); the omni ball at (-0.5, 2). */
	private void assertTargetVelocities() {
		assertEquals(1 / Math.sqrt(5), so.readDouble(SO.HW_MOTION_TARGET_VEL_EC_X), 1e-5);
		assertEquals(2 / Math.sqrt(5), so.readDouble(SO.HW_MOTION_TARGET_VEL_EC_Y), 1e-5);
		assertEquals(2 * (Math.atan2(0.5, 2) - 0.02), so.readDouble(SO.HW_MOTION_TARGET_VEL_EC_R), 1e-5);
	}

	@Test
	public void taskFollowsThePlannerPath() {
		new JFollowPathTask().exec();

		assertTargetVelocities();
	}

	@Test
	public void pastTheCornerOfATurningPathTheNextSectionIsFollowed() {
		// path (0, 0) - (2, 0) - (2, 2); self past the corner
		so.write("tm.skills.teamplanner.result_path0.path0.x", 0.0);
		so.write("tm.skills.teamplanner.result_path0.path0.y", 0.0);
		so.write("tm.skills.teamplanner.result_path0.path2.x", 2.0);
		so.write("tm.skills.teamplanner.result_path0.path2.y", 2.0);
		so.write("wm.self.pos.x", 2.3);
		so.write("wm.self.pos.y", 0.8);
		// Self is at (2.3, 0.8), beyond the corner's x of 2. The direction to (2, 2) is (-0.3,
		// 1.2), with length hypot(0.3, 1.2) = 1.2369, so y is 1.2 / 1.2369 = 0.970; the x sign is
		// not checked.
		new JFollowPathTask().exec();

		// heading for (2, 2), not back to the corner
		assertEquals(1.2 / Math.hypot(0.3, 1.2), so.readDouble(SO.HW_MOTION_TARGET_VEL_EC_Y), 1e-5);
	}

	@Test
	public void withTheBallTheRobotTurnsTheShortWay() {
		// Both cases give the same positive rate of 0.8: each target angle lies below -pi and is
		// taken as its value plus 2pi.
		so.write("wm.decision.control_ball_status", 1);
		// the goal at -3.41 rad, that is +2.87 rad
		so.write("wm.self.pos.r", 3.5);
		new JFollowPathTask().exec();
		assertEquals(0.8, so.readDouble(SO.HW_MOTION_TARGET_VEL_EC_R), 1e-5);

		// a team mate behind on the left, at -5pi/4, that is +3pi/4
		so.write("wm.self.pos.r", 0.0);
		so.write("wm.us0.pos.x", 0.0);
		so.write("wm.us0.pos.y", -3.0);
		so.write("wm.us0.confidence", 0.9);
		new JFollowPathTask().exec();
		assertEquals(0.8, so.readDouble(SO.HW_MOTION_TARGET_VEL_EC_R), 1e-5);
	}

	@Test
	public void remoteRequestRunsTheServantAndIsAnsweredDone() throws Exception {
		// Binding port 0 yields a free port, which is released at once so the server can bind it.
		// The server runs on a daemon thread, so it does not keep the JVM alive after the test.
		ServerSocket free = new ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		Thread server = new Thread(new Runnable() {
			@Override
			public void run() {
				RemoteTaskServer.main(new String[] { String.valueOf(port) });
			}
		});
		server.setDaemon(true);
		server.start();

		// The request is "0:jfollowpath" followed by a newline. readFully blocks until all five
		// answer bytes, "done" and a NUL, have arrived.
		byte[] answer = new byte[5];
		try (Socket socket = connect(port)) {
			OutputStream out = socket.getOutputStream();
			out.write("0:jfollowpath\n".getBytes("UTF-8"));
			out.flush();
			new DataInputStream(socket.getInputStream()).readFully(answer);
		}

		// Comparing the Arrays.toString strings gives a readable message on failure. The store
		// check shows the server ran the task in this JVM on the same store.
		assertEquals(Arrays.toString("done\0".getBytes("UTF-8")), Arrays.toString(answer));
		assertTargetVelocities();
	}

	/**
	 * Makes up to 51 attempts, 100 ms apart, about five seconds, while the server thread starts
	 * listening; the last ConnectException is rethrown.
	 */
	private static Socket connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
