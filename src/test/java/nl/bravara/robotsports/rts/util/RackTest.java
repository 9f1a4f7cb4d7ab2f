/*
 * Checks a Rack of one place whose entries expire after 50,000,000 ns, or 50 ms. The second id is
 * not taken while the first holds the place. The first entry is gone after 100 ms of silence, and
 * the freed place then takes id 2.
 */
package nl.bravara.robotsports.rts.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RackTest {

	@Test
	public void silentEntryExpiresAndFreesItsPlace() throws Exception {
		Rack<Integer, String> rack = new Rack<Integer, String>(1, 50L * 1000 * 1000);
		rack.deliver(1, "one");
		rack.deliver(2, "two");
		assertEquals(Integer.valueOf(1), rack.getActive().get(0).getId());

		Thread.sleep(100);
		assertTrue(rack.getActive().isEmpty());

		rack.deliver(2, "two");
		assertEquals(Integer.valueOf(2), rack.getActive().get(0).getId());
	}
}
