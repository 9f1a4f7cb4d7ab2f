/*
 * Checks the multicast classes on the loopback interface "lo". A MixedTeamComm sent by
 * MultiCastMessageSender on port 2005 must reach a MultiCastMessageReceiver. A raw packet sent to
 * the RTDB group on port 2056 must reach an RTDBMessageReceiver. MultiCastInterface must resolve
 * "lo" to 127.0.0.1. Each receiver runs on its own thread and copies every packet it gets into the
 * packets queue, which receive polls while it keeps resending. Each test stops its receiver in a
 * finally block.
 */
package nl.bravara.robotsports.r2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.common.WObjectImpl;

public class MultiCastTest {

	/**
	 * An instance field, so each test starts with an empty queue.
	 */
	private final BlockingQueue<DatagramPacket> packets = new LinkedBlockingQueue<>();

	/** Sends until the receiver, which joins its group in a thread of its own, has one. */
	private DatagramPacket receive(Runnable send) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			send.run();
			DatagramPacket packet = packets.poll(100, TimeUnit.MILLISECONDS);
			if (packet != null) {
				return packet;
			}
		}
		return null;
	}

	@Test
	public void messageSentOnLoReachesTheReceiverOnLo() throws Exception {
		final BlockingQueue<MixedTeamComm> messages = new LinkedBlockingQueue<>();
		final MixedTeamCommHandler handler = new MixedTeamCommHandler(new MessageListener() {
			@Override
			public void handle(MixedTeamComm mtc) {
				// Filters on robot id 9 so that messages from other senders on the same group are
				// ignored.
				if (mtc.getRobotId() == 9) {
					messages.add(mtc);
				}
			}

			@Override
			public void handle(R2RComm rrc) {
			}
		});
		MultiCastMessageReceiver receiver = new MultiCastMessageReceiver("lo", new PacketListener() {
			@Override
			public void handle(DatagramPacket packet) {
				// The packet is decoded before it is queued. By the time receive sees a packet,
				// the handler has therefore already dealt with it.
				handler.handle(packet);
				packets.add(packet);
			}
		});
		new Thread(receiver).start();
		final MultiCastMessageSender sender = new MultiCastMessageSender("lo", 2005);
		final MixedTeamComm sent = new MixedTeamComm(9, null, null,
				new WObjectImpl(9, 1.5f, -2f, 0f, 0f, 0f, 0f, 0f, 0.9f));
		try {
			assertNotNull(receive(new Runnable() {
				@Override
				public void run() {
					sender.sendMessage(sent);
				}
			}));
			// take blocks until a message from robot 9 has been handled.
			WObject self = messages.take().getSelf();
			assertEquals(1.5f, self.getX(), 0.001f);
			assertEquals(-2f, self.getY(), 0.001f);
		} finally {
			receiver.stop();
		}
	}

	@Test
	public void rtdbReceiverHearsItsGroupOnLo() throws Exception {
		RTDBMessageReceiver receiver = new RTDBMessageReceiver("lo", new PacketListener() {
			@Override
			public void handle(DatagramPacket packet) {
				packets.add(packet);
			}
		});
		new Thread(receiver).start();
		// A plain MulticastSocket on the loopback interface sends to the RTDB group from
		// Constants, so the receiver is tested without the sender class.
		final MulticastSocket socket = new MulticastSocket();
		socket.setInterface(MultiCastInterface.getInterfaceAddress("lo"));
		try {
			DatagramPacket packet = receive(new Runnable() {
				@Override
				public void run() {
					try {
						socket.send(new DatagramPacket(new byte[] { 7, 1, 2 }, 3,
								InetAddress.getByAddress(Constants.RTDB_MULTICAST_ADDRESS), 2056));
					} catch (Exception e) {
						// Runnable.run cannot throw checked exceptions, so a failed send is
						// rethrown unchecked.
						throw new IllegalStateException(e);
					}
				}
			});
			// A first byte of 7 identifies the packet this test sent.
			assertEquals(7, packet.getData()[0]);
		} finally {
			socket.close();
			receiver.stop();
		}
	}

	@Test
	public void loopbackInterfaceIsFoundByName() throws Exception {
		// Checks both lookups by name: the interface's address and the NetworkInterface itself.
		assertEquals(InetAddress.getByName("127.0.0.1"), MultiCastInterface.getInterfaceAddress("lo"));
		assertEquals("lo", MultiCastInterface.getInterface("lo").getName());
	}
}
