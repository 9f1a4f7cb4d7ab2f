/*
 * Lifecycle callbacks of a named task, which JTaskManager dispatches by name.
 */
package nl.bravara.robotsports.rts;

public interface JTask {
    public String getName();
    public int init();
    public void exec();
    public void sim();
    public void draw();
    public void exit();
}
