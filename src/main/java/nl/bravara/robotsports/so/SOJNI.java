/*
 * Declares native methods that execute command strings and read or write single variables in the
 * shared store, backed by the rbc library loaded when the class initializes; if that library
 * cannot be found, initialization fails with UnsatisfiedLinkError.
 */
package nl.bravara.robotsports.so;

/**
 * Shared Objects - JNI Java Native Interface for Shared Objects
 */
public class SOJNI {

  static {
    System.loadLibrary("rbc");
  }

  public native String exec(String command);

  public native boolean write(String variable, int value);

  public native boolean write(String variable, double value);

  public native String read(String variable);

  public static void main(final String args[]) {
    final SOJNI so = new SOJNI();

    // test write
    System.out.println(so.exec("-i 0 -w wm.self.pos.x 2"));

    // test read
    long t = System.nanoTime() + 1000000000L;

    // Counts exec reads until one second (1,000,000,000 ns) past the start has elapsed, so the
    // printed count is reads per second.
    int i = 0;

    while (t > System.nanoTime()) {
      so.exec("-i 0 -r wm.self");
      i++;
    }

    System.out.println("#reads/sec: " + i);
  }
}
