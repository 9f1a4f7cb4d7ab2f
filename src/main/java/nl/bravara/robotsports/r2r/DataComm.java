/*
 * Decoded message whose id tells handlers which concrete type to cast it to.
 */
package nl.bravara.robotsports.r2r;

public interface DataComm {

	int getMessageId();
}
