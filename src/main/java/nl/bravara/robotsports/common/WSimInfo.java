package nl.bravara.robotsports.common;

public interface WSimInfo {

    int getRobotId();

    boolean isOwner();

    // This is a request only, it may not be granted!
    boolean isRequestOwnership();

    int getGrantId();
}
