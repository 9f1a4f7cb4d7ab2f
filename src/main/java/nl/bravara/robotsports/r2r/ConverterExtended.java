/*
 * Serializes MixedTeamComm and R2RComm messages into fixed-layout byte arrays and parses such
 * arrays back, using the first byte as the message id to pick the layout. Positions and velocities
 * travel as 16-bit integers scaled by 1000, and confidences as an unsigned byte scaled by 255.
 * Every absent ball, obstacle or path slot is filled with INT16_MIN fields, so each layout keeps a
 * fixed length. Readers skip slots whose x equals INT16_MIN, so the arrays they build hold only
 * present entries, in slot order.
 */
package nl.bravara.robotsports.r2r;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.bravara.robotsports.common.WFactory;
import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.common.WObjectImpl;
import nl.bravara.robotsports.common.WPosition;
import nl.bravara.robotsports.common.WSimInfo;
import nl.bravara.robotsports.common.WSimInfoImpl;
import nl.bravara.robotsports.common.WTeamColor;
import nl.bravara.robotsports.io.LEDataInputStream;
import nl.bravara.robotsports.io.LEDataOutputStream;

public class ConverterExtended implements Converter {

	private static final int UINT8_MIN = 0;
	private static final int UINT8_MAX = 255;
	/**
	 * INT16_MIN marks an empty slot and is written in every 16-bit field of a missing entry;
	 * readers test only x against it, so a real x that scales to exactly -32768 is read as an
	 * empty slot.
	 */
	private static final int INT16_MIN = -32768;

	/**
	 * Writes the id, the robot id, three 13-byte ball slots, ten 5-byte obstacle slots, 7 bytes of
	 * self and three 16-bit sim-info fields, 103 bytes in all. getSelf() and getSimInfo() must not
	 * return null here. On IOException the bytes written so far are returned.
	 */
	@Override
	public byte[] toByteArray(MixedTeamComm mtc) {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutput dos = new LEDataOutputStream(bos);

		try {

			// byte: message id
			dos.writeByte(mtc.getMessageId());

			// byte: robot id
			dos.writeByte(mtc.getRobotId());

			// balls update
			{
				WObject[] balls = mtc.getBalls();
				for (int i = 0; i < 3; i++) {
					// A ball is written only if its confidence exceeds 0.01; otherwise, or when
					// the array is null or has fewer than three entries, the slot is a sentinel
					// block.
					if (balls != null && balls.length > i && balls[i].getConfidence() > 0.01) {

						// writeShort keeps the low 16 bits of the scaled int, so for example x =
						// 1.234 becomes 1234, and only values up to about 32.767 in magnitude
						// survive unchanged.
						dos.writeShort((int) (balls[i].getX() * 1000));
						dos.writeShort((int) (balls[i].getY() * 1000));
						dos.writeShort((int) (balls[i].getZ() * 1000));
						dos.writeShort((int) (balls[i].getVx() * 1000));
						dos.writeShort((int) (balls[i].getVy() * 1000));
						dos.writeShort((int) (balls[i].getVz() * 1000));
						// Confidence 0.5 gives (int) 127.5 = 127, which reads back as 127/255 ≈
						// 0.498.
						dos.writeByte((int) (balls[i].getConfidence() * UINT8_MAX));

					} else {
						dos.writeShort(INT16_MIN);
						dos.writeShort(INT16_MIN);
						dos.writeShort(INT16_MIN);
						dos.writeShort(INT16_MIN);
						dos.writeShort(INT16_MIN);
						dos.writeShort(INT16_MIN);
						dos.writeByte(UINT8_MIN);
					}
				}
			}

			// obstacles update
			{
				WObject[] obstacles = mtc.getObstacles();
				for (int i = 0; i < 10; i++) {
					// Unlike balls, obstacles have no confidence threshold, so each of the first
					// ten entries is written.
					if (obstacles != null && obstacles.length > i) {
						dos.writeShort((int) (obstacles[i].getX() * 1000));
						dos.writeShort((int) (obstacles[i].getY() * 1000));
						dos.writeByte((int) (obstacles[i].getConfidence() * UINT8_MAX));
					} else {
						dos.writeShort(INT16_MIN);
						dos.writeShort(INT16_MIN);
						dos.writeByte(UINT8_MIN);
					}
				}
			}

			// self update
			{
				WObject self = mtc.getSelf();
				dos.writeShort((int) (self.getX() * 1000));
				dos.writeShort((int) (self.getY() * 1000));
				dos.writeByte((int) (self.getConfidence() * UINT8_MAX));
				// Self writes rz after its confidence byte, the order readMixedTeamComm reads
				// back.
				dos.writeShort((int) (self.getRz() * 1000));
			}

			// sim info update
			WSimInfo simInfo = mtc.getSimInfo();
			// This layout stores the two flags and grantId as 16-bit values, while the R2R layout
			// uses single bytes.
			dos.writeShort(simInfo.isOwner() ? 1 : 0);
			dos.writeShort(simInfo.isRequestOwnership() ? 1 : 0);
			dos.writeShort(simInfo.getGrantId());

		} catch (IOException ioe) {
			// ignore
		}

		return bos.toByteArray();
	}

