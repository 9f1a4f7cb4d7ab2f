package nl.bravara.robotsports.r2r;

public interface MessageListener {

	/**
	 * Mixed team message.
	 * 
	 * @param mtc
	 */
	void handle(MixedTeamComm mtc);

	/**
	 * robot to robot message.
	 * 
	 * @param rrc
	 */
	void handle(R2RComm rrc);
}
