package unnamed;

import com.belrera.util.GeoUtil;

public final class Graphics2 {
	private GameScreen pen;
	public int[] pixels;
	private int[] coords;
	public int[] lineBuffer;
	public int stride;
	// Clip rectangle - region that will be drawn on
	public int clipLeft;
	public int clipTop;
	public int clipRight;
	public int clipBottom;
	// Bounds rectangle - glyph strings wholly outside it are skipped
	public int boundsLeft;
	public int boundsMinY;
	public int boundsMaxX;
	public int boundsBottom;
	private int minXFixed;         // cached value for use during rasterization: left * 8
	private int maxXFixed;         // cached value for use during rasterization: right * 8, plus eight pixels in fixed point
	public long scaleX = 65536L;     // fixed point x scaling value
	public long scaleY = 65536L;     // fixed point y scaling value
	private static byte[] charIndex;        // Maps a character to its glyph index
	private static short[] advances;       // Advance widths by glyph index
	private static short[][] contourXs;
	private static short[][] contourYs;
	private static byte[][] glyphPointType;
	public int spacing;
	// Scalable font info
	public long fontSize;

	private int[] sortedIndex;     // Keep Y-points sorted - storing index position in edge arrays
	private int[] edgeX;           // Edge coordinates
	private int[] edgeY;
	private byte[] edgeFlags;             // 1 marks the first point of a contour
	private int pointCount;                         // Number of edge points (basis for indexing arrays)

	// Columns reset to after each row, and the columns touched in the current row
	private int clipBaseX;
	private int clipBaseY;
	private int cursorBaseX = clipBaseX;
	private int cursorBaseY = clipBaseY;

	private Point[] activeEdges;    // Edges crossing the current sub-scanline, sorted by x
	private Point[] edgePool;       // Reusable edge objects, used as a ring of 200
	private int poolIndex;
	private int[] edgeDistances;    // Fully covered inner span of each edge pair

	private int[] indexBuffer;     // Initial values for edgeDistances
	private int cursor;             // Sub-scanline counter within the current pixel row
	private byte[] coverage;       // Opacity values for sub-pixel edges
	private byte[] initialFlags;   // Cleared coverage row

	public int color;                               // Draw color
	private char[] glyphChars;

