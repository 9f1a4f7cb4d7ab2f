package nl.bravara.robotsports.so;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Shared Objects - Java access to Shared Objects, through JNI or a socket.
 */
public class SO {

  public enum Method {
    JNI, RSO
  }

  public static final String WM_EXTERNAL_CMD_TYPE = "wm.external_cmd.type";

  public static final String WM_CMD_KICKER_POWER = "hw.kicker.power";
  public static final String WM_CMD_KICKER_KICK = "hw.kicker.kick_trigger";
  public static final String HW_MOTION_TARGET_VEL_EC_X = "hw.motion.target_vel_ec.x";
  public static final String HW_MOTION_TARGET_VEL_EC_Y = "hw.motion.target_vel_ec.y";
  public static final String HW_MOTION_TARGET_VEL_EC_R = "hw.motion.target_vel_ec.r";

  private final String host;
  private final int port;
  private final int instance;

  private final Method method;

  // Maximum length of SO message
  private static final int MAXSIZE = 10000;
  private static final int SO_PORT = 7247;

  private final byte[] buffer = new byte[MAXSIZE];

  public SO(final String host) {
    this(host, 0);
  }

  public SO(final String host, final int instance) {
    this(host, instance, Method.JNI);
  }

  public SO(final String host, final int instance, final Method method) {
    this.host = host;
    this.port = SO_PORT;
    this.instance = instance;
    this.method = method;
  }

  /** read a SO client. */
  public Map<String, String> read(final String variable) {
    return convert(this.read0(variable));
  }

  /** read a double from a SO client. */
  public double readDouble(final String variable) {
    return Double.parseDouble(this.read0(variable).trim().split(" ")[1]);
  }

  /** read a boolean from a SO client. */
  public boolean readBoolean(final String variable) {
    return this.readInteger(variable) != 0;
  }

  /** read a integer from a SO client. */
  public int readInteger(final String variable) {
    return Integer.parseInt(this.read0(variable).trim().split(" ")[1]);
  }

  /** write a boolean to a SO client. */
  public boolean write(final String variable, final boolean value) {
    return this.write(variable, value ? 1 : 0);
  }

  /** write an integer to a SO client. */
  public boolean write(final String variable, final int value) {
    return this.write0(variable, value);
  }

  /** write a double to a SO client. */
  public boolean write(final String variable, final double value) {
    return this.write0(variable, value);
  }

  /** execute command on SO client. */
  public String exec(final String command) {
    final String iCommand = String.format("-i %d %s", this.instance, command);
    switch (this.method) {
    case JNI:
      return this.execJni(iCommand);
    case RSO:
      return this.execRso(iCommand);
    default:
      return null;
    }
  }

  private String read0(final String variable) {
    switch (this.method) {
    case JNI:
      return this.readJni(variable);
    case RSO:
      return this.readRso(variable);
    default:
      return null;
    }
  }

  /** read a SO client. */
  private String readJni(final String variable) {
    return new SOJNI().read(variable);
  }

  /** read a SO client. */
  private String readRso(final String variable) {
    final String iCommand = String.format("-i %d -r %s", this.instance, variable);
    return this.execRso(iCommand);
  }

  private boolean write0(final String variable, final int value) {
    switch (this.method) {
    case JNI:
      return this.writeJni(variable, value);
    case RSO:
      return this.writeRso(variable, value + "");
    default:
      return false;
    }
  }

  private boolean write0(final String variable, final double value) {
    switch (this.method) {
    case JNI:
      return this.writeJni(variable, value);
    case RSO:
      return this.writeRso(variable, String.format(Locale.US, "%.2f", value));
    default:
      return false;
    }
  }

  /** write integer to SO client. */
  private boolean writeJni(final String variable, final int value) {
    return new SOJNI().write(variable, value);
  }

  /** write a double to a SO client. */
  private boolean writeJni(final String variable, final double value) {
    return new SOJNI().write(variable, value);
  }

  /** write a formatted value to a SO client; succeeds when there is no output. */
  private boolean writeRso(final String variable, final String value) {
    return isEmpty(this.exec("-w " + variable + " " + value));
  }

  /** execute a command on a SO client. */
  private String execJni(final String command) {
    return new SOJNI().exec(command);
  }

  /** execute a command on a SO client. */
  private String execRso(final String command) {
    BufferedOutputStream os = null;
    BufferedInputStream is = null;
    try {
      final Socket clientSocket = new Socket(this.host, this.port);

      os = new BufferedOutputStream(clientSocket.getOutputStream());
      is = new BufferedInputStream(clientSocket.getInputStream());

      os.write(command.getBytes("UTF-8"));
      os.flush();

      final int i = is.read(this.buffer);

      return i < 0 ? "" : new String(this.buffer, 0, i);

    } catch (final Exception e) {
      final StringBuffer b = new StringBuffer();

      for (int i = 0; i < Math.min(e.getStackTrace().length, 12); i++) {
        b.append(e.getStackTrace()[i].toString()).append('\n');
      }

      return e.getMessage() + ":" + b.toString();
    } finally {
      try {
        if (os != null) {
          os.close();
        }
      } catch (final Exception e) {
      }

      try {
        if (is != null) {
          is.close();
        }
      } catch (final Exception e) {
      }
    }
  }

  /** convert SO formated String into Map with a key/value for every attribute. */
  private Map<String, String> convert(final String output) {
    final Map<String, String> result = new TreeMap<>();

    final StringTokenizer lines = new StringTokenizer(output, "\n");

    while (lines.hasMoreElements()) {
      final String line = lines.nextToken();

      final StringTokenizer st = new StringTokenizer(line);

      if (st.countTokens() == 2) {
        final String key = st.nextToken();
        final String value = st.nextToken();

        result.put(key, value);
      }
    }

    return result;
  }

  private static boolean isEmpty(final String s) {
    return (s == null) || s.isEmpty();
  }

  public static void main(final String[] args) {
    final SO so = new SO("localhost");

    System.out.println(so.write("hw.motion.target_vel_ec.x", Math.sqrt(2)));
    System.out.println(so.write("hw.motion.target_vel_ec.y", Math.sqrt(5)));
    System.out.println(so.read("hw.motion.target_vel_ec"));
  }

}
