/*
 * Runs the two comm tasks on a freshly reset sample store, with a bounded queue receiving what
 * they send. JRTRCommTask builds an R2RComm from its robot's state in the store and queues it. It
 * also writes the messages held in its Rack back to the store under wm.shared. JMixedTeamCommTask
 * queues a MixedTeamComm. Neither task sends on every cycle, and the tests count the cycles.
 */
package nl.bravara.robotsports.rts.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.Before;
import org.junit.Test;

import nl.bravara.robotsports.TestStore;
import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.common.WObjectImpl;
import nl.bravara.robotsports.common.WPosition;
import nl.bravara.robotsports.common.WTeamColor;
import nl.bravara.robotsports.r2r.DataComm;
import nl.bravara.robotsports.r2r.MixedTeamComm;
import nl.bravara.robotsports.r2r.R2RComm;
import nl.bravara.robotsports.rts.util.Rack;
import nl.bravara.robotsports.so.SO;

public class CommTaskTest {

	/**
	 * A capacity of 10 leaves room for more than the one message each test expects.
	 */
	private final BlockingQueue<DataComm> sendq = new ArrayBlockingQueue<DataComm>(10);
	private SO so;

	@Before
	public void setUp() throws Exception {
		// Resets the store file before each test so that writes from one test do not reach the
		// next.
		so = TestStore.fresh();
	}

	@Test
	public void rtrCommSendsTheStoreAndStoresTheRack() {
		// Six places, with entries kept for 1e9 ns, one second, which is well beyond this test.
		// Robot 2's message has self x -3, 0.5 in the slot the store later shows as self.ts, and
		// one obstacle at x 4.
		Rack<Integer, R2RComm> rack = new Rack<Integer, R2RComm>(6, 1000L * 1000 * 1000);
		rack.deliver(2, new R2RComm(500, WTeamColor.CYAN, 56, 2, true, null,
				new WObject[] { new WObjectImpl(2, 4f, 1f, 0f, 0f, 0f, 0f, 0f, 0.7f) },
				new WObjectImpl(2, -3f, -2f, 0f, 0f, 0f, 0f, 0.5f, 0.9f), null, new WPosition[0]));
		// With 2 as the last argument, the first exec sends and the second does not, as the final
		// assert checks.
		JRTRCommTask task = new JRTRCommTask(sendq, rack, 2);

		task.exec();

		R2RComm sent = (R2RComm) sendq.poll();
		// Robot id, timestamp and positions differ from the rack message, so these values come
		// from the sample store.
		assertEquals(1, sent.getRobotId());
		assertEquals(WTeamColor.CYAN, sent.getTeamColor());
		assertEquals(12500, sent.getTimestamp());
		assertEquals(1.0, sent.getSelf().getX(), 1e-6);
		assertEquals(3.0, sent.getBall().getY(), 1e-6);
		assertEquals(3, sent.getPath().length);
		// The rack's only entry fills shared slot 0; slot 1 reads confidence 0.
		assertEquals(2, so.readInteger("wm.shared0.robot"));
		assertEquals(-3.0, so.readDouble("wm.shared0.self.pos.x"), 1e-6);
		assertEquals(0.5, so.readDouble("wm.shared0.self.ts"), 1e-6);
		assertEquals(4.0, so.readDouble("wm.shared0.obstacles0.pos.x"), 1e-6);
		assertEquals(0.0, so.readDouble("wm.shared1.self.confidence"), 1e-6);

		task.exec();
		assertNull("sent every 2nd cycle", sendq.poll());
	}

	@Test
	public void mixedTeamCommSendsRobotBallAndSelfEveryFourCycles() {
		JMixedTeamCommTask task = new JMixedTeamCommTask(sendq);
		// Four execs give exactly one message, so the task sends on one cycle in four.
		for (int i = 0; i < 4; i++) {
			task.exec();
		}

		assertEquals(1, sendq.size());
		MixedTeamComm sent = (MixedTeamComm) sendq.poll();
		assertEquals(1, sent.getRobotId());
		assertEquals(-1.5, sent.getBalls()[0].getX(), 1e-6);
		assertEquals(-2.0, sent.getSelf().getY(), 1e-6);
	}
}