	public final int readGlyph(int x, int y, byte[] chunk, int cursor) {
		// The top two bits give the size class. Class 0 is never drawn. Classes 1, 2 and 3 need
		// scaleX of at least 65536, 45056 and 28672, which are 1.0, 0.6875 and 0.4375 in 16.16.
		int bin;
		// Skip strings whose size class is hidden at the current scale
		if ((bin = chunk[cursor++] & 0xFF) >> 6 == 0 ||
				bin >> 6 == 1 && scaleX < 65536L ||
				bin >> 6 == 2 && scaleX < 45056L ||
				bin >> 6 == 3 && scaleX < 28672L) {
			// Skipped records are walked with the same layout as the decoder below: two position
			// bytes, two rotation bytes, the count, then one to three bytes per character, chosen
			// by the lead byte's top three bits. The returned offset must land on the next record.
			cursor += 4;
			int count = chunk[cursor++] & 0xFF;
			for (int i = 0; i < count; i++) {
				switch ((chunk[cursor++] & 0xFF) >>> 5) {
					case 6:
						cursor++;
						break;
					case 7:
						cursor += 2;
				}
			}
			return cursor;
		}
		int packed = (bin << 16) | ((chunk[cursor++] & 0xFF) << 8) | (chunk[cursor++] & 0xFF);
		// The 24 bits hold the size class, then two signed 11-bit values for x and y, widened to
		// 16.16. For example, 0x7FF becomes -65536.
		int x11 = packed >> 11 & 0x7FF;
		int deltaX = (x11 & 0x400) != 0 ? (x11 | 0xFFFFF800) << 16 : x11 << 16;
		int x0 = packed & 0x7FF;
		int deltaY = (x0 & 0x400) != 0 ? (x0 | 0xFFFFF800) << 16 : x0 << 16;
		// Calculate position of origin point
		int originX = (int) ((scaleX * deltaX) >> 16) + x;
		int originY = (int) ((scaleY * deltaY) >> 16) + y;
		// Signed 16-bit value; 0 skips the trigonometry in rasterizeGlyph.
		int rotation = (short) ((chunk[cursor++] & 0xFF) << 8) | chunk[cursor++] & 0xFF;
		int count;
		// The buffer is replaced whenever count reaches its length, not only when it exceeds it.
		if ((count = chunk[cursor++] & 0xFF) >= glyphChars.length) {        // ensure char buffer is big enough
			glyphChars = null;
			glyphChars = new char[count];
		}
		for (int i = 0; i < count; i++) {
			switch ((chunk[cursor++] & 0xFF) >>> 5) {
				case 0:          // Single byte
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					glyphChars[i] = (char) (chunk[cursor - 1] & 0x7F);
					break;
				case 6:          // Two-byte sequence
					glyphChars[i] = (char) (((chunk[cursor - 1] & 0xFF & 0x1F) << 6) | (chunk[cursor++] & 0xFF & 0x3F));
					break;
				case 7:          // Three-byte sequence
					glyphChars[i] = (char) (((chunk[cursor - 1] & 0xFF & 0xF) << 12) | ((chunk[cursor++] & 0xFF & 0x3F) << 6) | (chunk[cursor++] & 0xFF & 0x3F));
			}
		}
		// Get width of string
		long totalAdvance = 0;
		for (int i = 0; i < count; i++) {
			totalAdvance += advances[charIndex[glyphChars[i]] & 0xFF];
		}
		// Shifting by 15 rather than 16 halves the width, so halfLength is half the scaled string
		// width. A square of that size around the origin holds the string's centre line at any
		// rotation.
		totalAdvance <<= 15;
		long halfLength = (fontSize * totalAdvance) >> 16;
		// Skip strings whose extent lies wholly outside the bounds rectangle
		if (originX - halfLength > boundsMaxX || originX + halfLength < boundsLeft || originY - halfLength > boundsBottom || originY + halfLength < boundsMinY) {
			return cursor;
		}
		rasterizeGlyph(originX, originY, rotation, glyphChars, count, totalAdvance);
		return cursor;
	}

