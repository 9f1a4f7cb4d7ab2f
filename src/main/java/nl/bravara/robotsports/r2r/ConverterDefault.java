package nl.bravara.robotsports.r2r;

import java.util.Arrays;

/**
 * The default format: the extended one without the simulation info at the
 * end of each message.
 */
public class ConverterDefault extends ConverterExtended {

	private static final int MTC_SIM_INFO_SIZE = 6;
	private static final int RRC_SIM_INFO_SIZE = 3;

	@Override
	public byte[] toByteArray(MixedTeamComm mtc) {
		byte[] extended = super.toByteArray(mtc);
		return Arrays.copyOf(extended, extended.length - MTC_SIM_INFO_SIZE);
	}

	@Override
	public byte[] toByteArray(R2RComm rrc) {
		byte[] extended = super.toByteArray(rrc);
		return Arrays.copyOf(extended, extended.length - RRC_SIM_INFO_SIZE);
	}

	@Override
	public DataComm convert(byte[] input) {
		if (input == null || input.length < 1) {
			return super.convert(input);
		}
		// the absent sim info is read as zeros and then left out
		int simInfoSize = input[0] == Constants.R2R_COMM_ID ? RRC_SIM_INFO_SIZE : MTC_SIM_INFO_SIZE;
		DataComm comm = super.convert(Arrays.copyOf(input, input.length + simInfoSize));
		if (comm instanceof MixedTeamComm) {
			MixedTeamComm mtc = (MixedTeamComm) comm;
			return new MixedTeamComm(mtc.getRobotId(), mtc.getBalls(), mtc.getObstacles(), mtc.getSelf());
		}
		if (comm instanceof R2RComm) {
			R2RComm rrc = (R2RComm) comm;
			return new R2RComm(rrc.getTimestamp(), rrc.getTeamColor(), rrc.getTeamId(), rrc.getRobotId(), rrc.hasBall(),
					rrc.getBall(), rrc.getObstacles(), rrc.getSelf(), rrc.getSelfOmni(), rrc.getPath());
		}
		return comm;
	}
}
