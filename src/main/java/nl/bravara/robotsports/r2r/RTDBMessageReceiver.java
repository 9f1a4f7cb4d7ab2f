/*
 * Listens for multicast datagrams on port 2056 at the RTDB group address and passes each one to a
 * PacketListener on the receiving thread. run opens the socket, joins the group on a named or
 * default interface, and loops on blocking receives until stop() is called. stop sets a volatile
 * flag and closes the socket; the close makes the pending receive throw, and run then exits
 * quietly. main is a monitor that prints when each message id was last seen.
 */
package nl.bravara.robotsports.r2r;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class RTDBMessageReceiver implements Runnable {

    private final String ifName;
    private final PacketListener handler;

    private MulticastSocket multicastSocket;
    /**
     * Volatile because stop is called from a different thread than the one executing run.
     */
    private volatile boolean isStopped = false;

    public RTDBMessageReceiver(PacketListener handler) {
        this(null, handler);
    }

    public RTDBMessageReceiver(String ifName, PacketListener handler) {
        this.ifName = ifName;
        this.handler = handler;
    }

    @Override
    public void run() {

        try {
            multicastSocket = new MulticastSocket(2056);
            InetAddress address = InetAddress.getByAddress(Constants.RTDB_MULTICAST_ADDRESS);
            SocketAddress sa = new InetSocketAddress(address, 2056);

            // A null or empty name lets MultiCastInterface choose the interface; otherwise the
            // named one is used for the group join.
            NetworkInterface ni = isEmpty(ifName) ? MultiCastInterface.getInterface() : MultiCastInterface.getInterface(ifName);
            multicastSocket.joinGroup(sa, ni);

            while (!isStopped) {
                int MAXPACKETSIZE = 2048;
                // A fresh buffer per packet means a handler that keeps the packet's bytes does not
                // see them overwritten by the next receive; datagrams longer than 2048 bytes are
                // truncated to fit.
                byte[] buf = new byte[MAXPACKETSIZE];
                DatagramPacket packet;

                // blocking call
                packet = new DatagramPacket(buf, buf.length);
                multicastSocket.receive(packet);
                // With no handler, packets are still read and then dropped.
                if (handler != null) {
                    handler.handle(packet);
                }
            }
        } catch (IOException ioe) {
            // When stop closed the socket this exception is expected, so only failures while
            // running are printed.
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
        // The flag is set before the close so run already sees isStopped when the close interrupts
        // receive. If run has not yet created the socket, the flag alone ends the loop before its
        // first receive.
        isStopped = true;
        if (multicastSocket != null) {
            multicastSocket.close();
        }
    }

    public static void main(final String [] args) throws Exception {

        PacketListener handler = new PacketListener() {
            Map<String,Date> lastMessageMap = new TreeMap<String, Date>();
            long lastNotify = -1;

            @Override
            public void handle(DatagramPacket packet) {
                long now = System.currentTimeMillis();
                // The first payload byte, as two digits, is used as the message id; byte 7 gives
                // "07". The TreeMap keeps ids sorted and holds each id's latest arrival time.
                String id = String.format("%02d", packet.getData()[0]);
                lastMessageMap.put(id, new Date(now));

                // Prints the table at most once per second; lastNotify starts at -1, so the first
                // packet always prints.
                if (now > lastNotify + 1000) {
                    System.out.println("###");
                    for (Map.Entry<String, Date> entry : lastMessageMap.entrySet()) {
                        System.out.println(String.format("%s - %s", entry.getKey(), entry.getValue()));
                    }
                    lastNotify = now;
                }
            }
        };

        // Defaults to the loopback name. With exactly one argument, that argument is used.
        // Otherwise every IPv4 interface is checked and the last one in map order whose address
        // has the given prefix wins.
        String ifName = "lo";
        if (args != null && args.length == 1) {
            ifName = args[0];
        } else {
            Map<String,InetAddress> ifAddressMap = MultiCastInterface.getInterfaceAddress4Map();
            System.out.println("Available interfaces: " + ifAddressMap);
            for (Map.Entry<String, InetAddress> entry : ifAddressMap.entrySet()) {
                if (entry.getValue().getHostAddress().startsWith("172.16.56.")) {
                    ifName = entry.getKey();
                }
            }
        }
        System.out.println("Listening on interface: " + ifName);

        RTDBMessageReceiver r = new RTDBMessageReceiver(ifName, handler);
        (new Thread(r)).start();
        // Joining the current thread never returns, which keeps the program alive while the
        // receiver thread runs.
        Thread.currentThread().join();

    }

    private static boolean isEmpty(final String s) {
        return s == null || s.isEmpty();
    }

}
