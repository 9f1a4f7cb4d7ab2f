/*
 * The two team colors.
 */
package nl.bravara.robotsports.common;

public enum WTeamColor {
    CYAN, MAGENTA
}
