/*
 * Runs the followpath servant once per exec call, always for instance 0.
 */
package nl.bravara.robotsports.rts.jfp;

import nl.bravara.robotsports.rts.JTaskAdapter;

public class JFollowPathTask extends JTaskAdapter {

	private final JFollowPathServant delegate;
	
	public JFollowPathTask() {
		delegate = new JFollowPathServant();
	}
	
	@Override
	public String getName() {
		return "jfollowpath";
	}
	
	@Override
	public void exec() {
		delegate.execute(0);
	}
}
