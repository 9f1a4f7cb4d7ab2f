package nl.bravara.robotsports.so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nl.bravara.robotsports.TestStore;

public class SOTest {

  private Process rso;

  @Before
  public void startRso() throws Exception {
    File store = TestStore.copy();
    ProcessBuilder pb = new ProcessBuilder(new File("target/rso").getAbsolutePath());
    pb.environment().put("RBC_SO", store.getAbsolutePath());
    pb.redirectErrorStream(true);
    rso = pb.start();
    // Tries to connect 51 times, 100 ms apart, about five seconds. It returns on the first success
    // and rethrows the last failure.
    for (int i = 0; ; i++) {
      try {
        new Socket("127.0.0.1", 7247).close();
        return;
      } catch (IOException e) {
        if (i == 50) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  @After
  public void stopRso() {
    rso.destroy();
  }

  @Test
  public void rsoReadsWritesAndExecutes() {
    SO so = new SO("127.0.0.1", 0, SO.Method.RSO);

    assertEquals(1, so.readInteger("robot"));
    assertTrue(so.write("wm.self.pos.x", 2.5));
    assertEquals(2.5, so.readDouble("wm.self.pos.x"), 1e-9);
    // Reading a prefix returns a map from each key to its stored text, so the 2.5 written above
    // comes back as "2.50". exec returns the command's output, here "robot 1" and a newline.
    assertEquals("2.50", so.read("wm.self").get("wm.self.pos.x"));
    assertEquals("robot 1\n", so.exec("-r robot"));
  }
}
