/*
 * Serves named tasks over TCP. run accepts clients forever and gives each one its own handler
 * thread. A handler reads text requests of the form "instance:task", finds the servant registered
 * under that task name and calls execute with the instance number. After every read it writes
 * "done" followed by a zero byte. The servant map is shared by all handler threads; main registers
 * before calling run, which only returns if the server socket fails.
 */
package nl.bravara.robotsports.rts;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.bravara.robotsports.rts.jfp.JFollowPathServant;
import nl.bravara.robotsports.rts.jfp.PathLoggerServant;

public class RemoteTaskServer implements Runnable {

    private static final Logger LOG = Logger.getLogger(RemoteTaskServer.class.getName());

    private final int port;
    /**
     * Keyed by servant name; registering a second servant with the same name replaces the first.
     */
    private final Map<String,RemoteTaskServant> servants = new HashMap<String, RemoteTaskServant>();

    public RemoteTaskServer(int port) {
        this.port = port;
    }

    public void register(RemoteTaskServant servant) {
        System.out.println("Registering: " + servant.getName());
        servants.put(servant.getName(), servant);
    }

    /** Usage: RemoteTaskServer port [--log] */
    public static void main(String[] args) {
        RemoteTaskServer server = new RemoteTaskServer(Integer.parseInt(args[0]));
        // args[0] is the port; "--log" anywhere in the arguments selects the path logger instead
        // of the path follower, and only that one servant is registered.
        server.register(Arrays.asList(args).contains("--log")
                ? new PathLoggerServant() : new JFollowPathServant());
        server.run();
    }

    @Override
    public void run() {
        try {
            ServerSocket server = new ServerSocket(port);
            System.out.println("Server started");
            while (true) {
                Socket client = server.accept();
                RemoteTaskHandler handler = new RemoteTaskHandler(client);
                (new Thread(handler)).start();
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class RemoteTaskHandler implements Runnable {

        private final Socket client;

        public RemoteTaskHandler(Socket client) {
            this.client = client;
        }

        @Override
        public void run() {

            try {
                int handled = 0;
                while (true) {
                    BufferedInputStream bis = new BufferedInputStream(client.getInputStream());

                    byte[] buffer = new byte[100];
                    // A single read of up to 100 bytes is treated as one whole request.
                    int length = bis.read(buffer, 0, buffer.length);
                    if (length < 0) {
                        break; // the client closed its connection
                    }
                    if (length > 0) {
                        // The last byte received is dropped as a terminator; e.g. "3:follow" plus
                        // one byte gives instance 3 and task "follow". A non-numeric instance
                        // throws NumberFormatException, which reaches the outer catch and closes
                        // the connection.
                        String request = new String(buffer, 0, length-1, "UTF-8");
                        StringTokenizer st = new StringTokenizer(request, ":");
                        // Requests that do not split into exactly two tokens are ignored but still
                        // answered.
                        if (st.countTokens() == 2) {
                            int instance = Integer.parseInt(st.nextToken());
                            String task = st.nextToken();

                            if (servants.containsKey(task)) {
                                try {
                                    servants.get(task).execute(instance);
                                } catch (Exception e) {
                                    LOG.log(Level.WARNING, "RemoteTask servant failed: " + task, e);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    BufferedOutputStream bos = new BufferedOutputStream(client.getOutputStream());
                    // Sent after every read, including ignored, unknown and empty requests, so the
                    // client can wait for exactly one reply per request it sends.
                    bos.write(new byte [] { 'd', 'o', 'n', 'e', 0x0});
                    bos.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Close failures are ignored because the handler ends either way.
                    client.close();
                } catch (IOException e) {
                }
            }

        }
    }
}
