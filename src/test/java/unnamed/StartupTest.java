package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator, shows Device Setup on a fresh home and gets to the map; its main loop takes keys in order. */
public class StartupTest {

	@Test
	public void freshStartGoesThroughDeviceSetupToTheMap() throws Exception {
		AppHarness h = AppHarness.get();
		assertTrue("first screen " + h.firstScreen, h.firstScreen instanceof DeviceSetupScreen);
		MapScreen map = h.toMap();
		assertSame(h.app.getMapScreen(), map);
		// the connection test's device report reached the stand-in server with the mapped keys
		assertTrue(h.serverLog(), h.serverLog().contains("keys fire/right/back/left -5/-7/49/-6"));
		assertEquals(AppHarness.LSOFT, MainController.leftSoftKey);
	}

	@Test
	public void keysPressedWhileTheLoopIsBusyArriveInOrder() throws Exception {
		AppHarness h = AppHarness.get();
		h.toMap();
		h.press(AppHarness.LSOFT);
		ListWidget menu = (ListWidget) AppHarness.field(h.top(), "menu");
		int start = menu.getSelectedIndex();
		// three keys queued while the main loop is held up; the screen gets them in order
		synchronized (h.app.renderLock) {
			h.send(AppHarness.DOWN);
			h.send(AppHarness.DOWN);
			h.send(AppHarness.UP);
		}
		h.settle();
		// In order they net one step down. Handled out of order at the top or bottom row, they
		// would give another index.
		assertEquals(start + 1, menu.getSelectedIndex());
		h.press(AppHarness.RSOFT);
	}
}
