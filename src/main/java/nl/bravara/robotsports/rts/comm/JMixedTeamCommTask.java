/*
 * Builds a MixedTeamComm snapshot and queues it for sending, but only on one out of every
 * `divider` exec calls. The snapshot holds the robot number, the ball as the only object, and the
 * robot itself, all read from the local shared-object store. The counter `current` cycles through
 * 0 to divider-1, and collection happens only when it is 0, so the very first exec call sends.
 */
package nl.bravara.robotsports.rts.comm;

import java.util.concurrent.BlockingQueue;

import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.r2r.DataComm;
import nl.bravara.robotsports.r2r.MixedTeamComm;
import nl.bravara.robotsports.rts.JTaskAdapter;
import nl.bravara.robotsports.so.SO;
import nl.bravara.robotsports.so.SOHelper;

/**
 * Java implementation of collecting mixedteam data towards CSP RTS.
 * 
 */
public class JMixedTeamCommTask extends JTaskAdapter {

	private static final String NAME = "jmixedteam";
	private static final int DIVIDER = 4;

	private final BlockingQueue<DataComm> sendq;
	private final int divider;

	private final SO so;

	private int current = 0;

	public JMixedTeamCommTask(BlockingQueue<DataComm> sendq) {
		this(sendq, DIVIDER);
	}

	public JMixedTeamCommTask(BlockingQueue<DataComm> sendq, int divider) {
		so = new SO("");
		this.sendq = sendq;
		this.divider = divider;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void exec() {
		// offer does not block: if the queue has no room, this snapshot is simply not sent.
		if ( current == 0 ) {
			// collection
			MixedTeamComm mtc = collect();
			// pass
			sendq.offer(mtc);
		}
		// The divider must be positive. With divider 4, calls 1, 5, 9 and so on send, and the
		// calls in between only advance the counter.
		current = (current+1) % divider;
	}

	private MixedTeamComm collect() {
		int robot = so.readInteger("robot");
		WObject self = SOHelper.getSelf(so);
		WObject ball = SOHelper.getBall(so);

		return new MixedTeamComm(robot, new WObject[] { ball }, null, self);
	}

}
