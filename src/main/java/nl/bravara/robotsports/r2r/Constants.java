package nl.bravara.robotsports.r2r;

public final class Constants {

	/** First byte of a MixedTeamComm message. */
	public static final int MIXED_TEAM_COMM_ID = 1;

	/** First byte of a R2RComm message. */
	public static final int R2R_COMM_ID = 2;

	/** Group of the robot to robot messages, port 2005. */
	public static final byte[] MULTICAST_ADDRESS = { (byte) 224, 16, 32, 74 };

	/** Group of the RTDB messages, port 2056. */
	public static final byte[] RTDB_MULTICAST_ADDRESS = { (byte) 224, 16, 32, 39 };

	private Constants() {
	}
}