	public final void rasterizeGlyph(int originX, int originY, int rotation, char[] glyphChars, int length, long totalAdvance) {
		long cosR;
		long sinR;
		if (rotation == 0) {
			cosR = fontSize << 3;
			sinR = 0;
		} else {
			cosR = (((long) GeoUtil.cos(rotation) * fontSize) >> 16) << 3;
			sinR = (((long) GeoUtil.sin(rotation) * fontSize) >> 16) << 3;
		}
		long negSinR = -sinR;
		minXFixed = boundsLeft << 3;
		maxXFixed = (boundsMaxX << 3) + 524288;
		int minY = boundsMinY << 3;
		int maxY = boundsBottom << 3;

		// Start of the string: half its width before the origin, shifted to the baseline
		long startX = -totalAdvance;
		// 46858240, -103743488 and 28442624 are 715, -1583 and 434 in 16.16 glyph units.
		long offsetX = (originX << 3) + (int) (((cosR * startX) >> 16) + ((-sinR * 46858240L) >> 16));
		long offsetY = (originY << 3) + (int) (((cosR * 46858240L) >> 16) + ((sinR * startX) >> 16));

		// Top and bottom corners of the left side of the current glyph box
		long penX = 0;
		long prevTopX = offsetX + ((negSinR * -103743488L) >> 16);
		long prevTopY = offsetY + ((cosR * -103743488L) >> 16);
		long prevBottomX = offsetX + ((negSinR * 28442624L) >> 16);
		long prevBottomY = offsetY + ((cosR * 28442624L) >> 16);
		// A glyph is culled only when all four corners of its box lie beyond the same side of the
		// bounds.
		for (int i = 0; i < length; i++) {
			int index = charIndex[glyphChars[i]] & 0xFF;            // Get glyph index
			long nextPenX = penX + (advances[index] << 16);
			// Top and bottom corners of the right side of the glyph box
			long topX = offsetX + ((cosR * nextPenX) >> 16) + ((negSinR * -103743488L) >> 16);
			long topY = offsetY + ((cosR * -103743488L) >> 16) + ((sinR * nextPenX) >> 16);
			long bottomX = offsetX + ((cosR * nextPenX) >> 16) + ((negSinR * 28442624L) >> 16);
			long bottomY = offsetY + ((cosR * 28442624L) >> 16) + ((sinR * nextPenX) >> 16);
			// Glyphs wholly outside the bounds are only advanced past
			if (prevTopX < minXFixed && prevBottomX < minXFixed && topX < minXFixed && bottomX < minXFixed
					|| prevTopX > maxXFixed && prevBottomX > maxXFixed && topX > maxXFixed && bottomX > maxXFixed
					|| prevTopY < minY && prevBottomY < minY && topY < minY && bottomY < minY
					|| prevTopY > maxY && prevBottomY > maxY && topY > maxY && bottomY > maxY) {
				prevBottomX = bottomX;
				prevBottomY = bottomY;
				prevTopX = topX;
				prevTopY = topY;
				penX += (long) (advances[index] << 16);
				continue;
			}
			clearEdges();
			short[] coordX = contourXs[index];              // Establish coordinate and point type
			short[] coordY = contourYs[index];
			byte[] pointType = glyphPointType[index];

			int pos = 0; 									// Scan through points and calculate transformations
			pointCount = 0;
			sortedIndex[0] = 0;
			while (pos < coordX.length) {
				// Types are 1, 2 or 3. A 3 takes the next entry as the curve's end point and
				// starts from the last emitted point, so it cannot come first.
				switch (pointType[pos]) {
					case 1:     // First point of a contour
					case 2:     // Point on the outline
						// Glyph (x + pen, y) is rotated, scaled and moved by the string offset.
						// Results are in pixels * 2^19, so an int holds only about ±4096 pixels.
						edgeX[pointCount] = (int) (offsetX + ((cosR * ((coordX[pos] << 16) + penX)) >> 16) + ((negSinR * (coordY[pos] << 16)) >> 16));
						edgeY[pointCount] = (int) (offsetY + ((cosR * (coordY[pos] << 16)) >> 16) + ((sinR * ((coordX[pos] << 16) + penX)) >> 16));
						if (pointType[pos] == 1) {
							edgeFlags[pointCount] = 1;
						}
						// Insert into the list sorted by y
						int s;
						// Equal y values go after those already present, so the sort is stable.
						for (s = 0; s < pointCount; s++) {
							if (edgeY[pointCount] < edgeY[sortedIndex[s]]) {
								break;
							}
						}
						if (s < pointCount) {
							System.arraycopy(sortedIndex, s, sortedIndex, s + 1, pointCount - s);
						}
						sortedIndex[s] = pointCount;
						pointCount++;
						pos++;
						break;
					case 3:     // Quadratic curve: control point, then end point
						int ctrlX = (int) (offsetX + ((cosR * ((coordX[pos] << 16) + penX)) >> 16) + ((negSinR * (coordY[pos] << 16)) >> 16));
						int ctrlY = (int) (offsetY + ((cosR * (coordY[pos] << 16)) >> 16) + ((sinR * ((coordX[pos] << 16) + penX)) >> 16));
						pos++;
						int endX = (int) (offsetX + ((cosR * ((coordX[pos] << 16) + penX)) >> 16) + ((negSinR * (coordY[pos] << 16)) >> 16));
						int endY = (int) (offsetY + ((cosR * (coordY[pos] << 16)) >> 16) + ((sinR * ((coordX[pos] << 16) + penX)) >> 16));
						pos++;
						subdivideCurve(edgeX[pointCount - 1], edgeY[pointCount - 1], ctrlX, ctrlY, endX, endY);
				}
			}
			if (pointCount > 0) {
				fillScanlines();
			}
			prevBottomX = bottomX;
			prevBottomY = bottomY;
			prevTopX = topX;
			prevTopY = topY;
			penX += (long) (advances[index] << 16);
		}
	}

