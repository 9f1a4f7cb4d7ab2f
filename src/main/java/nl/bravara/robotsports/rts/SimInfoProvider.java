/*
 * A single-method source of WSimInfo values, fetched by calling take().
 */
package nl.bravara.robotsports.rts;

import nl.bravara.robotsports.common.WSimInfo;

public interface SimInfoProvider {
    public WSimInfo take();
}
