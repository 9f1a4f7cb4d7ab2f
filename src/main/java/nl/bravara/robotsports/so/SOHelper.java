/*
 * Converts between the flat key/value entries of a shared object store and world-model objects.
 * Each reader builds a key prefix for the wanted entity and passes it to getObject. getObject
 * reads the entries under that prefix as strings and parses position, rotation about z, velocity
 * and confidence from keys made of the prefix plus a fixed suffix. putObject writes those same
 * suffixes, so an object written under a prefix can be read back through it. The team planner path
 * is read as a length entry followed by that many indexed x/y pairs.
 */
package nl.bravara.robotsports.so;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.bravara.robotsports.common.WFactory;
import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.common.WObjectImpl;
import nl.bravara.robotsports.common.WOrientation;
import nl.bravara.robotsports.common.WPosition;
import nl.bravara.robotsports.common.WVelocity;

/**
 * Helper methods to read data from Shared Objects (SO).
 */
public class SOHelper {

  private static final String HW_SELF_OMNI = "hw.omni.robot_fc";

  private static final String WM_LOCAL_BALL = "wm.local.ball";
  private static final String WM_LOCAL_OBSTACLES = "wm.local.obstacles";
  private static final String WM_LOCAL_SELF = "wm.local.self";

  private static final String WM_BALL = "wm.ball";
  private static final String WM_SELF = "wm.self";
  private static final String WM_US = "wm.us";

  private static final String POS_X = ".pos.x";
  private static final String POS_Y = ".pos.y";
  private static final String POS_Z = ".pos.z";
  private static final String ROT_Z = ".pos.r";

  private static final String VEL_X = ".vel.x";
  private static final String VEL_Y = ".vel.y";
  private static final String VEL_Z = ".vel.z";

  private static final String CONFIDENCE = ".confidence";

  /**
   * The first %d is the path number, and the derived templates add a second %d for the point
   * index; for example, path 1, point 0 gives tm.skills.teamplanner.result_path1.path0.x.
   */
  private final static String PLANNER_PATH = "tm.skills.teamplanner.result_path%d";
  private final static String PLANNER_PATH_LENGTH = PLANNER_PATH + ".path_length";
  private final static String PLANNER_PATH_X = PLANNER_PATH + ".path%d.x";
  private final static String PLANNER_PATH_Y = PLANNER_PATH + ".path%d.y";

  public static WObject getBallLocal(final SO so) {
    return getObject(so, WM_LOCAL_BALL);
  }

  public static WObject[] getObstaclesLocal(final SO so) {
    // The number of slots comes from the constant, so every slot is read each call whatever the
    // number of obstacles actually seen.
    final WObject result[] = new WObject[SOConstants.NR_WM_SHARED_OBSTACLES];

    for (int i = 0; i < result.length; i++) {
      // The index is appended with no dot, so slot 2 reads prefix wm.local.obstacles2; if any slot
      // lacks its entries, getObject throws and no array is returned.
      result[i] = getObject(so, WM_LOCAL_OBSTACLES + i);
    }

    return result;
  }

  public static WObject getSelfLocal(final SO so) {
    return getObject(so, WM_LOCAL_SELF);
  }

  public static WPosition[] getTeamPlannerPath(final SO so, final int path) {
    final List<WPosition> result = new ArrayList<>();

    // Points are then read one key at a time in index order; a length of zero or less leaves the
    // loop unentered and yields an empty array.
    final int length = so.readInteger(String.format(PLANNER_PATH_LENGTH, path));

    for (int i = 0; i < length; i++) {
      final double x = so.readDouble(String.format(PLANNER_PATH_X, path, i));
      final double y = so.readDouble(String.format(PLANNER_PATH_Y, path, i));

      // Only x and y are stored per point, so z is fixed at 0.
      result.add(WFactory.createPosition(x, y, 0));
    }

    return result.toArray(new WPosition[result.size()]);
  }

  public static WObject getBall(final SO so) {
    return getObject(so, WM_BALL);
  }

  public static WObject getSelf(final SO so) {
    return getObject(so, WM_SELF);
  }

  public static WObject getSelfOmni(final SO so) {
    return getObject(so, HW_SELF_OMNI);
  }

  public static WObject getUs(final SO so, final int i) {
    // The teammate index is appended directly, so i = 3 reads prefix wm.us3.
    return getObject(so, WM_US + i);
  }

  public static WObject getObject(final SO so, final String path) {
    // Keys in the returned map are full names, so each lookup repeats the prefix; an absent key
    // makes get return null and the parse throw.
    final Map<String, String> o = so.read(path);

    final WPosition p = WFactory.createPosition(
        Double.parseDouble(o.get(path + POS_X)),
        Double.parseDouble(o.get(path + POS_Y)),
        Double.parseDouble(o.get(path + POS_Z)));

    // Only the rotation about z is stored, so the x and y rotations are set to zero.
    final WOrientation r = WFactory.createOrientation(0, 0, Double.parseDouble(o.get(path + ROT_Z)));

    final WVelocity v = WFactory.createVelocity(
        Double.parseDouble(o.get(path + VEL_X)),
        Double.parseDouble(o.get(path + VEL_Y)),
        Double.parseDouble(o.get(path + VEL_Z)));

    final float confidence = Float.parseFloat(o.get(path + CONFIDENCE));

    return new WObjectImpl(0, p, v, r, confidence);
  }

  public static void putBall(final SO so, final WObject ball) {
    putObject(so, WM_BALL, ball);
  }

  public static void putObject(final SO so, final String path, final WObject object) {
    // A null object writes nothing and leaves existing entries as they were.
    if (object == null)
      return;

    final WPosition p = object.getPosition();
    so.write(path + POS_X, p.getX());
    so.write(path + POS_Y, p.getY());
    so.write(path + POS_Z, p.getZ());

    final WOrientation r = object.getOrientation();
    // Only rz is written, matching the single rotation value getObject reads back.
    so.write(path + ROT_Z, r.getRz());

    final WVelocity v = object.getVelocity();
    so.write(path + VEL_X, v.getVx());
    so.write(path + VEL_Y, v.getVy());
    so.write(path + VEL_Z, v.getVz());

    so.write(path + CONFIDENCE, object.getConfidence());
  }

  private SOHelper() {
  }
}
