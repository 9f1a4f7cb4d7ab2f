/*
 * Turns both message kinds into bytes and parses bytes back into either.
 */
package nl.bravara.robotsports.r2r;

public interface Converter {

	byte[] toByteArray(MixedTeamComm mtc);

	byte[] toByteArray(R2RComm rrc);

	DataComm convert(byte[] input);
}
