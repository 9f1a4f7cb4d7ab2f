/*
 * Round-trips R2RComm and MixedTeamComm messages through the converters of both formats. roundTrip
 * encodes with the factory's converter and checks the byte count. It then hands the bytes, as a
 * DatagramPacket, to a MixedTeamCommHandler of the same type, whose listener collects the decoded
 * message in received. Fields are compared within EPS, not exactly. The sizes show the extended
 * format carries 3 more bytes per R2RComm (248 against 245) and 6 more per MixedTeamComm (104
 * against 98), the sim info that ConverterDefault cuts off. The last two tests check the byte
 * layout directly.
 */
package nl.bravara.robotsports.r2r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import nl.bravara.robotsports.common.WFactory;
import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.common.WObjectImpl;
import nl.bravara.robotsports.common.WPosition;
import nl.bravara.robotsports.common.WSimInfoImpl;
import nl.bravara.robotsports.common.WTeamColor;

public class ConverterTest {

	private static final double EPS = 0.002;

	/**
	 * JUnit creates a new test instance for each test method, so this list starts empty every time
	 * and roundTrip can expect exactly one entry in it.
	 */
	private final List<DataComm> received = new ArrayList<>();

	private final MessageListener listener = new MessageListener() {
		@Override
		public void handle(MixedTeamComm mtc) {
			received.add(mtc);
		}

		@Override
		public void handle(R2RComm rrc) {
			received.add(rrc);
		}
	};

	/** Sends a message the way MultiCastMessageSender converts it and hands the bytes to the handler. */
	private DataComm roundTrip(ConverterFactory.Type type, DataComm message, int size) {
		Converter converter = new ConverterFactory().getConverter(type);
		byte[] bytes = message instanceof R2RComm ? converter.toByteArray((R2RComm) message)
				: converter.toByteArray((MixedTeamComm) message);
		assertEquals(size, bytes.length);
		new MixedTeamCommHandler(listener, type).handle(new DatagramPacket(bytes, bytes.length));
		// Exactly one entry shows that the handler decoded the packet once and passed it to the
		// matching handle method.
		assertEquals(1, received.size());
		return received.get(0);
	}

	/**
	 * Only x, y, rz and confidence vary between the objects; every other value is the same for all
	 * of them.
	 */
	private static WObjectImpl object(float x, float y, float rz, float confidence) {
		return new WObjectImpl(3, x, y, 0.25f, -0.5f, 1.5f, 0f, rz, confidence);
	}

	/**
	 * rz is compared only for self objects; balls and obstacles pass false, so this test does not
	 * require their rz to survive the format.
	 */
	private static void assertObject(WObject expected, WObject actual, boolean withRz) {
		assertEquals(expected.getX(), actual.getX(), EPS);
		assertEquals(expected.getY(), actual.getY(), EPS);
		assertEquals(expected.getConfidence(), actual.getConfidence(), EPS);
		if (withRz) {
			assertEquals(expected.getRz(), actual.getRz(), EPS);
		}
	}

	/**
	 * The self omni is null and must come back null. The path has two points, and the second,
	 * (2.5, 0.5), is checked. The sim info (4, true, false, 2) is read back by the extended test
	 * as owner true, request false and grant 2.
	 */
	private static R2RComm r2rComm() {
		return new R2RComm(12345, WTeamColor.MAGENTA, 56, 4, true, object(-1.5f, 3f, 0f, 0.8f),
				new WObject[] { object(2f, -2.5f, 0f, 0.7f) }, object(1f, -2f, 0.61f, 0.9f), null,
				new WPosition[] { WFactory.createPosition(1, -2, 0), WFactory.createPosition(2.5, 0.5, 0) },
				new WSimInfoImpl(4, true, false, 2));
	}

	private static void assertR2RComm(R2RComm sent, R2RComm got) {
		assertEquals(sent.getTimestamp(), got.getTimestamp());
		assertEquals(sent.getTeamColor(), got.getTeamColor());
		assertEquals(sent.getTeamId(), got.getTeamId());
		assertEquals(sent.getRobotId(), got.getRobotId());
		assertEquals(sent.hasBall(), got.hasBall());
		assertObject(sent.getBall(), got.getBall(), false);
		assertEquals(sent.getBall().getVy(), got.getBall().getVy(), EPS);
		assertEquals(1, got.getObstacles().length);
		assertObject(sent.getObstacles()[0], got.getObstacles()[0], false);
		assertObject(sent.getSelf(), got.getSelf(), true);
		assertNull(got.getSelfOmni());
		assertEquals(2, got.getPath().length);
		assertEquals(2.5, got.getPath()[1].getX(), EPS);
		assertEquals(0.5, got.getPath()[1].getY(), EPS);
	}