	/**
	 * Writes a 10-byte header, then the ball, ten obstacles, self and self_omni as 15-byte blocks,
	 * then ten 4-byte path points and three sim-info bytes: 248 bytes, the minimum readR2RComm
	 * accepts.
	 */
	@Override
	public byte[] toByteArray(R2RComm rrc) {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutput dos = new LEDataOutputStream(bos);

		try {

			// byte: message id
			dos.writeByte(rrc.getMessageId());
			// byte: message version
			dos.writeByte(rrc.getMessageVersion());
			// int: timestamp
			dos.writeInt(rrc.getTimestamp());

			// byte: teamColor
			dos.writeByte(rrc.getTeamColor() == WTeamColor.CYAN ? 1 : 0);
			// byte: teamId
			dos.writeByte(rrc.getTeamId());
			// byte: robotId
			dos.writeByte(rrc.getRobotId());

			// byte: hasBall
			dos.writeByte(rrc.hasBall() ? 1 : 0);
			// WObject: ball
			rrcWriteWObject(dos, rrc.getBall());

			// WObject: obstacles
			WObject[] obstacles = rrc.getObstacles();
			for (int i = 0; i < 10; i++) {
				if (obstacles != null && obstacles.length > i) {
					rrcWriteWObject(dos, obstacles[i]);
				} else {
					rrcWriteWObjectDummy(dos);
				}
			}

			// WObject: self
			rrcWriteWObject(dos, rrc.getSelf());
			// WObject: self_omni
			rrcWriteWObject(dos, rrc.getSelfOmni());

			// Object: path
			WPosition[] path = rrc.getPath();
			// Path points are scaled like objects, and missing points become sentinel pairs.
			for (int i = 0; i < 10; i++) {
				if (path != null && path.length > i) {
					dos.writeShort((int) (path[i].getX() * 1000));
					dos.writeShort((int) (path[i].getY() * 1000));
				} else {
					dos.writeShort(INT16_MIN);
					dos.writeShort(INT16_MIN);
				}
			}

			WSimInfo simInfo = rrc.getSimInfo();
			// A missing sim info goes out as not owner, no request and grantId -1; writeByte keeps
			// the low 8 bits, so -1 is sent as 0xFF and the signed readByte in readR2RComm
			// restores -1.
			if (simInfo == null) {
				simInfo = new WSimInfoImpl(0, false, false, -1);
			}

			dos.writeByte(simInfo.isOwner() ? 1 : 0);
			dos.writeByte(simInfo.isRequestOwnership() ? 1 : 0);
			dos.writeByte(simInfo.getGrantId());

		} catch (IOException ioe) {
			// ignore
		}

		return bos.toByteArray();
	}

