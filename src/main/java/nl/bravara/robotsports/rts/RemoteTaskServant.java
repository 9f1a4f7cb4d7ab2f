/*
 * Named unit of work that is executed with an integer instance argument.
 */
package nl.bravara.robotsports.rts;

public interface RemoteTaskServant {
    public String getName();
    public void execute(int instance);
}