	// Paints the rectangle white: its edges first, then its interior
	public final void markRectOutline(int x0, int y0, int w, int h) {
		// Top & bottom edges
		if (y0 >= clipTop && y0 <= clipBottom) {
			// Every pixel is clip-tested on its own. Sides and interior all stay within
			// x0+1..x0+w-2 or y0+1..y0+h-2, so the four corner pixels are never written.
			int baseRect = y0 * stride;
			for (int px = 1; px < w - 1; px += 1) {
				int tx = px + x0;
				if (tx >= clipLeft && tx <= clipRight) {
					pixels[baseRect + tx] = -1;
				}
			}
		}
		if (y0 + h - 1 >= clipTop && y0 + h - 1 <= clipBottom) {
			int baseRect = (y0 + h - 1) * stride;
			for (int px = 0; px < w - 2; px += 1) {
				int tx = px + (x0 + 1);
				if (tx >= clipLeft && tx <= clipRight) {
					pixels[baseRect + tx] = -1;
				}
			}
		}
		// Left & right edges
		if (x0 >= clipLeft && x0 <= clipRight) {
			for (int py = 0; py < h - 2; py++) {
				int ty = py + (y0 + 1);
				if (ty >= clipTop && ty <= clipBottom) {
					pixels[x0 + ty * stride] = -1;
				}
			}
		}
		if (x0 + w - 1 >= clipLeft && x0 + w - 1 <= clipRight) {
			for (int py = 0; py < h - 2; py++) {
				int ty = py + (y0 + 1);
				if (ty >= clipTop && ty <= clipBottom) {
					pixels[(x0 + w - 1) + ty * stride] = -1;
				}
			}
		}
		// Interior fill
		int[] buf = pixels;
		x0 += 1;
		y0 += 1;
		w -= 2;
		h -= 2;
		for (int py = 0; py < h; py++) {
			int ty = y0 + py;
			int screenOffset = stride * ty;
			if (ty < clipTop || ty > clipBottom) {
				continue;
			}
			for (int px = 0; px < w; px++) {
				int tx = x0 + px;
				if (tx >= clipLeft && tx <= clipRight) {
					buf[screenOffset + tx] = -1;
				}
			}
		}
	}

	// Picks a subdivision depth from the curve's size, then flattens the curve
	private void subdivideCurve(int pressure1, int fpressure, int deltaX, int deltaY, int cursorX, int cursorY) {
		// The first pair is the curve start, the second its control point and the third its end.
		// Every factor of 4 in the measured difference adds a step, and the depth passed on is
		// half the steps plus one. Example: a difference of 2^20 gives 11 steps and depth 6. A
		// zero difference gives depth 1, which emits only the end point.
		int lengthLimit2 = pressure1 + cursorX - deltaX << 2;
		if (lengthLimit2 < 0) {
			lengthLimit2 = -lengthLimit2;
		}
		int lengthLimit1 = fpressure + cursorY - deltaY << 2;
		if (lengthLimit1 < 0) {
			lengthLimit1 = -lengthLimit1;
		}
		if (lengthLimit2 < lengthLimit1) {
			lengthLimit2 = lengthLimit1;
		}
		int depth;
		for (depth = 1, lengthLimit2 >>= 4; lengthLimit2 > 0; lengthLimit2 >>= 2, depth++) {
		}
		flattenCurve(pressure1, fpressure, deltaX, deltaY, cursorX, cursorY, (depth >> 1) + 1);
	}

