/*
 * Decodes the bytes of a received datagram with a converter fixed at construction. It then passes
 * the result to the listener overload that matches its message id. Messages with any other id are
 * dropped.
 */
package nl.bravara.robotsports.r2r;

import java.net.DatagramPacket;

public class MixedTeamCommHandler implements PacketListener {

	private final MessageListener messageListener;
	private final Converter converter;

	public MixedTeamCommHandler(MessageListener listener) {
		// The extended converter is used when no type is given.
		this(listener, ConverterFactory.Type.EXTENDED);
	}

	public MixedTeamCommHandler(MessageListener listener, ConverterFactory.Type type) {
		this.messageListener = listener;
		this.converter = new ConverterFactory().getConverter(type);
	}
	
	@Override
	public void handle(DatagramPacket packet) {
		DataComm comm = converter.convert(packet.getData());
		// If the listener is null or conversion returns null, the packet is ignored.
		if (messageListener != null && comm != null) {
			// call appropriate message handler
			if (comm.getMessageId() == Constants.MIXED_TEAM_COMM_ID) {
				messageListener.handle((MixedTeamComm) comm);
			} else if (comm.getMessageId() == Constants.R2R_COMM_ID) {
				messageListener.handle((R2RComm) comm);
			}
		}
	}
}
