/*
 * Entry point that loads the native library and registers one sample task whose callbacks only log
 * the task name and the phase.
 */
package nl.bravara.robotsports.rts;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SoMain {

    static {
        // Must run before JTaskManager is first used, because its constructor calls a native
        // method from this library.
        System.loadLibrary("rbc");
    }

    private static final Logger LOG = Logger.getLogger(SoMain.class.getName());

    public static void main(String[] args) {
        LOG.log(Level.INFO, "Current thread: {0}", Thread.currentThread().getName());
        // This first registration creates the JTaskManager singleton and runs its native register
        // call.
        JTaskManager.registerTask(new SampleTask());
    }

    public static class SampleTask implements JTask {

        @Override
        public String getName() {
            return "jrtrcomm";
        }

        @Override
        public int init() {
            LOG.log(Level.INFO, "{0}:init", getName());
            // JTaskManager.init returns this value as is, unlike an unknown name, which yields -1.
            return 1;
        }

        @Override
        public void exec() {
            LOG.log(Level.INFO, "{0}:exec", getName());
        }

        @Override
        public void sim() {
            LOG.log(Level.INFO, "{0}:sim", getName());
        }

        @Override
        public void draw() {
            LOG.log(Level.INFO, "{0}:draw", getName());
        }

        @Override
        public void exit() {
            LOG.log(Level.INFO, "{0}:exit", getName());
        }
    }
}
