/*
 * Looks up fixed field dimensions by integer key. The keys are the constants below, and each one
 * maps to a hard-coded value in getDouble.
 */
package nl.bravara.robotsports.gui;

class GlobalConfig {

    public static final int FIELD_WIDTH = 1;
    public static final int FIELD_LENGTH = 2;
    public static final int KEEPER_ZONE_WIDTH = 3;
    public static final int KEEPER_ZONE_LENGTH = 4;
    public static final int MID_CIRCLE_RADIUS = 5;

    double getDouble(int id) {

        switch (id) {
            case FIELD_WIDTH : return 12.0;
            case FIELD_LENGTH : return 18.0;
            case KEEPER_ZONE_WIDTH : return 5.0;
            case KEEPER_ZONE_LENGTH : return 3.0;
            case MID_CIRCLE_RADIUS : return 2.0;
        }

        // Any other key falls through to this line; for example, getDouble(6) returns 0.0.
        return 0;
    }
}
