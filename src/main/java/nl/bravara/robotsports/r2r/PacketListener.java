/*
 * Callback that takes a received datagram packet, as implemented by the mixed team handler.
 */
package nl.bravara.robotsports.r2r;

import java.net.DatagramPacket;

public interface PacketListener {

	void handle(DatagramPacket packet);
}
