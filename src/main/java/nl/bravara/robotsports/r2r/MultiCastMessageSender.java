/*
 * Sends one message per call as a datagram to the multicast address from Constants, on the port
 * given at construction. The Converter is chosen once in the constructor, and the message id picks
 * which toByteArray overload is used. The outgoing interface is the one named or, when no name is
 * given, the address of wlan0, eth1, eth0 or else lo.
 */
package nl.bravara.robotsports.r2r;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import nl.bravara.robotsports.common.WObjectImpl;

public class MultiCastMessageSender {

	private static final Logger LOG = Logger.getLogger(MultiCastMessageSender.class.getName());

	private final String ifName;
	private final int port;

	private final Converter converter;
	
	public MultiCastMessageSender(int port) {
		this(null, port);
	}

	public MultiCastMessageSender(String ifName, int port) {
		this(ifName, port, ConverterFactory.Type.EXTENDED);
	}

	public MultiCastMessageSender(String ifName, int port, ConverterFactory.Type type) {

		this.ifName = ifName;
		this.port = port;
		
		this.converter = new ConverterFactory().getConverter(type);
	}

	public void sendMessage(DataComm message) {

		// Each message opens a new socket that try-with-resources closes, so no socket state is
		// kept between calls. I/O failures are printed and not rethrown.
		try (MulticastSocket multiCastSocket = new MulticastSocket()) {

			// select outgoing interface
			InetAddress address = isEmpty(ifName) ? MultiCastInterface.getInterfaceAddress() : MultiCastInterface.getInterfaceAddress(ifName);

			multiCastSocket.setInterface(address);

			byte[] buf = null;
			// Only the two known message ids produce a buffer.
			if (message.getMessageId() == Constants.MIXED_TEAM_COMM_ID) {
				buf = converter.toByteArray((MixedTeamComm) message);
			} else if (message.getMessageId() == Constants.R2R_COMM_ID) {
				buf = converter.toByteArray((R2RComm) message);
			}
			
			DatagramPacket pack = new DatagramPacket(buf, buf.length, InetAddress.getByAddress(Constants.MULTICAST_ADDRESS), port);
			multiCastSocket.send(pack);

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {

		// The demo sends to port 2005, the port the receiver listens on, through the interface
		// named by the single argument if one is given.
		MultiCastMessageSender sender = args == null || args.length != 1 ? new MultiCastMessageSender(2005) : new MultiCastMessageSender(
				args[0], 2005);

		int i = 0;
		while (true) {

			// Each second it sends one ball, one obstacle and a self position that moves to (i, i)
			// as i counts up.
			MixedTeamComm mtcIn = new MixedTeamComm(1,
					new WObjectImpl[] { new WObjectImpl(11, 1f, 2f, 3f, 0.1f, 0.2f, 0.3f, 0f, 0.5f) },
					new WObjectImpl[] { new WObjectImpl(11, -3, -2, -1, -0.1f, -0.2f, -0.3f, 0f, 0.9f) },
					new WObjectImpl(11, i, i, 0, 0, 0, 0, 0, 0.9f));

			sender.sendMessage(mtcIn);
			Thread.sleep(1000);
			i++;
		}
	}
	
	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