	// Flattens a quadratic curve into edge points, halving it until the pieces are small
	private void flattenCurve(int startX, int startY, int ctrlX, int ctrlY, int endX, int endY, int depth) {
		while (true) {
			int fromY = startY;
			int toY = endY;
			int dy = endY - startY;
			if (depth == 1) {
				edgeX[pointCount] = endX;
				edgeY[pointCount] = endY;
				int s;
				for (s = 0; s < pointCount; s++) {
					if (endY < edgeY[sortedIndex[s]]) {
						break;
					}
				}
				if (s < pointCount) {
					System.arraycopy(sortedIndex, s, sortedIndex, s + 1, pointCount - s);
				}
				sortedIndex[s] = pointCount;
				pointCount++;
				return;
			}
			boolean shortSpan = false;
			// 589824 is nine sub-scanlines and 524288 is one pixel. A piece this small emits only
			// its end point, and none if it is flat, since a flat piece crosses no sample.
			if ((dy < 0 ? -dy : dy) < 589824) {
				int dx;
				if ((dx = startX - endX) < 0) {
					dx = -dx;
				}
				if (dx <= 524288) {
					// Small enough: keep only the end point
					if (dy != 0) {
						edgeX[pointCount] = endX;
						edgeY[pointCount] = endY;
						int s;
						for (s = 0; s < pointCount; s++) {
							if (endY < edgeY[sortedIndex[s]]) {
								break;
							}
						}
						if (s < pointCount) {
							System.arraycopy(sortedIndex, s, sortedIndex, s + 1, pointCount - s);
						}
						sortedIndex[s] = pointCount;
						pointCount++;
					}
					return;
				}
				shortSpan = true;
			}
			int lastX = endX;
			// Midpoint subdivision at t = 1/2.
			int ctrlEndX = ctrlX + endX >> 1;
			int ctrlEndY = ctrlY + endY >> 1;
			int startCtrlX = startX + ctrlX >> 1;
			int startCtrlY = startY + ctrlY >> 1;
			int midX = ctrlEndX + startCtrlX >> 1;
			int midY = ctrlEndY + startCtrlY >> 1;
			// This piece is short in y but wider than a pixel in x. Each half is flattened only if
			// it has height; if neither has, the end point is emitted once.
			if (shortSpan) {
				int firstDy;
				if ((firstDy = midY - fromY) != 0) {
					flattenCurve(startX, startY, startCtrlX, startCtrlY, midX, midY, depth - 1);
				}
				int secondDy;
				if ((secondDy = toY - midY) != 0) {
					flattenCurve(midX, midY, ctrlEndX, ctrlEndY, lastX, toY, depth - 1);
				}
				if (firstDy == 0 && secondDy == 0) {
					edgeX[pointCount] = lastX;
					edgeY[pointCount] = toY;
					int s;
					for (s = 0; s < pointCount; s++) {
						if (toY < edgeY[sortedIndex[s]]) {
							break;
						}
					}
					if (s < pointCount) {
						System.arraycopy(sortedIndex, s, sortedIndex, s + 1, pointCount - s);
					}
					sortedIndex[s] = pointCount;
					pointCount++;
				}
				return;
			}
			// First half recursively, second half in the next pass of the loop
			flattenCurve(startX, startY, startCtrlX, startCtrlY, midX, midY, depth - 1);
			depth--;
			endY = toY;
			endX = lastX;
			ctrlY = ctrlEndY;
			ctrlX = ctrlEndX;
			startY = midY;
			startX = midX;
		}
	}

