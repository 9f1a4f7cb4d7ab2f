/*
 * Base for tasks that need only some callbacks: each default does nothing, and init returns 0.
 */
package nl.bravara.robotsports.rts;

public abstract class JTaskAdapter implements JTask {
    @Override
    public int init() {
        return 0;
    }

    @Override
    public void exec() {

    }

    @Override
    public void sim() {

    }

    @Override
    public void draw() {

    }

    @Override
    public void exit() {

    }
}
