package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The list, the multi-tap editor and the soft-key stack under key presses. */
public class WidgetsTest {

	@Test
	public void listSkipsHeadersScrollsAndKeepsItsSelection() throws Exception {
		AppHarness h = AppHarness.get();
		GameScreen c = h.canvas;
		synchronized (h.app.renderLock) {
			// The widgets draw into the canvas's buffer. It is copied back afterwards so other
			// tests see the screen unchanged.
			int[] kept = c.getPixelBuffer().clone();
			ListWidget list = new ListWidget(h.app, c);
			list.setItems(new MenuItem[] { new SectionHeader("Friends".toCharArray()),
					new RadioRenderer("Anna".toCharArray(), c, false, true), new LabelPair("Ben".toCharArray(), "Dam".toCharArray()),
					new SectionHeader("Places".toCharArray()), new TruncatedText("Cafe".toCharArray()),
					new ThreeLineLabel("Museum".toCharArray(), "Square".toCharArray(), "1 km".toCharArray()),
					new RadioRenderer("Park".toCharArray(), c, false, false), new SectionHeader("End".toCharArray()) });
			list.setBounds(0, 20, c.getViewWidth(), 50);
			list.setSelectedIndex(1);
			StringBuilder seen = new StringBuilder();
			list.setListener(new MenuListener() {
				public void onSelectionChanged(int index) {
					seen.append(index);
				}

				public void onItemActivated(int index) {
				}
			});
			for (int i = 0; i < 6; i++) {
				list.keyPressed(AppHarness.DOWN);
			}
			// header 3 is stepped over, the last row (a header) stays selected
			assertEquals("24567", seen.toString());
			assertEquals(1, list.countCheckedItems());
			// Scrolled by more than the list's 50-pixel height.
			assertTrue((Integer) AppHarness.field(list, "pixelOffset") < -50);
			seen.setLength(0);
			for (int i = 0; i < 6; i++) {
				list.keyPressed(AppHarness.UP);
			}
			// back at the top the first row stays selected and the header above it shows
			assertEquals("654211", seen.toString());
			assertEquals(0, AppHarness.field(list, "pixelOffset"));
			System.arraycopy(kept, 0, c.getPixelBuffer(), 0, kept.length);
		}
	}

	@Test
	public void multitapTypesCyclesCommitsTogglesCaseAndDeletes() throws Exception {
		AppHarness h = AppHarness.get();
		synchronized (h.app.renderLock) {
			int[] kept = h.canvas.getPixelBuffer().clone();
			MultitapEditor editor = new MultitapEditor(h.canvas, h.app);
			editor.setBounds(0, 20, h.canvas.getViewWidth(), 30);
			// 44 = h; 666 = o; 0 = space; 7x5 cycles p q r s to 7; *x4 reaches the case toggle;
			// 22 = B; 9 = W, then backspace (8) commits it and deletes it
			type(editor, "44" + "666" + "0" + "77777" + "****" + "22" + "9");
			editor.handleKey(8);
			assertEquals("ho 7B", editor.getText());
			// a fifth * after the toggle starts the row again with a new character
			type(editor, "*****");
			assertEquals("ho 7B ", editor.getText());
			// first letter capitalised, then lower case; a full keyboard's character goes in as is
			MultitapEditor name = new MultitapEditor(h.canvas, h.app);
			name.setBounds(0, 20, h.canvas.getViewWidth(), 30);
			name.enableUpperCase();
			type(name, "5" + "3" + "x");
			assertEquals("Jdx", name.getText());
			System.arraycopy(kept, 0, h.canvas.getPixelBuffer(), 0, kept.length);
		}
	}

	@Test
	public void softKeysShowTheTopScreensLabelsAndComeBackOnPop() throws Exception {
		AppHarness h = AppHarness.get();
		h.toMap();
		ScriptStack keys = h.app.getScriptStack();
		// Summed over the three stacks, so a push or pop left behind on any of them shows as a
		// change.
		int depth = keys.valueTop + keys.frameTop + keys.jumpTop;
		int[] mapBar = bar(h);
		assertEquals(1, keys.peekValue());
		assertEquals(33, keys.peekJump());
		assertArrayEquals(new boolean[] { true, false, true }, labelled(h, mapBar));
		h.press(AppHarness.LSOFT);
		// the main menu: Info, Select, Back
		assertTrue(h.top() instanceof ServiceScreen);
		assertEquals(20, keys.peekValue());
		assertEquals(2, keys.peekFrame());
		assertEquals(3, keys.peekJump());
		assertArrayEquals(new boolean[] { true, true, true }, labelled(h, bar(h)));
		h.press(AppHarness.RSOFT);
		assertTrue(h.top() instanceof MapScreen);
		// Closing the menu must pop everything it pushed.
		assertEquals(depth, keys.valueTop + keys.frameTop + keys.jumpTop);
		assertArrayEquals(mapBar, bar(h));
		// a dialog put in place of the map (the only screen) and closed again
		synchronized (h.app.renderLock) {
			h.app.showConnectionDialog(false);
			h.app.popScreen();
		}
		assertEquals(depth, keys.valueTop + keys.frameTop + keys.jumpTop);
		// the context menu offers Info each time it opens; it and a form's Options menu leave no key behind
		for (int i = 0; i < 2; i++) {
			h.press(AppHarness.RSOFT);
			assertTrue(h.top() instanceof OptionListForm);
			assertEquals(20, keys.peekValue());
			h.press(AppHarness.RSOFT);
		}
		synchronized (h.app.renderLock) {
			h.app.handleCommand(25); // Find location
		}
		h.press(AppHarness.LSOFT, AppHarness.RSOFT); // Options, Back
		h.toMap();
		assertEquals(keys.frameTop, keys.valueTop); // the bottom entry and the map's, one of each
	}

	private static void type(MultitapEditor editor, String keys) {
		for (int i = 0; i < keys.length(); i++) {
			editor.handleKey(keys.charAt(i));
		}
	}

	/** The soft-key bar's pixels. */
	private static int[] bar(AppHarness h) {
		synchronized (h.app.renderLock) {
			MenuPanel p = h.app.getScriptStack().getRenderer();
			int w = h.canvas.getBufferWidth();
			// top and bottom are both rows of the bar, hence the + 1.
			int[] pixels = new int[(p.bottom - p.top + 1) * w];
			System.arraycopy(h.canvas.getPixelBuffer(), p.top * w, pixels, 0, pixels.length);
			return pixels;
		}
	}

	/** Whether the left, middle and right thirds of the bar hold white label text. */
	private static boolean[] labelled(AppHarness h, int[] bar) {
		int w = h.canvas.getBufferWidth();
		boolean[] text = new boolean[3];
		for (int i = 0; i < bar.length; i++) {
			// Only the green channel is tested, and above 0xB0 counts as label text. The column
			// picks the third: with w 240, column 100 gives 300 / 240 = 1, the middle.
			if ((bar[i] >> 8 & 0xFF) > 0xB0) {
				text[(i % w) * 3 / w] = true;
			}
		}
		return text;
	}
}
