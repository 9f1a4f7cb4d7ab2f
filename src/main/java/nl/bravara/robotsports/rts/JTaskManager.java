/*
 * Keeps one registry of tasks keyed by name and forwards each lifecycle call to the task stored
 * under the given name. The single instance is built lazily on first use, and its constructor
 * calls a native method, so the library that provides it must already be loaded or an
 * UnsatisfiedLinkError is thrown. An unknown name never throws: a warning is logged, and init
 * returns -1.
 */
package nl.bravara.robotsports.rts;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JTaskManager {

    private static final Logger LOG = Logger.getLogger(JTaskManager.class.getName());

    /**
     * Keyed by getName(); registering a second task with the same name replaces the first.
     */
    private final Map<String,JTask> taskMap = new HashMap<String, JTask>();

    /**
     * Holder idiom: the JVM initializes INSTANCE, and so runs the native registration, only when
     * getInstance is first called.
     */
    private static class Holder {
        static final JTaskManager INSTANCE = new JTaskManager();
    }

    static JTaskManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Goes through getInstance, so the first registration also builds the manager and runs
     * register().
     */
    public static void registerTask(final JTask task) {
        getInstance().addTask(task);
    }

    private void addTask(final JTask task) {
        taskMap.put(task.getName(), task);
    }

    private JTaskManager() {
        LOG.info("Registering callback");
        register();
        LOG.info("Callback registered");
    }

    private native void register();

    /**
     * Passes the task's own init result through unchanged (for example, 1 from SampleTask); -1
     * means no task has that name.
     */
    public int init(String name) {
        if (taskMap.containsKey(name)) {
            return taskMap.get(name).init();
        }
        LOG.log(Level.WARNING, "init: No task registered with name: {0}", name);
        return -1;
    }

    public void exec(String name) {
        if (taskMap.containsKey(name)) {
            taskMap.get(name).exec();
        } else {
            LOG.log(Level.WARNING, "exec: No task registered with name: {0}", name);
        }
    }

    public void sim(String name) {
        if (taskMap.containsKey(name)) {
            taskMap.get(name).sim();
        } else {
            LOG.log(Level.WARNING, "sim: No task registered with name: {0}", name);
        }
    }

    public void draw(String name) {
        if (taskMap.containsKey(name)) {
            taskMap.get(name).draw();
        } else {
            LOG.log(Level.WARNING, "draw: No task registered with name: {0}", name);
        }
    }

    public void exit(String name) {
        if (taskMap.containsKey(name)) {
            taskMap.get(name).exit();
        } else {
            LOG.log(Level.WARNING, "exit: No task registered with name: {0}", name);
        }
    }

}
