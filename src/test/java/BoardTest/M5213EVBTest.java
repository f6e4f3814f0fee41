/*
 * Runs the M5213EVB test class in-process through JUnitCore and passes only where exactly seven of
 * its tests ran and none failed, so a test added to or dropped from that class also fails this
 * one.
 */
package BoardTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class M5213EVBTest {

/*-------------------------------------------------------------------*/
/*                           BoardTestPasses                          |*/
/* Runs the board test as its main does, without the System.exit.      |*/
/*---------------------------------------------------------------------*/
	@Test
	public void BoardTestPasses() {
		Result result = new JUnitCore().run(M5213EVB.class);

		assertEquals("Tests run " + result.getFailures(), 7, result.getRunCount());
		assertTrue("Failures " + result.getFailures(), result.wasSuccessful());
	}
}
