package nl.bravara.robotsports.so;

/**
 * Shared Objects - Constants.
 */
public final class SOConstants {

  // MAX number of objects in the SO
  public static final int NR_WM_SHARED_OBJ = 6;
  public static final int NR_WM_SHARED_OBSTACLES = 10;

  public static final int NR_WM_US_OBJ    = 4;        // number of robots on my team
  public static final int NR_WM_THEM_OBJ  = 5;        // number of other robots

  public static final int NR_WM_DUMMY_US_OBJ = 4;
  public static final int NR_WM_DUMMY_THEM_OBJ = 5;

  private SOConstants() {
  }

}
