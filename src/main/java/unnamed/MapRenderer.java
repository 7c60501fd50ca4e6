package unnamed;

import com.belrera.Config;

/**
 * LocationMapView's map painter. It draws the vector tiles (TileData segments) with Graphics2's
 * record readers, and the map's overlays: search results, places, favourites, the object under the
 * cursor and the route to the destination. Rectangles are inclusive corners (x0, y0, x1, y1).
 *
 * Tile records (TileLoader2 splits and hit-tests the same layout): op 1 selects a style (2 bytes),
 * ops 8 and 9 are lines or area outlines, 14 and 15 labels, 16 label text looked up by id, 17 to 20
 * points. The style table below gives each style id a kind (pixelBytes) and four ints (pixels):
 * colour, width or font size in 16.16, outline colour, unused.
 * Kinds: 0 not drawn, 20 solid line, 21 dotted line, 22 line, 30 and 32 area, 31 area with
 * outline, 52 label font, 60 point.
 */
public final class MapRenderer {
	/** First id, last id, kind, colour, width or font size, outline colour. */
	private static final int[] STYLES = {
		1, 1, 30, 0xB5D0D0, 0, 0,                  // water
		2, 2, 30, 0xC8DFB0, 0, 0,                  // parks and woods
		3, 3, 30, 0xDDDDDD, 0, 0,                  // built-up land
		4, 99, 31, 0xD9D0C9, 0, 0xBCA9A9,          // buildings and other tappable areas
		100, 149, 20, 0xFFFFFF, 0x30000, 0,        // minor roads
		150, 179, 20, 0xFCD6A4, 0x50000, 0,        // major roads
		180, 199, 20, 0xE892A2, 0x60000, 0,        // motorways
		200, 249, 22, 0x999999, 0x20000, 0,        // railways
		250, 303, 21, 0x9A6A9A, 0x10000, 0,        // paths and boundaries
		304, 339, 52, 0x333333, 0xB0000, 0,        // small labels
		340, 359, 52, 0x222222, 0xD0000, 0,        // labels
		360, 379, 52, 0x000000, 0xF0000, 0,        // large labels
		380, 435, 60, 0x734A08, 0, 0               // points of interest
	};

	private LocationMapView view;
	private TileCache cache;
	private GameScreen host;
	private MainController app;
	private Graphics2 graphics;
	/** A tile that arrived and is painted by the next drawFrame. */
	private TileData tile;

	/** Style table: four ints per style id. */
	public int[] pixels;
	/** Style kind per style id. */
	public byte[] pixelBytes;

	public MapRenderer(LocationMapView view, TileCache cache, GameScreen host, MainController app) {
		this.view = view;
		this.cache = cache;
		this.host = host;
		this.app = app;
		// Ids 0 to 435, four ints per id, so id 100 starts at index 400; the fourth int stays 0.
		pixels = new int[436 << 2];
		pixelBytes = new byte[436];
		// Each six-int row fills every id from first to last inclusive: the row 100, 149 styles 50
		// ids.
		for (int i = 0; i < STYLES.length; i += 6) {
			for (int id = STYLES[i]; id <= STYLES[i + 1]; id++) {
				pixelBytes[id] = (byte) STYLES[i + 2];
				pixels[id << 2] = STYLES[i + 3];
				pixels[(id << 2) + 1] = STYLES[i + 4];
				pixels[(id << 2) + 2] = STYLES[i + 5];
			}
		}
	}

	public final void reset() {
		// Must run before any drawing, since graphics is null until then.
		graphics = host.getRenderer();
	}

	public final void setTile(TileData tile) {
		this.tile = tile;
	}

	/** Paints the tile given to setTile where it is on screen, then sets the clip to the rectangle. */
	public final void drawFrame(int x0, int y0, int x1, int y1) {
		if (tile != null) {
			paintTiles(x0, y0, x1, y1, tile);
			// Cleared so the arrived tile is painted only once.
			tile = null;
		}
		// Set after painting, since paintTiles narrows the clip to each cell.
		graphics.setBounds(x0, y0, x1, y1);
	}

