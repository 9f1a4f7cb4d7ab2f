/*
 * Runs SoMain in a JVM of its own with only the jrtrcomm task, for three cycles 20 ms apart.
 * TestStore.java redirects the program's output and errors to the store's name with .log added,
 * and the test reads that file. A zero exit code shows the run ended by itself, and the three
 * markers show the task's init, exec and exit were each called.
 */
package nl.bravara.robotsports.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import nl.bravara.robotsports.TestStore;

public class SoMainTest {

    @Test
    public void rtsCallsTheTaskInitExecAndExit() throws Exception {
        Map<String, String> env = new HashMap<String, String>();
        env.put("RBC_TASKS", "jrtrcomm");
        env.put("RBC_CYCLES", "3");
        env.put("RBC_PERIOD_MS", "20");
        File store = TestStore.copy();
        Process p = TestStore.java(SoMain.class.getName(), store, env);

        // waitFor blocks until the process exits, so the log is complete when it is read.
        assertEquals(0, p.waitFor());
        String log = new String(Files.readAllBytes(Paths.get(store.getPath() + ".log")), "UTF-8");
        assertTrue(log, log.contains("jrtrcomm:init"));
        assertTrue(log, log.contains("jrtrcomm:exec"));
        assertTrue(log, log.contains("jrtrcomm:exit"));
    }
}
