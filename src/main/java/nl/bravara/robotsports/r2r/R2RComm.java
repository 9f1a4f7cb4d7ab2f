/*
 * Holds one robot's outgoing state report: its team, its ids, whether it has the ball, the ball,
 * obstacle and self objects, a planned path and optional simulation info. Both constructors fill
 * final fields, the shorter one passing a null simInfo. Getters hand the stored values back
 * without copying. The message id and version identify the type of report to code handling it as a
 * DataComm.
 */
package nl.bravara.robotsports.r2r;

import java.util.Arrays;

import nl.bravara.robotsports.common.WObject;
import nl.bravara.robotsports.common.WPosition;
import nl.bravara.robotsports.common.WSimInfo;
import nl.bravara.robotsports.common.WTeamColor;

public class R2RComm implements DataComm {

    private final int timestamp;
    private final WTeamColor teamColor;
    private final int teamId;
    private final int robotId;

    private final boolean hasBall;

    private final WObject ball;
    private final WObject[] obstacles;
    private final WObject self;
    private final WObject selfOmni;
    private final WPosition[] path;

    private final WSimInfo simInfo;

    /**
     * Leaves simInfo null, so getSimInfo returns null for messages built this way.
     */
    public R2RComm(int timestamp, WTeamColor teamColor, int teamId, int robotId, boolean hasBall, WObject ball, WObject[] obstacles, WObject self, WObject selfOmni, WPosition[] path) {
        this(timestamp, teamColor, teamId, robotId, hasBall, ball, obstacles, self, selfOmni, path, null);
    }

    public R2RComm(int timestamp, WTeamColor teamColor, int teamId, int robotId, boolean hasBall, WObject ball, WObject[] obstacles, WObject self, WObject selfOmni, WPosition[] path, WSimInfo simInfo) {
        this.timestamp = timestamp;

        this.teamColor = teamColor;
        this.teamId = teamId;
        this.robotId = robotId;

        this.hasBall = hasBall;

        this.ball = ball;
        // A null array is replaced by an empty one so getters and toString never see null here;
        // Arrays.asList in toString would throw on a null array.
        this.obstacles = obstacles == null ? new WObject[0] : obstacles;
        this.self = self;
        this.selfOmni = selfOmni;
        // The same null-to-empty rule as obstacles, so a report with no path prints "path=[]".
        this.path = path == null ? new WPosition[0] : path;

        this.simInfo = simInfo;
    }

    @Override
    public int getMessageId() {
        // The id comes from the shared Constants, so it identifies this kind of message wherever
        // that constant is used.
        return Constants.R2R_COMM_ID;
    }

    public int getMessageVersion() {
        // Fixed at 1 for every instance; it has no field and no constructor argument.
        return 1;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public WTeamColor getTeamColor() {
        return teamColor;
    }

    public int getTeamId() {
        return teamId;
    }

    public int getRobotId() {
        return robotId;
    }

    public boolean hasBall() {
        return hasBall;
    }

    public WObject getBall() {
        return ball;
    }

    public WObject[] getObstacles() {
        // Returns the stored array itself, not a copy, so changes made through it show up in this
        // message and in its toString.
        return obstacles;
    }

    public WObject getSelf() {
        return self;
    }

    public WObject getSelfOmni() {
        return selfOmni;
    }

    public WPosition[] getPath() {
        return path;
    }

    public WSimInfo getSimInfo() {
        return simInfo;
    }

    @Override
    public String toString() {
        // selfOmni and simInfo are left out of the text; null objects print as "null" and the
        // arrays print as lists, e.g. "obstacles=[]" when none were given.
        return String.format("[%d]:%s:id=%d/%d:hasball=%b;ball=%s:obstacles=%s:self=%s:path=%s", timestamp, teamColor, teamId, robotId, hasBall, ball, Arrays.asList(obstacles), self, Arrays.asList(path));
    }

}