	/** Redraws the map in the rectangle; tiles not in the cache are requested by TileCache.getTile. */
	public final void drawMapRegion(int x0, int y0, int x1, int y1) {
		paintTiles(x0, y0, x1, y1, null);
		graphics.setBounds(x0, y0, x1, y1);
	}

	/**
	 * Walks the tile grid cells that meet the rectangle. With only == null every cell is redrawn;
	 * otherwise just the cell holding that tile.
	 */
	private void paintTiles(int x0, int y0, int x1, int y1, TileData only) {
		Graphics2 g = graphics;
		int m = view.scaleDenom;
		int level = view.zoomLevels[view.zoomIndex][1];
		int zoom = view.zoomIndex;
		int left = view.originX + x0;
		int top = view.originY + y0;
		// Floor division for negatives: Java rounds -1 / 256 to 0, so with m 256 the cell is
		// corrected to -1. The same holds for the three below.
		int startX = left / m;
		if (left < 0 && left % m != 0) startX--;
		int startY = top / m;
		if (top < 0 && top % m != 0) startY--;
		int right = view.originX + x1;
		int endX = right / m;
		if (right < 0 && right % m != 0) endX--;
		int bottom = view.originY + y1;
		int endY = bottom / m;
		if (bottom < 0 && bottom % m != 0) endY--;
		for (int row = startY; row <= endY; row++) {
			for (int column = startX; column <= endX; column++) {
				Object found;
				if (only == null) {
					found = cache.getTile(column, row, level);
				} else {
					// Key: level in bits 56 and up, column in bits 28 to 55, row in the low 28
					// bits; negative column and row are cut to 28 bits.
					found = cache.getByKey((long) column << 28 & 0xfffffff0000000L | row & 0xfffffff | (long) level << 56);
					// Only the cell holding this tile is repainted; the rest of the rectangle is
					// left as it is.
					if (found != only) continue;
				}
				int sx = column * m - view.originX;
				int sy = row * m - view.originY;
				int cx0 = sx > x0 ? sx : x0;
				int cy0 = sy > y0 ? sy : y0;
				// Cell bounds cut to the rectangle, corners inclusive.
				int cx1 = sx + m - 1 < x1 ? sx + m - 1 : x1;
				int cy1 = sy + m - 1 < y1 ? sy + m - 1 : y1;
				// Every cell in range is filled, whether or not its tile is loaded.
				g.fillRegionWithRow(cx0, cy0, cx1, cy1);
				if (found instanceof TileData) {
					TileData data = (TileData) found;
					// Only tiles at state 3 or above have their segments drawn.
					if (data.chunks != null && data.loadState >= 3) {
						g.setBounds(cx0, cy0, cx1, cy1);
						for (int i = 0; i < data.chunks.length; i++) {
							if (data.chunks[i] != null) {
								// The cell's corner becomes the record origin in 16.16.
								drawRecords(sx << 16, sy << 16, data.chunks[i], zoom);
							}
						}
						// Drawn tiles are the ones TileLoader2.findText hit-tests.
						data.loadState = 4;
					}
				}
			}
		}
	}

