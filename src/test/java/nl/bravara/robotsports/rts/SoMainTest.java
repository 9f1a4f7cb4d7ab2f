package nl.bravara.robotsports.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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
        Process p = TestStore.java(SoMain.class.getName(), TestStore.copy(), env);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        assertEquals(0, p.waitFor());
        String log = out.toString("UTF-8");
        assertTrue(log, log.contains("jrtrcomm:init"));
        assertTrue(log, log.contains("jrtrcomm:exec"));
        assertTrue(log, log.contains("jrtrcomm:exit"));
    }
}
