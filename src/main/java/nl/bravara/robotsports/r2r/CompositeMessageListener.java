/*
 * Forwards each message of either kind to every registered listener, in the order they were added.
 */
package nl.bravara.robotsports.r2r;

import java.util.ArrayList;
import java.util.List;

public class CompositeMessageListener implements MessageListener {

	/**
	 * A listener added twice receives each message twice, and remove drops only its first entry.
	 */
	private final List<MessageListener> listeners = new ArrayList<MessageListener>();

	public void add(MessageListener l) {
		listeners.add(l);
	}

	public void remove(MessageListener l) {
		listeners.remove(l);
	}

	@Override
	public void handle(MixedTeamComm message) {
		for (MessageListener l : listeners) {
			l.handle(message);
		}
	}

	@Override
	public void handle(R2RComm message) {
		for (MessageListener l : listeners) {
			l.handle(message);
		}
	}
}
