package nl.bravara.robotsports.r2r;

import java.util.Arrays;

import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.common.WSimInfo;
import nl.bravara.robotsports.common.WSimInfoImpl;

public class MixedTeamComm implements DataComm {

	private final int robotId;

	private final WObject[] balls;
	private final WObject[] obstacles;
	private final WObject self;
	private final WSimInfo simInfo;

	public MixedTeamComm(int robotId, WObject[] balls, WObject[] obstacles, WObject self) {
		this(robotId, balls, obstacles, self, new WSimInfoImpl(robotId, false, false, -1));
	}

	public MixedTeamComm(int robotId, WObject[] balls, WObject[] obstacles, WObject self, WSimInfo simInfo) {
		this.robotId = robotId;
		this.balls = balls == null ? new WObject[0] : balls;
		this.obstacles = obstacles == null ? new WObject[0] : obstacles;
		this.self = self;
		this.simInfo = simInfo;
	}

	@Override
	public int getMessageId() {
		return Constants.MIXED_TEAM_COMM_ID;
	}

	/**
	 * @return RobotId of message sender.
	 */
	public int getRobotId() {
		return robotId;
	}

	/**
	 * @return List of {@link WObject} representing the detected balls.
	 */
	public WObject[] getBalls() {
		return balls;
	}

	/**
	 * @return List of {@link WObject} representing the detected obstacles.
	 */
	public WObject[] getObstacles() {
		return obstacles;
	}

	/**
	 * @return WObject representing the sending robot.
	 */
	public WObject getSelf() {
		return self;
	}

	/**
	 * @return {@link WSimInfo} representing details about the sending robot.
	 */
	public WSimInfo getSimInfo() {
		return simInfo;
	}
	
	@Override
	public String toString() {
		return String.format(
			"robotId=%d\n" +
			"balls=%s\n"+
			"obstacles=%s\n"+
			"self=%s\n"+ 
			"simInfo=%s", 
				robotId,  Arrays.asList(balls), Arrays.asList(obstacles), self, simInfo);
	}
}