	/**
	 * Draws one record stream (a tile segment or a symbol) with its origin at (originX, originY) in
	 * 16.16, at the renderer's current scale. An unknown opcode ends the stream.
	 */
	private void drawRecords(int originX, int originY, byte[] data, int zoom) {
		Graphics2 g = graphics;
		int kind = 0;
		int j = 0;
		int n = data.length;
		while (j < n) {
			switch (data[j++] & 0xff) {
				case 1: {
					// Style id: two bytes, high byte first. An id past the table gives kind 0, so
					// the records after it are skipped undrawn.
					int m = (data[j++] & 0xff) << 8 | data[j++] & 0xff;
					if (m >= pixelBytes.length) {
						kind = 0;
						continue;
					}
					kind = pixelBytes[m];
					g.fillColor = pixels[m << 2];
					// Labels and points draw in the same colour.
					g.textColor = g.fillColor;
					if (kind == 52) {
						g.initTimer(pixels[(m << 2) + 1]);
					} else if (kind >= 20 && kind <= 22) {
						// the same widths TileLoader2.interpretTile hit-tests with
						if (zoom > 37 && zoom < 47) g.setScaleAndInset(pixels[(m << 2) + 1], false);
						else g.setScaleAdjusted(pixels[(m << 2) + 1], false, zoom);
					} else if (kind == 31) {
						// 65536 is 1.0 in 16.16: the outline is one pixel wide.
						g.setScale(65536);
					}
					if (kind == 31) {
						// the outline is stroked after the fill, in the outline colour
						g.fillColor = pixels[(m << 2) + 2];
					}
					continue;
				}
				case 8:
				case 9: {
					int start = j;
					if (kind == 30 || kind == 32) {
						j = g.decodeAndRefresh(originX, originY, data, j);
					} else if (kind == 31) {
						j = g.decodeAndRefresh(originX, originY, data, j);
						// The outline is read again from the same start as the fill; j already
						// stands past it.
						g.readCurve(originX, originY, data, start);
					} else if (kind >= 20 && kind <= 22) {
						j = kind == 21 ? g.readEdges(originX, originY, data, j) : g.readCurve(originX, originY, data, j);
					} else {
						// not drawn: skip the words up to the one with opcode 2
						while (((data[j] & 0xff) >> 6) != 2) j += 3;
						// Steps over the closing word itself.
						j += 3;
					}
					// Opcode 9 carries three more bytes after its coordinates.
					if ((data[start - 1] & 0xff) == 9) j += 3;
					continue;
				}
				case 14:
					j = g.readGlyph(originX, originY, data, j);
					continue;
				case 15:
					j = g.readGlyph(originX, originY, data, j);
					// 15 is 14 plus three trailing bytes.
					j += 3;
					continue;
				case 16:
					// Three bytes before the text are skipped.
					j += 3;
					j = skipText(data, j);
					continue;
				case 17:
					j = drawPoint(originX, originY, data, j, kind);
					j += 4;
					continue;
				case 18:
				case 19:
					j = drawPoint(originX, originY, data, j, kind);
					j = skipText(data, j);
					j += 4;
					continue;
				case 20:
					j = drawPoint(originX, originY, data, j, kind);
					continue;
				default:
					return;
			}
		}
	}

	private int drawPoint(int originX, int originY, byte[] data, int j, int kind) {
		// An undrawn point is skipped as its 4 bytes.
		return kind != 0 ? graphics.decodePoint(originX, originY, data, j) : j + 4;
	}

	private static int skipText(byte[] data, int j) {
		// A count, then that many chars: a lead byte whose top three bits are 110 has one more
		// byte, 111 two more, any other none.
		int count = data[j++] & 0xff;
		for (int c = 0; c < count; c++) {
			switch ((data[j++] & 0xff) >>> 5) {
				case 6:
					j++;
					break;
				case 7:
					j += 2;
					break;
			}
		}
		return j;
	}

	/** Search results and other overlay POIs, as their category's symbol. */
	public final void drawOverlayItems(int x0, int y0, int x1, int y1) {
		PoiItem[] items = cache.overlayItems;
		if (items == null) return;
		// zoomLevels[..][0] is the scale in 16.16 and [1] the shift, which paintTiles also uses as
		// the tile level.
		long scale = view.zoomLevels[view.zoomIndex][0];
		long shift = view.zoomLevels[view.zoomIndex][1];
		for (int i = 0; i < items.length; i++) {
			PoiItem item = items[i];
			if (item == null) continue;
			// lat is projected as x and lon as y.
			int sx = toScreen(item.lat, shift, scale, view.originX);
			int sy = toScreen(item.lon, shift, scale, view.originY);
			// Symbols are 24 pixels square and centred, so one is drawn while any part of it meets
			// the rectangle.
			if (sx + 12 >= x0 && sx - 12 <= x1 && sy + 12 >= y0 && sy - 12 <= y1) {
				// (sx - 12) << 16 is the symbol's top-left corner in 16.16.
				view.drawSymbolAt(sx - 12 << 16, sy - 12 << 16, (byte) Config.categoryCodes[item.category & 255]);
			}
		}
	}

