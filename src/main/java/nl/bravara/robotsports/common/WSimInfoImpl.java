/*
 * Immutable value holder for a robot id, two ownership flags and a grant id. All four are set once
 * in the constructor and read back through the WSimInfo getters.
 */
package nl.bravara.robotsports.common;

public class WSimInfoImpl implements WSimInfo {

    private final int robotId;
    private final boolean isOwner;
    private final boolean isRequestOwnership;
    private final int grantId;

    /**
     * The argument named request fills isRequestOwnership; the other three arguments map directly
     * onto their fields.
     */
    public WSimInfoImpl(int id, boolean isOwner, boolean request, int grantId) {
        this.robotId = id;
        this.isOwner = isOwner;
        this.isRequestOwnership = request;
        this.grantId = grantId;
    }

    @Override
    public int getRobotId() {
        return robotId;
    }

    @Override
    public boolean isOwner() {
        return isOwner;
    }

    @Override
    public boolean isRequestOwnership() {
        return isRequestOwnership;
    }

    @Override
    public int getGrantId() {
        return grantId;
    }

    @Override
    public String toString() {
        // Prints one key per field, for example Id=3;Owner=true;OwnerRequest=false;GrantId=0.
        return String.format("Id=%d;Owner=%b;OwnerRequest=%b;GrantId=%d", robotId, isOwner, isRequestOwnership, grantId);
    }
}