	/**
	 * One ball and one obstacle, with sim info (4, false, true, 2), which the extended test reads
	 * back as request true and grant 2.
	 */
	private static MixedTeamComm mixedTeamComm() {
		return new MixedTeamComm(4, new WObject[] { object(-1.5f, 3f, 0f, 0.8f) },
				new WObject[] { object(2f, -2.5f, 0f, 0.7f) }, object(1f, -2f, 0.61f, 0.9f),
				new WSimInfoImpl(4, false, true, 2));
	}

	private static void assertMixedTeamComm(MixedTeamComm sent, MixedTeamComm got) {
		assertEquals(sent.getRobotId(), got.getRobotId());
		assertEquals(1, got.getBalls().length);
		assertObject(sent.getBalls()[0], got.getBalls()[0], false);
		assertEquals(sent.getBalls()[0].getZ(), got.getBalls()[0].getZ(), EPS);
		assertEquals(1, got.getObstacles().length);
		assertObject(sent.getObstacles()[0], got.getObstacles()[0], false);
		assertObject(sent.getSelf(), got.getSelf(), true);
	}

	@Test
	public void extendedR2RCommComesBackWithItsSimInfo() {
		R2RComm sent = r2rComm();
		R2RComm got = (R2RComm) roundTrip(ConverterFactory.Type.EXTENDED, sent, 248);
		assertR2RComm(sent, got);
		assertEquals(true, got.getSimInfo().isOwner());
		assertEquals(false, got.getSimInfo().isRequestOwnership());
		assertEquals(2, got.getSimInfo().getGrantId());
	}

	@Test
	public void extendedMixedTeamCommComesBackWithItsSimInfo() {
		MixedTeamComm sent = mixedTeamComm();
		MixedTeamComm got = (MixedTeamComm) roundTrip(ConverterFactory.Type.EXTENDED, sent, 104);
		assertMixedTeamComm(sent, got);
		assertEquals(true, got.getSimInfo().isRequestOwnership());
		assertEquals(2, got.getSimInfo().getGrantId());
	}

	@Test
	public void defaultR2RCommLeavesTheSimInfoOut() {
		R2RComm sent = r2rComm();
		R2RComm got = (R2RComm) roundTrip(ConverterFactory.Type.DEFAULT, sent, 245);
		assertR2RComm(sent, got);
		assertNull(got.getSimInfo());
	}

	@Test
	public void defaultMixedTeamCommHasTheDefaultSimInfo() {
		MixedTeamComm sent = mixedTeamComm();
		// ConverterDefault rebuilds the decoded MixedTeamComm without its sim info. The asserts
		// show that the result then reports request false and grant -1 rather than null, unlike
		// the R2RComm in the test above.
		MixedTeamComm got = (MixedTeamComm) roundTrip(ConverterFactory.Type.DEFAULT, sent, 98);
		assertMixedTeamComm(sent, got);
		assertEquals(false, got.getSimInfo().isRequestOwnership());
		assertEquals(-1, got.getSimInfo().getGrantId());
	}

	@Test
	public void multiByteValuesAreLittleEndian() {
		// The four-byte window shows the timestamp is a 32-bit field written lowest byte first.
		byte[] bytes = new ConverterFactory().getConverter(ConverterFactory.Type.EXTENDED).toByteArray(r2rComm());
		// timestamp 12345 = 0x3039 after message id and version
		assertArrayEquals(new byte[] { 0x39, 0x30, 0, 0 }, Arrays.copyOfRange(bytes, 2, 6));
	}

	@Test
	public void emptySlotsAreMarkedWithTheInt16Minimum() {
		// Only one ball is sent, so the next ball slot is empty and its x holds the marker value.
		byte[] bytes = new ConverterFactory().getConverter(ConverterFactory.Type.EXTENDED).toByteArray(mixedTeamComm());
		// the second ball's x, after message id, robot id and the first ball: -32768 = 0x8000
		assertArrayEquals(new byte[] { 0, (byte) 0x80 }, Arrays.copyOfRange(bytes, 15, 17));
	}
}