	/** The places (ProjectData) of the signed-in user's map, as their category's symbol. */
	public final void drawProjects(int x0, int y0, int x1, int y1) {
		ProjectData[] projects = app.getSettingsStore().projects;
		if (projects == null) return;
		long scale = view.zoomLevels[view.zoomIndex][0];
		long shift = view.zoomLevels[view.zoomIndex][1];
		for (int i = 0; i < projects.length; i++) {
			ProjectData project = projects[i];
			if (project == null) continue;
			// version is projected as x and count as y.
			int sx = toScreen(project.version, shift, scale, view.originX);
			int sy = toScreen(project.count, shift, scale, view.originY);
			if (sx + 12 >= x0 && sx - 12 <= x1 && sy + 12 >= y0 && sy - 12 <= y1) {
				view.drawSymbolAt(sx - 12 << 16, sy - 12 << 16, (byte) Config.categoryIcons[project.mode]);
			}
		}
	}

	/** Frames the object under the cursor (PoiItem, ProjectData, SessionInfo or Favourite). */
	public final void drawPendingObject(Object o) {
		int x;
		int y;
		if (o instanceof PoiItem) {
			x = ((PoiItem) o).lat;
			y = ((PoiItem) o).lon;
		} else if (o instanceof ProjectData) {
			x = ((ProjectData) o).version;
			y = ((ProjectData) o).count;
		} else if (o instanceof SessionInfo) {
			x = ((SessionInfo) o).start;
			y = ((SessionInfo) o).end;
		} else if (o instanceof Favourite) {
			x = ((Favourite) o).x;
			y = ((Favourite) o).y;
		} else {
			return;
		}
		long scale = view.zoomLevels[view.zoomIndex][0];
		long shift = view.zoomLevels[view.zoomIndex][1];
		int sx = toScreen(x, shift, scale, view.originX);
		int sy = toScreen(y, shift, scale, view.originY);
		graphics.fillColor = 0xffffff;
		// A white square between two black ones gives a white frame with dark edges.
		graphics.drawClippedRect(sx - 14, sy - 14, 28, 28);
		graphics.fillColor = 0;
		graphics.drawClippedRect(sx - 15, sy - 15, 30, 30);
		graphics.drawClippedRect(sx - 13, sy - 13, 26, 26);
	}

	/** The favourites, as yellow dots. */
	public final void drawMarkers() {
		// places must not be null; null entries are skipped.
		Favourite[] places = cache.places;
		long scale = view.zoomLevels[view.zoomIndex][0];
		long shift = view.zoomLevels[view.zoomIndex][1];
		for (int i = 0; i < places.length; i++) {
			if (places[i] == null) continue;
			int sx = toScreen(places[i].x, shift, scale, view.originX);
			int sy = toScreen(places[i].y, shift, scale, view.originY);
			// Drawn up to 8 pixels outside the view, so dots at the edge are not cut off early.
			if (sx >= -8 && sx <= view.maxX + 8 && sy >= -8 && sy <= view.maxY + 8) {
				graphics.textColor = 0x333333;
				// +32768 is half a pixel, centring the dot on the pixel; a 6.0 dark dot under a
				// 4.0 yellow one leaves a dark ring.
				graphics.applyBlur((sx << 16) + 32768, (sy << 16) + 32768, 0x60000);
				graphics.textColor = 0xffcc00;
				graphics.applyBlur((sx << 16) + 32768, (sy << 16) + 32768, 0x40000);
			}
		}
	}

	/** A line from the crosshair to the destination, and a dot on the destination. */
	public final void drawRoute() {
		long scale = view.zoomLevels[view.zoomIndex][0];
		long shift = view.zoomLevels[view.zoomIndex][1];
		// The crosshair is at the view centre moved by the pan offset.
		int cx = (host.getViewWidth() >> 1) + view.panOffsetX;
		int cy = (host.getViewHeight() >> 1) + view.panOffsetY;
		long dx = toScreen(view.savedX, shift, scale, view.originX) - cx;
		long dy = toScreen(view.savedY, shift, scale, view.originY) - cy;
		// A far destination is brought nearer along the same direction, so 16.16 does not overflow.
		long far = Math.max(Math.abs(dx), Math.abs(dy));
		// 16000 << 16 is about 1.05 billion, still below the int limit. Example: dx 32000 and dy
		// 8000 become 16000 and 4000.
		if (far > 16000L) {
			dx = dx * 16000L / far;
			dy = dy * 16000L / far;
		}
		graphics.fillColor = 0xdd0000;
		graphics.setScale(0x30000);
		graphics.drawLine((long) cx << 16, (long) cy << 16, (cx + dx) << 16, (cy + dy) << 16);
		graphics.textColor = 0xdd0000;
		graphics.applyBlur((int) (cx + dx) << 16, (int) (cy + dy) << 16, 0x50000);
	}