	/**
	 * Writes one 15-byte block in the order x, y, rz, z, vx, vy, vz, confidence, the order
	 * rrcReadWObject reads back. A null object or one with confidence below 0.01 becomes a
	 * sentinel block, so a confidence of exactly 0.01 is still written.
	 */
	private static void rrcWriteWObject(DataOutput dos, WObject object) throws IOException {
		if (object == null || object.getConfidence() < 0.01) {
			rrcWriteWObjectDummy(dos);
			return;
		}
		dos.writeShort((int) (object.getX() * 1000));
		dos.writeShort((int) (object.getY() * 1000));
		dos.writeShort((int) (object.getRz() * 1000));

		dos.writeShort((int) (object.getZ() * 1000));
		dos.writeShort((int) (object.getVx() * 1000));
		dos.writeShort((int) (object.getVy() * 1000));
		dos.writeShort((int) (object.getVz() * 1000));

		dos.writeByte((int) (object.getConfidence() * UINT8_MAX));
	}

	/**
	 * Matches the size of rrcWriteWObject's block, seven shorts and one byte, so later fields stay
	 * aligned.
	 */
	private static void rrcWriteWObjectDummy(DataOutput dos) throws IOException {
		dos.writeShort(INT16_MIN);
		dos.writeShort(INT16_MIN);
		dos.writeShort(INT16_MIN);

		dos.writeShort(INT16_MIN);
		dos.writeShort(INT16_MIN);
		dos.writeShort(INT16_MIN);
		dos.writeShort(INT16_MIN);

		dos.writeByte(UINT8_MIN);
	}

	/**
	 * Returns null for a null or empty array, an unknown first byte or an IOException while
	 * reading; otherwise the matching reader parses the rest. The full input length, including the
	 * id byte already read, is passed on for the size check.
	 */
	@Override
	public DataComm convert(byte[] input) {

		if (input == null || input.length < 1) {
			System.err.println("No input or not enough input: " + (input == null ? "null" : input.length));
			return null;
		}

		DataInput dis = new LEDataInputStream(new ByteArrayInputStream(input));

		try {
			// readByte is signed, so the id is compared as a value from -128 to 127.
			int messageId = dis.readByte();
			if (messageId == Constants.MIXED_TEAM_COMM_ID) {
				return readMixedTeamComm(dis, input.length);
			} else if (messageId == Constants.R2R_COMM_ID) {
				return readR2RComm(dis, input.length);
			}
			return null;

		} catch (IOException ioe) {
			return null;
		}
	}

	/**
	 * Reads the layout of toByteArray(MixedTeamComm) after the id byte. Coordinates and velocities
	 * go into WObjectImpl as the raw scaled integers, not divided by 1000, while confidences are
	 * divided by 255. robotId is passed as the first WObjectImpl argument for every object.
	 */
	private MixedTeamComm readMixedTeamComm(DataInput dis, int size) throws IOException {

		// The length counts the whole packet; shorter inputs are logged to stderr and yield null.
		if (size < 101) {
			System.err.println("MixedTeamComm: No input or not enough input:" + size);
			return null;
		}

		// robot id
		int robotId = dis.readByte();

		// balls
		List<WObjectImpl> balls = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			int x = dis.readShort();
			int y = dis.readShort();
			int z = dis.readShort();
			int vx = dis.readShort();
			int vy = dis.readShort();
			int vz = dis.readShort();
			int confidence = dis.readUnsignedByte();
			// The slot fields are read even when the slot is empty, so the stream stays at the
			// start of the next slot.
			if (x != INT16_MIN) {
				balls.add(new WObjectImpl(robotId, x, y, z, vx, vy, vz, 0, confidence / (float) UINT8_MAX));
			}
		}