	private void fillScanlines() {
		// Rounding down to a whole pixel row keeps cursor, which starts at 0, equal to the
		// sub-scanline within the row. The blend at cursor 7 then matches dy >> 19.
		int bottom = (edgeY[sortedIndex[0]] - 32768 >> 3 & ~0xFFFF) << 3;        // first sub-scanline
		int top = edgeY[sortedIndex[pointCount - 1]] < 0 ? -edgeY[sortedIndex[pointCount - 1]] : edgeY[sortedIndex[pointCount - 1]];
		if (top > boundsBottom << 3) {
			top = (boundsBottom << 3) - 1;
		}
		// Example: a lowest point at 3.5 pixels (1835008) gives row 3, then (4*8 + 7) << 16, the
		// last sub-scanline of row 4. Because the loop ends at a cursor of 7, the final row is
		// always blended and coverage and cursor are left reset.
		top = ((top / 524288 + 1 << 3) + 7) << 16; // last sub-scanline, at the end of its pixel row
		int n = 0;
		int q = 0;
		System.arraycopy(indexBuffer, 0, edgeDistances, 0, indexBuffer.length);
		cursor = 0;
		for (int dy = bottom; dy <= top; dy += 65536) {

			// Add and remove active edges at every point reached by this sub-scanline
			while (n < pointCount && edgeY[sortedIndex[n]] <= dy + 32768) {
				int s = sortedIndex[n];
				int head;
				if (edgeFlags[s] == 1) {       // First point of a contour: the previous one is the contour's last point
					for (head = s + 1; head < pointCount && edgeFlags[head] != 1; head++) {
					}
					head--;
				} else {                        // Previous point
					head = s - 1;
				}
				// An edge is keyed by its first point in contour order, and the closing edge by
				// the contour's last point. Removal here matches the index stored when the edge
				// was added.
				if (edgeY[head] <= dy - 32768) {                            // Edge ends here
					if (q == 1) {
						q = 0;
					} else {
						for (int b = 0; b < q; b++) {
							if (head == activeEdges[b].index) {
								q--;
								System.arraycopy(activeEdges, b + 1, activeEdges, b, q - b);
								break;
							}
						}
					}
				} else if (edgeY[head] > dy + 32768) {
					// New active edge
					int tail;
					if (head == pointCount - 1 || edgeFlags[head + 1] == 1) {
						for (tail = head - 1; edgeFlags[tail] != 1; tail--)
							;
					} else {
						tail = head + 1;
					}

					// Calculate anchors for new active edge
					Point flake = edgePool[poolIndex++];
					if (poolIndex == 200) {
						poolIndex = 0;
					}
					if (edgeY[head] < edgeY[tail]) {
						// One y is at most dy + 32768 and the other is above it, so the divisor is
						// never zero. Step is the x change per sub-scanline. Example: 2 pixels
						// across 8 sub-scanlines gives 131072, a quarter pixel.
						long expr = ((long) (edgeX[tail] - edgeX[head]) << 32) / (edgeY[tail] - edgeY[head]);
						flake.step = (int) (expr >> 16);
						flake.x = (int) (((long) flake.step * (dy + 32768 - edgeY[head])) >> 16) + edgeX[head];
						flake.index = head;
						// Insert into list according to the edge's x position
						int j;
						for (j = 0; j < q; j++) {
							if (flake.x <= activeEdges[j].x) {
								break;
							}
						}
						if (j < q) {
							System.arraycopy(activeEdges, j, activeEdges, j + 1, q - j);
						}
						activeEdges[j] = flake;
						q++;
					} else {
						long expr = ((long) (edgeX[head] - edgeX[tail]) << 32) / (edgeY[head] - edgeY[tail]);
						flake.step = (int) (expr >> 16);
						flake.x = (int) (((long) flake.step * (dy + 32768 - edgeY[tail])) >> 16) + edgeX[tail];
						flake.index = head;
						// Insert into list according to the edge's x position
						int j;
						for (j = 0; j < q; j++) {
							if (flake.x <= activeEdges[j].x) {
								break;
							}
						}
						if (j < q) {
							System.arraycopy(activeEdges, j, activeEdges, j + 1, q - j);
						}
						activeEdges[j] = flake;
						q++;
					}
				}
				if (s == pointCount - 1 || edgeFlags[s + 1] == 1) {       // Next point in the contour
					for (head = s - 1; edgeFlags[head] != 1; head--)
						;
				} else {
					head = s + 1;
				}
				if (edgeY[head] <= dy - 32768) {
					if (q == 1) {
						q = 0;
					} else {
						for (int b = 0; b < q; b++) {
							if (s == activeEdges[b].index) {
								q--;
								System.arraycopy(activeEdges, b + 1, activeEdges, b, q - b);
								break;
							}
						}
					}
				} else if (edgeY[head] > dy + 32768) {
					int tail;
					if (s == pointCount - 1 || edgeFlags[s + 1] == 1) {
						for (tail = s - 1; edgeFlags[tail] != 1; tail--)
							;
					} else {
						tail = s + 1;
					}

					// Calculate anchors for new active edge
					Point flake = edgePool[poolIndex++];
					if (poolIndex == 200) {
						poolIndex = 0;
					}

					if (edgeY[s] < edgeY[tail]) {
						long expr = ((long) (edgeX[tail] - edgeX[s]) << 32) / (edgeY[tail] - edgeY[s]);
						flake.step = (int) (expr >> 16);
						flake.x = (int) (((long) flake.step * (dy + 32768 - edgeY[s])) >> 16) + edgeX[s];
						flake.index = s;
						int j;
						for (j = 0; j < q; j++) {
							if (flake.x <= activeEdges[j].x) {
								break;
							}
						}
						if (j < q) {
							System.arraycopy(activeEdges, j, activeEdges, j + 1, q - j);
						}
						activeEdges[j] = flake;
						q++;
					} else {
						long expr = ((long) (edgeX[s] - edgeX[tail]) << 32) / (edgeY[s] - edgeY[tail]);
						flake.step = (int) (expr >> 16);
						flake.x = (int) (((long) flake.step * (dy + 32768 - edgeY[tail])) >> 16) + edgeX[tail];
						flake.index = s;
						int j;
						for (j = 0; j < q; j++) {
							if (flake.x <= activeEdges[j].x) {
								break;
							}
						}
						if (j < q) {
							System.arraycopy(activeEdges, j, activeEdges, j + 1, q - j);
						}
						activeEdges[j] = flake;
						q++;
					}
				}
				n++;
			}

			// Determine whether current scan line should be drawn
			int adjustedRow;
			if ((adjustedRow = dy >> 19) < clipTop) {
				// Row lies above the clip region: only advance the active edges
				for (int b = 0; b < q; b += 2) {
					activeEdges[b].x += activeEdges[b].step;
					activeEdges[b + 1].x += activeEdges[b + 1].step;
				}
				// Rows above the clip still step and reset the cursor, keeping later rows aligned.
				if (cursor == 7) {
					System.arraycopy(initialFlags, 0, coverage, 0, stride);
					cursorBaseX = clipBaseX;
					cursorBaseY = clipBaseY;
					cursor = 0;
					// Reset edge distance to original edge calculation
					System.arraycopy(indexBuffer, 0, edgeDistances, 0, indexBuffer.length);
				} else {
					cursor++;
				}
			} else {
				accumulateCoverage(q);
				if (cursor == 7) {
					// Last sub-scanline of the row: blend the coverage into the pixels
					if (cursorBaseY > clipRight) {
						cursorBaseY = clipRight;
					}
					int base = adjustedRow * stride;
					int offset = cursorBaseY + base;
					// Each channel is shifted down 6 bits before weighting, so colour*a +
					// pixel*(64 - a) stays within the channel and never carries into the next.
					// Coverage 64 means all 8x8 samples are covered; a = 32 averages the two
					// colours.
					int cg = (color & 0xFF0000) >> 6;
					int cb = (color & 0xFF00) >> 6;
					int ca = color & 0xFF;
					int a;
					for (int i = cursorBaseX, j = cursorBaseX + base; j <= offset; i++, j++) {
						if (coverage[i] > 63) {
							pixels[j] = color;
						} else if (coverage[i] > 0) {
							a = coverage[i];
							int bMsk = 64 - a;
							pixels[j] = (cg * a + (((pixels[j] & 0xff0000) >> 6) * bMsk) & 0xff0000) |
									(cb * a + (((pixels[j] & 0xff00) >> 6) * bMsk) & 0xff00) |
									((ca * a >> 6) + ((pixels[j] & 0xff) * bMsk >> 6));
						}
					}
					System.arraycopy(initialFlags, 0, coverage, 0, stride);
					cursorBaseX = clipBaseX;
					cursorBaseY = clipBaseY;
					cursor = 0;
					// Reset edge distance to original edge calculation
					System.arraycopy(indexBuffer, 0, edgeDistances, 0, indexBuffer.length);
				} else {
					cursor++;
				}
			}
		}
	}