	/** A friend (code 67) or the user's own place (66): its symbol and its name in a white box. */
	public final void drawNamedPlace(int x, int y, int code, long shift, long scale, char[] name) {
		int sx = toScreen(x, shift, scale, view.originX);
		int sy = toScreen(y, shift, scale, view.originY);
		view.drawSymbolAt(sx - 12 << 16, sy - 12 << 16, code);
		if (name != null && name.length > 0) {
			Graphics2 g = graphics;
			int height = g.alphaLimit;
			int lx = sx + 14;
			// The box starts 14 pixels right of the point, past the symbol's half width of 12, and
			// is centred on it vertically.
			int ly = sy - (height >> 1) - 2;
			// The box is 5 pixels wider and taller than the text; the text sits 2 pixels in.
			g.markRectOutline(lx, ly, g.measureText(name, 0, name.length - 1) + 5, height + 5);
			g.textColor = 0;
			g.drawText(name, lx + 2, ly + 2 + height);
		}
	}

	/** A checked-in place, as its level's symbol. */
	public final void drawPlaceIcon(int x, int y, int icon, long shift, long scale) {
		int sx = toScreen(x, shift, scale, view.originX);
		int sy = toScreen(y, shift, scale, view.originY);
		view.drawSymbolAt(sx - 12 << 16, sy - 12 << 16, icon);
	}

	/**
	 * Blits a w x w symbol (24 or 32) with its top-left corner at (x, y) in 16.16. The symbol is a
	 * record stream like a tile segment, drawn at scale 1.0 into the 32x32 buffer; where there is
	 * none (no resource), a plain dot is drawn.
	 */
	public final void drawSymbol(int x, int y, byte[] symbol, int w, int h) {
		Graphics2 g = graphics;
		// The clip is saved here and set back after popState, before the blit.
		int left = g.clipLeft;
		int top = g.clipTop;
		int right = g.clipRight;
		int bottom = g.clipBottom;
		g.pushState();
		int[] buffer = g.lineBuffer;
		// negative pixels are the transparent ones the keyed blits skip
		for (int i = 0; i < 1024; i++) buffer[i] = -1;
		if (symbol != null && symbol.length > 0) {
			drawRecords(0, 0, symbol, view.zoomIndex);
		} else {
			g.textColor = 0x333333;
			// w << 15 is w / 2 in 16.16, the symbol's centre. For w 24 the dots are 9.0 and 6.0.
			g.applyBlur(w << 15, h << 15, w - 6 << 15);
			g.textColor = 0xffffff;
			g.applyBlur(w << 15, h << 15, w - 12 << 15);
		}
		g.popState();
		g.setBounds(left, top, right, bottom);
		if (w == 32) {
			// Blits take whole pixels: the 16.16 position shifted down.
			g.drawTile32Keyed(x >> 16, y >> 16, left, top, right, bottom);
		} else {
			g.drawTileKeyed(x >> 16, y >> 16, left, top, right, bottom);
		}
	}

	/** A map coordinate on screen at the given shift and scale, relative to origin. */
	private static int toScreen(int v, long shift, long scale, int origin) {
		long w = v;
		// The coordinate is first shifted down to the zoom level.
		if (shift > 0) w >>= shift;
		// Scaled in 16.16 and rounded: v 1001 at shift 0 and scale 0x8000 (0.5) gives 501 before
		// the origin is subtracted.
		return (int) (((w << 16) * scale >> 16) + 32768L >> 16) - origin;
	}
}