		// obstacles
		List<WObjectImpl> obstacles = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			int x = dis.readShort();
			int y = dis.readShort();
			int confidence = dis.readUnsignedByte();
			if (x != INT16_MIN) {
				obstacles.add(new WObjectImpl(robotId, x, y, 0, 0, 0, 0, 0, confidence / (float) UINT8_MAX));
			}
		}

		// self
		int x = dis.readShort();
		int y = dis.readShort();
		float confidence = dis.readUnsignedByte() / (float) UINT8_MAX;
		int rz = dis.readShort();
		WObjectImpl self = new WObjectImpl(robotId, x, y, 0, 0, 0, 0, rz, confidence);

		// simulation info
		int owner = dis.readShort();
		int ownerRequest = dis.readShort();
		int grantId = dis.readShort();
		// A flag counts as true only when it equals 1; any other value reads as false.
		WSimInfo simInfo = new WSimInfoImpl(robotId, (owner == 1), (ownerRequest == 1), grantId);

		return new MixedTeamComm(robotId, balls.toArray(new WObjectImpl[0]), obstacles.toArray(new WObjectImpl[0]), self, simInfo);
	}

	/**
	 * Reads the R2R layout after the id byte. The version byte is read and dropped, and teamId and
	 * robotId come from the signed readByte, so values above 127 read back negative. Team color 0
	 * maps to MAGENTA and any other value to CYAN.
	 */
	private R2RComm readR2RComm(DataInput dis, int size) throws IOException {

		if (size < 248) {
			System.err.println("R2RComm: No input or not enough input:" + size);
			return null;
		}

		// message version
		dis.readByte();
		// timestamp
		int timestamp = dis.readInt();
		// teamColor
		WTeamColor teamColor = dis.readByte() == 0 ? WTeamColor.MAGENTA : WTeamColor.CYAN;
		// teamId
		int teamId = dis.readByte();
		// robotId
		int robotId = dis.readByte();
		// hasBall
		boolean hasBall = dis.readByte() == 1;

		// WObject: ball
		WObject ball = rrcReadWObject(dis, robotId);
		
		// WObject: obstacles
		List<WObject> obstacles = new ArrayList<>();
		// Empty obstacle blocks come back as null and are left out, so the array can be shorter
		// than ten. The ball, self and selfOmni can be null the same way.
		for (int i = 0; i < 10; i++) {
			WObject obstacle = rrcReadWObject(dis, robotId);
			if (obstacle != null) {
				obstacles.add(obstacle);
			}
		}

		// WObject: self
		WObject self = rrcReadWObject(dis, robotId);

		// WObject: self_omni
		WObject selfOmni = rrcReadWObject(dis, robotId);

		// Object: path
		List<WPosition> path = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			int x = dis.readShort();
			int y = dis.readShort();
			if (x != INT16_MIN) {
				// Path points are the only values divided back by 1000, so 1234 becomes 1.234.
				path.add(WFactory.createPosition(x / 1000d, y / 1000d, 0));
			}
		}

		// simulation info
		int owner = dis.readByte();
		int ownerRequest = dis.readByte();
		int grantId = dis.readByte();
		WSimInfo simInfo = new WSimInfoImpl(robotId, (owner == 1), (ownerRequest == 1), grantId);

		return new R2RComm(timestamp, teamColor, teamId, robotId, hasBall, ball, obstacles.toArray(new WObject[0]), self, selfOmni,
				path.toArray(new WPosition[0]), simInfo);
	}

	/**
	 * Reads all 15 bytes before checking the sentinel, so the stream always moves one whole block.
	 * It returns null for an empty block; otherwise the values stay as raw scaled integers.
	 */
	private static WObject rrcReadWObject(DataInput dis, int robotId) throws IOException {

		int x = dis.readShort();
		int y = dis.readShort();
		int rz = dis.readShort();
		int z = dis.readShort();
		int vx = dis.readShort();
		int vy = dis.readShort();
		int vz = dis.readShort();

		int confidence = dis.readUnsignedByte();
		return x == INT16_MIN ? null : new WObjectImpl(robotId, x, y, z, vx, vy, vz, rz, confidence / (float) UINT8_MAX);
	}
}
