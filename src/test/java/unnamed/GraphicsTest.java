/*
 * Checks Graphics2 by drawing into the live renderer's pixel buffer and reading pixels back.
 * keepScreen copies the buffer before each test, and putBack restores it and resets the clip to
 * the whole view afterwards. All drawing runs under the render lock, so app frames cannot
 * interleave. clearCorner whites out a 100 by 80 corner, and inked tells whether any pixel in an
 * inclusive rectangle differs from white.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Graphics2 drawing into the live GameScreen's pixel buffer (saved and put back). */
public class GraphicsTest {

	private static final int WHITE = 0xFFFFFF, INK = 0x204080;
	private AppHarness h;
	private Graphics2 g;
	/**
	 * A copy of the screen's pixels taken before the test, or null if setup failed before the
	 * copy.
	 */
	private int[] kept;

	@Before
	public void keepScreen() throws Exception {
		h = AppHarness.get();
		h.toMap();
		g = h.canvas.getRenderer();
		kept = g.pixels.clone();
	}

	/** Called under the render lock, so the app draws nothing in between. */
	private void clearCorner() {
		// Bounds are inclusive, so 99 and 79 match the 100 by 80 fill.
		g.setBounds(0, 0, 99, 79);
		g.textColor = WHITE;
		g.fillRect(0, 0, 100, 80);
	}

	@After
	public void putBack() {
		// Nothing to restore when keepScreen failed before cloning.
		if (kept == null) {
			return;
		}
		synchronized (h.app.renderLock) {
			System.arraycopy(kept, 0, g.pixels, 0, kept.length);
			// Tests narrow the clip, so it is widened again to the full view.
			g.setBounds(0, 0, h.canvas.getViewWidth() - 1, h.canvas.getViewHeight() - 1);
		}
	}

	@Test
	public void textInksOnlyTheGlyphsShapes() {
		synchronized (h.app.renderLock) {
			clearCorner();
			g.textColor = INK;
			g.drawText("l".toCharArray(), 10, 40);
			g.drawText("-".toCharArray(), 40, 40);
			// top lies alphaLimit above the baseline at 40, and mid halfway between them.
			int top = 40 - g.alphaLimit, mid = 40 - g.alphaLimit / 2;
			// the stem of l reaches cap height and the baseline; the dash only its middle
			int l = 10 + g.measureText("l".toCharArray(), 0, 0), dash = 40 + g.measureText("-".toCharArray(), 0, 0);
			assertTrue(inked(10, top, l, top + 1) && inked(10, 39, l, 39));
			assertTrue(inked(40, mid - 1, dash, mid + 1));
			assertTrue(!inked(40, top, dash, top + 1) && !inked(40, 39, dash, 39));
			// nothing outside the two glyph cells
			assertTrue(!inked(0, 0, 9, 79) && !inked(0, 0, 99, top - 4) && !inked(0, 44, 99, 79) && !inked(dash + 2, 0, 99, 79));
		}
	}

	@Test
	public void polygonFillsItsTriangleAndLineStopsAtTheClip() {
		synchronized (h.app.renderLock) {
			clearCorner();
			g.textColor = INK;
			// 65536 is 1.0 in 16.16 fixed point, so outline units map one to one onto pixels.
			g.scaleX = g.scaleY = 65536;
			// outline records: 2-bit op, 11-bit x, 11-bit y; op 0 line-to, op 2 the last point
			byte[] triangle = record(new int[][] { { 0, 20, 20 }, { 0, 60, 20 }, { 0, 20, 60 }, { 2, 20, 20 } });
			// The return value is the number of bytes consumed, here the whole three-record
			// outline.
			assertEquals(triangle.length, g.decodeAndRefresh(0, 0, triangle, 0));
			// Corners (20,20), (60,20) and (20,60) bound x+y at 80: (38,38) gives 76 and lies
			// inside, (45,45) gives 90 and lies outside, and (25,15) is above the top edge.
			assertEquals(INK, g.pixels[25 + g.stride * 25] & 0xFFFFFF);
			assertEquals(INK, g.pixels[38 + g.stride * 38] & 0xFFFFFF);
			assertEquals(WHITE, g.pixels[45 + g.stride * 45] & 0xFFFFFF);
			assertEquals(WHITE, g.pixels[25 + g.stride * 15] & 0xFFFFFF);

			g.fillColor = INK;
			g.setBounds(0, 0, 99, 69);
			g.setScale(3 << 16);
			// The line falls from y 75 to 65 and crosses y 70 near x 50, so only its part above
			// the clip's last row 69 may appear.
			g.drawLine(10L << 16, 75L << 16, 90L << 16, 65L << 16);
			assertTrue(inked(50, 66, 55, 69));
			assertTrue(!inked(0, 70, 99, 79));
		}
	}

	private static byte[] record(int[][] points) {
		byte[] data = new byte[points.length * 3];
		for (int i = 0; i < points.length; i++) {
			// Packs 24 bits and writes them high byte first: {0,20,20} gives 20<<11|20 = 0xA014,
			// the bytes 00 A0 14.
			int r = points[i][0] << 22 | (points[i][1] & 0x7FF) << 11 | points[i][2] & 0x7FF;
			data[i * 3] = (byte) (r >> 16);
			data[i * 3 + 1] = (byte) (r >> 8);
			data[i * 3 + 2] = (byte) r;
		}
		return data;
	}

	private boolean inked(int x0, int y0, int x1, int y1) {
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				// The alpha byte is masked off before comparing with white.
				if ((g.pixels[x + g.stride * y] & 0xFFFFFF) != WHITE) {
					return true;
				}
			}
		}
		return false;
	}
}
