/*
 * Holds one read of the entries under the simulation process prefix and answers flag queries from
 * it; a flag counts as set only when its value is exactly the string 1, so missing or other values
 * read as false. setOwner writes the ownership flag straight to the store rather than through an
 * instance.
 */
package nl.bravara.robotsports.so;

import java.util.Map;

public class SmSimulation {

  private static final String TRUE = "1";

  // global
  private static final String SIMULATION = "sm.simulation_process";

  private static final String SIMULATION_ACTIVE = SIMULATION + ".task.active";
  private static final String SIMULATION_HAS_BALL = SIMULATION + ".has_ball";

  private static final String SIMULATION_OWNS_BALL = SIMULATION + ".owns_ball";
  private static final String SIMULATION_REQUEST_BALL = SIMULATION + ".request_ball";

  private final Map<String, String> values;

  /**
   * The accessors query only the map obtained here and never read the store again.
   */
  public static SmSimulation readFrom(final SO so) {
    final Map<String, String> values = so.read(SIMULATION);
    return new SmSimulation(values);
  }

  public static void setOwner(final SO so, final boolean isOwner) {
    so.write(SIMULATION_OWNS_BALL, isOwner);
  }

  private SmSimulation(final Map<String, String> values) {
    this.values = values;
  }

  public boolean isValid() {
    // An empty map means nothing came back for the prefix, and in that case every flag query
    // returns false.
    return !this.values.isEmpty();
  }

  public boolean isActive() {
    return TRUE.equals(this.values.get(SIMULATION_ACTIVE));
  }

  public boolean ownsBall() {
    return TRUE.equals(this.values.get(SIMULATION_OWNS_BALL));
  }

  public boolean hasBall() {
    return TRUE.equals(this.values.get(SIMULATION_HAS_BALL));
  }

  public boolean requestBall() {
    return TRUE.equals(this.values.get(SIMULATION_REQUEST_BALL));
  }

}
