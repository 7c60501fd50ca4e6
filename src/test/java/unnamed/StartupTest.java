package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 7: the MIDlet starts in MicroEmulator, shows Device Setup on a fresh home and gets to the map. */
public class StartupTest {

	@Test
	public void freshStartGoesThroughDeviceSetupToTheMap() throws Exception {
		AppHarness h = AppHarness.get();
		assertTrue("first screen " + h.firstScreen, h.firstScreen instanceof DeviceSetupScreen);
		MapScreen map = h.toMap();
		assertSame(h.app.getMapScreen(), map);
		// the mapped keys, and the connection test's device report reached the stand-in server
		assertEquals(AppHarness.LSOFT, MainController.leftSoftKey);
		assertEquals(AppHarness.FIRE, MainController.fireKey);
		assertEquals(AppHarness.RSOFT, MainController.rightSoftKey);
		assertEquals('1', MainController.backKey);
		assertTrue(h.serverLog(), h.serverLog().length() > 0);
	}
}