	private void accumulateCoverage(int q) {
		// Edges are paired in x order, (0, 1), (2, 3) and so on, and the span between each pair is
		// filled.
		for (int b = 0; b < q; b += 2) {
			int bt1 = activeEdges[b].x;
			int bt2 = activeEdges[b + 1].x;
			int hb0 = bt1 - 65536;          // Widen the span by an eighth of a pixel on each side
			int hb1 = bt2 + 65536;
			if (hb0 < minXFixed) { hb0 = minXFixed; }
			if (hb1 > maxXFixed) { hb1 = maxXFixed; }
			if (hb0 < hb1) {
				// Adding 32768 rounds to the nearest sub-column. Example: 2.25 and 5.5 pixels give
				// column 2, offset 2 and column 5, offset 4. Column 2 gains 6, column 5 gains 4,
				// and columns 3 and 4 gain 8 each.
				int bx0 = hb0 + 32768 >> 19;                // first pixel column
				int bxy = ((hb0 + 32768) >> 16) % 8;        // sub-pixel offset within it
				int bx1 = hb1 + 32768 >> 19;				// last pixel column
				int bxh = ((hb1 + 32768) >> 16) % 8;        // sub-pixel offset within it
				int cj0 = bx1 - bx0;
				int lk = bx0;
				// Partial coverage of the end columns
				if (cj0 < 1) {
					this.coverage[bx0] += (bxh - bxy);
				} else {
					this.coverage[bx0] += (8 - bxy);
					this.coverage[bx1] += bxh;
				}
				if (bx0 < cursorBaseX) {
					cursorBaseX = bx0;
				}
				if (bx1 > cursorBaseY) {
					cursorBaseY = bx1;
				}
				// Columns strictly between the end columns are fully covered
				lk++;
				bx1--;

				if (lk <= bx1) {
					// edgeDistances[b] and [b + 1] hold the inner span this pair kept on every
					// sub-scanline of the row so far. Only the first sub-scanline sets it
					// outright; later ones can only narrow it.
					if (cursor > 0) {
						int fill = (bx1 - lk);
						if (fill > 3) {
							// Narrow the span shared by all sub-scanlines of the row so far
							if (lk > edgeDistances[b]) {
								edgeDistances[b] = lk;
							}
							if (bx1 < edgeDistances[b + 1]) {
								edgeDistances[b + 1] = bx1;
							}
							// Columns outside the shared core, plus its two edge columns, go
							// through fillCoverage. Only the columns strictly inside go to
							// restoreRowA.
							if (edgeDistances[b + 1] - edgeDistances[b] > 2) {
								fillCoverage(lk, edgeDistances[b]);
								restoreRowA(edgeDistances[b] + 1, edgeDistances[b + 1] - 1);
								fillCoverage(edgeDistances[b + 1], bx1);
							} else {
								fillCoverage(lk, bx1);
							}
						} else {
							fillCoverage(lk, bx1);
							// Adjust span of fill zone
							if (lk > edgeDistances[b]) {
								edgeDistances[b] = lk;
							}
							if (bx1 < edgeDistances[b + 1]) {
								edgeDistances[b + 1] = bx1;
							}
						}
					} else {
						// First sub-scanline of the row
						restoreRowA(lk, bx1);
						edgeDistances[b] = lk;
						edgeDistances[b + 1] = bx1;
					}
				}
			}
			// Edges advance even when the span is clipped away, keeping x in step with dy.
			activeEdges[b].x += activeEdges[b].step;
			activeEdges[b + 1].x += activeEdges[b + 1].step;
		}
	}

	/**
	 * Adds one full sub-scanline, 8 sub-columns, to each column from dramaticInt to simpleAA
	 * inclusive.
	 */
	private void fillCoverage(int dramaticInt, int simpleAA) {
		for (int i = dramaticInt; i <= simpleAA; i++) {
			coverage[i] += 8;
		}
	}

}
