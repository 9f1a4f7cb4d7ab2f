/*
 * Joins a multicast group on port 2005 and passes each received datagram to a PacketListener, from
 * a loop meant to run on its own thread. The group address comes from Constants. The interface is
 * the one named or, when no name is given, the first of wlan0, eth1 and eth0 that exists. stop()
 * ends the loop from another thread by setting the flag and closing the socket.
 */
package nl.bravara.robotsports.r2r;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiCastMessageReceiver implements Runnable {

	private static final Logger LOG = Logger.getLogger(MultiCastMessageReceiver.class.getName());

	private final String ifName;

	private final PacketListener handler;

	private MulticastSocket multicastSocket;

	/**
	 * volatile so the receiving thread sees a stop() call made on another thread.
	 */
	private volatile boolean isStopped = false;

	public MultiCastMessageReceiver(PacketListener handler) {
		this(null, handler);
	}

	public MultiCastMessageReceiver(String ifName, PacketListener handler) {

		this.ifName = ifName;
		this.handler = handler;
	}

	@Override
	public void run() {

		LOG.info("Listening for connection");

		try {
			// create socket
			multicastSocket = new MulticastSocket(2005);

			// join multicast
			InetAddress address = InetAddress.getByAddress(Constants.MULTICAST_ADDRESS);
			SocketAddress sa = new InetSocketAddress(address, 2005);
			// If none of the listed interfaces exists, ni is null, and joinGroup then uses the
			// socket's default interface.
			NetworkInterface ni = isEmpty(ifName) ? MultiCastInterface.getInterface() : MultiCastInterface.getInterface(ifName);
			multicastSocket.joinGroup(sa, ni);

			LOG.log(Level.INFO, "MulticastSocket: interface={0}", multicastSocket.getInterface());
			LOG.log(Level.INFO, "MulticastSocket: port={0}", multicastSocket.getPort());

			while (!isStopped) {
				int MAXPACKETSIZE = 2048;
				// A new buffer for each packet lets a listener keep the packet after handle
				// returns; datagrams longer than 2048 bytes are truncated.
				byte[] buf = new byte[MAXPACKETSIZE];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				multicastSocket.receive(packet);

				if (handler != null) {
					handler.handle(packet);
				}
			}
		} catch (IOException ioe) {
			// Closing the socket in stop() makes the blocked receive throw, which is expected and
			// so not printed.
			if (!isStopped) {
				ioe.printStackTrace();
			}
		} finally {
			if (multicastSocket != null) {
				multicastSocket.close();
			}
		}
	}

	public void stop() {

		isStopped = true;
		if (multicastSocket != null) {
			multicastSocket.close();
		}
	}

	public static void main(String[] args) throws Exception {

		MessageListener messageListener = new MessageListener() {
			
			@Override
			public void handle(MixedTeamComm message) {
				System.out.println("Received: " + message);
			}
			
			@Override
			public void handle(R2RComm message) {
				System.out.println("Received: " + message);
			}
		};

		PacketListener handler = new PacketListener() {

			private MixedTeamCommHandler mtcHandler = new MixedTeamCommHandler(messageListener);
			
			@Override
			public void handle(DatagramPacket packet) {
				System.out.println("Source: " + packet.getAddress() + "; Size: " + packet.getLength());
				mtcHandler.handle(packet);
			}
		};

		MultiCastMessageReceiver receiver = args == null || args.length != 1 ? new MultiCastMessageReceiver(handler)
				: new MultiCastMessageReceiver(args[0], handler);
		new Thread(receiver).start();

		// Joining the current thread never returns, which keeps the demo alive while the receiver
		// thread runs.
		Thread.currentThread().join();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
