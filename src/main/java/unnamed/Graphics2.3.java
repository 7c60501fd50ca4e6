package unnamed;

// Scanline polygon filler that accumulates sub-pixel coverage per row before blending.
public final class Graphics2 {

	private GameScreen		gameScreen;
	public int[] 			pixels;
	private int[] 			row; 
	public int[] 			pixelRow; 
	private int[] 			EdgeList;  
	
	public int scansizeBuffer, Left, TopOfTheVoid, Right, BottomOfTheVoid;
	
	private byte[]			maskBuffer;
	private int				maskStride;
	private int				maskLastRow;
	private long			maskOffset;
	private int[]			sortedVertices;
	private int[]			vertexX;
	private int[]			vertexY;
	private byte[]			contourStarts;
	private int				vertexCount;
	private int				MAGICNUMBER = 8;
	private int				subSampleShift = 3;
	private int				pixelShift = 16 + subSampleShift;
	private int				rowHeight = MAGICNUMBER << 16;
	private int				maxCoverage = MAGICNUMBER * MAGICNUMBER;
	private int				blendShift = 6;
	private int				dirtyMinReset;
	private int				dirtyMaxReset;
	private int				dirtyMin = dirtyMinReset;
	private int				dirtyMax = dirtyMaxReset;
	private Point[]	activeEdges;
	private Point[]	edgePool;
	private int				edgePoolIndex;
	private int[]			spanBounds;
	private int[]			spanBoundsReset;
	private int				Associated;
	
	private byte[]			CoverageRow;
	private byte[]			ClearRow;
	private byte[]			filled10Row, filled12Row, filled16Row, filled20Row, filled28Row, filled36Row;
	private byte[]			filled44Row, filled52Row, filled60Row, filled68Row, filled8Row;
	public  int				color;

	// Replaces a span that holds one uniform coverage value with the matching preset row.
	private void setRow(int i, int j)
	{
		// Only CoverageRow[i] is checked, so the span i..j must hold that one value throughout. A
		// value without a case leaves the span unchanged, and j below i - 1 makes the copy length
		// negative.
		switch(CoverageRow[i])
		{
		default:
			break;
		case 0:
			System.arraycopy(filled12Row, i, CoverageRow, i, (j - i) + 1);
			break;
		case 8:
			System.arraycopy(filled20Row, i, CoverageRow, i, (j - i) + 1);
			break;
		case 16:
			System.arraycopy(filled28Row, i, CoverageRow, i, (j - i) + 1);
			break;
		case 24:
			System.arraycopy(filled36Row, i, CoverageRow, i, (j - i) + 1);
			break;
		case 32:
			System.arraycopy(filled44Row, i, CoverageRow, i, (j - i) + 1);
			break;
		case 40:
			System.arraycopy(filled52Row, i, CoverageRow, i, (j - i) + 1);
			break;
		case 48:
			System.arraycopy(filled60Row, i, CoverageRow, i, (j - i) + 1);
			break;
		case 56:
			System.arraycopy(filled68Row, i, CoverageRow, i, (j - i) + 1);
			break;
		}
	}
	
	// Adds one fully covered sub-row to a uniform span by copying from the matching preset row.
	private void clearRow(int i, int j)
	{
		// As in setRow, only the first value picks the preset, and unmatched values are left as
		// they are.
		switch(CoverageRow[i])
		{
		default:
			break;

		case 0:
			System.arraycopy(filled8Row, i, CoverageRow, i, (j - i) + 1);
			break;

		case 2:
			System.arraycopy(filled10Row, i, CoverageRow, i, (j - i) + 1);
			break;

		case 4:
			System.arraycopy(filled12Row, i, CoverageRow, i, (j - i) + 1);
			break;

		case 8:
			System.arraycopy(filled16Row, i, CoverageRow, i, (j - i) + 1);
			break;

		case 12:
			System.arraycopy(filled20Row, i, CoverageRow, i, (j - i) + 1);
			break;
		}
	}
	
	
	/**
	 * Walks the sorted vertices one sub-row (65536) at a time, keeping the edges that cross each
	 * sub-row's centre. After every eighth sub-row it copies that row's coverage into maskBuffer,
	 * not pixels.
	 */
	private void drawRegion() {
		int firstY;
		int startY;
		// Starts at the top of the pixel row that holds the first vertex (524288 is eight sub-rows
		// of 65536) and is clamped to 0. Vertices above 0 are still activated on the first pass,
		// with x taken at that sample.
		if ((startY = (firstY = vertexY[sortedVertices[0]]) - firstY % 524288) < 0) {
			startY = 0;
		}
		int lastY;
		// Pushes the end to the last sub-row of the pixel row holding the last vertex, so that row
		// is completed and flushed. For example, lastY 600000 gives endY 1048575, just under two
		// pixel rows.
		int endY = (lastY = vertexY[sortedVertices[vertexCount - 1]]) + (524288 - lastY % 524288 - 1);
		int nextVertex = 0;
		int activeCount = 0;
		System.arraycopy(spanBoundsReset, 0, spanBounds, 0, spanBoundsReset.length);
		Associated = 0;
		for (int y = startY; y <= endY; y += 65536) {
			// Vertices are taken in order once they reach this sub-row's centre at y + 32768, so
			// sortedVertices must be sorted by ascending y.
			vertices: for (; nextVertex < vertexCount && vertexY[sortedVertices[nextVertex]] <= y + 32768; nextVertex++) {
				int vertex = sortedVertices[nextVertex];
				int previous;
				// contourStarts marks each contour's first vertex with 1. Vertex 0 must be marked,
				// or the backward searches for a contour start run below index 0.
				if (contourStarts[vertex] == 1) {
					// the first vertex of a contour links back to the contour's last vertex
					for (previous = vertex + 1; previous < vertexCount && contourStarts[previous] != 1; previous++) {}
					previous--;
				} else {
					previous = vertex - 1;
				}
				// An edge is keyed by its lower-index vertex, or by the contour's last vertex for
				// the closing edge, so both of its ends look up the same key. An edge whose other
				// end lies above the previous sample is removed, and one whose other end lies
				// below this sample is added. An edge with both ends between two samples never
				// becomes active.
				if (vertexY[previous] <= y - 32768) {
					if (activeCount != 1) {
						int slot = 0;
						while (true) {
							if (slot >= activeCount) {
								break;
							}
							if (previous == activeEdges[slot].vertex) {
								System.arraycopy(activeEdges, slot + 1, activeEdges, slot, activeCount - slot - 1);
								activeCount--;
								break;
							}
							slot++;
						}
					} else {
						activeCount--;
					}
				} else if (vertexY[previous] > y + 32768) {
					int other;
					if (previous != vertexCount - 1 && contourStarts[previous + 1] != 1) {
						other = previous + 1;
					} else {
						for (other = previous - 1; contourStarts[other] != 1; other--) {}
					}
					Point edge = edgePool[edgePoolIndex++];
					// The pool index wraps at 200, so an edge object is handed out again 200 edges
					// later. No more than 200 edges may be active at once.
					if (edgePoolIndex == 200) {
						edgePoolIndex = 0;
					}
					if (vertexY[previous] < vertexY[other]) {
						// dx is shifted up 32, divided by dy and shifted down 16, giving the x
						// step per sub-row in 16.16. An edge is only created when its far end lies
						// below the sample, so dy is always positive here.
						edge.slope = (int) (((long) (vertexX[other] - vertexX[previous]) << 32) / (vertexY[other] - vertexY[previous]) >> 16);
						edge.x = (int) ((long) edge.slope * (y + 32768 - vertexY[previous]) >> 16) + vertexX[previous];
						edge.vertex = previous;
					} else {
						edge.slope = (int) (((long) (vertexX[previous] - vertexX[other]) << 32) / (vertexY[previous] - vertexY[other]) >> 16);
						edge.x = (int) ((long) edge.slope * (y + 32768 - vertexY[other]) >> 16) + vertexX[other];
						edge.vertex = previous;
					}
					int slot;
					for (slot = 0; slot < activeCount; slot++) {
						// Keeps activeEdges sorted by x so that neighbouring entries pair up into
						// spans.
						if (edge.x <= activeEdges[slot].x) {
							System.arraycopy(activeEdges, slot, activeEdges, slot + 1, activeCount - slot);
							activeEdges[slot] = edge;
							activeCount++;
							break;
						}
					}
					if (slot == activeCount) {
						activeEdges[activeCount++] = edge;
					}
				}
				int next;
				if (vertex != vertexCount - 1 && contourStarts[vertex + 1] != 1) {
					next = vertex + 1;
				} else {
					for (next = vertex - 1; contourStarts[next] != 1; next--) {}
				}
				if (vertexY[next] <= y - 32768) {
					if (activeCount != 1) {
						int slot = 0;
						while (true) {
							if (slot >= activeCount) {
								continue vertices;
							}
							if (vertex == activeEdges[slot].vertex) {
								System.arraycopy(activeEdges, slot + 1, activeEdges, slot, activeCount - slot - 1);
								activeCount--;
								continue vertices;
							}
							slot++;
						}
					}
					activeCount--;
				} else if (vertexY[next] > y + 32768) {
					int other;
					if (vertex != vertexCount - 1 && contourStarts[vertex + 1] != 1) {
						other = vertex + 1;
					} else {
						for (other = vertex - 1; contourStarts[other] != 1; other--) {}
					}
					Point edge = edgePool[edgePoolIndex++];
					if (edgePoolIndex == 200) {
						edgePoolIndex = 0;
					}
					if (vertexY[vertex] < vertexY[other]) {
						edge.slope = (int) (((long) (vertexX[other] - vertexX[vertex]) << 32) / (vertexY[other] - vertexY[vertex]) >> 16);
						edge.x = (int) ((long) edge.slope * (y + 32768 - vertexY[vertex]) >> 16) + vertexX[vertex];
						edge.vertex = vertex;
					} else {
						edge.slope = (int) (((long) (vertexX[vertex] - vertexX[other]) << 32) / (vertexY[vertex] - vertexY[other]) >> 16);
						edge.x = (int) ((long) edge.slope * (y + 32768 - vertexY[other]) >> 16) + vertexX[other];
						edge.vertex = vertex;
					}
					int slot;
					for (slot = 0; slot < activeCount; slot++) {
						if (edge.x <= activeEdges[slot].x) {
							System.arraycopy(activeEdges, slot, activeEdges, slot + 1, activeCount - slot);
							activeEdges[slot] = edge;
							activeCount++;
							break;
						}
					}
					if (slot == activeCount) {
						activeEdges[activeCount++] = edge;
					}
				}
			}
			coverSpans(activeCount);
			if (Associated == 7) {
				// every eighth sub-row the accumulated coverage is written to the mask buffer
				int maskRow = y >> 19;
				Graphics2 target = this;
				if (dirtyMin >= target.Left && target.dirtyMax <= target.Right && maskRow >= 0 && maskRow <= target.maskLastRow) {
					int base;
					// maskOffset drops 16 fraction bits and 3 sub-sample bits, the same >> 19 used
					// for y, to give a whole-pixel start in maskBuffer.
					int rowStart = (base = (int) (target.maskOffset >> 3 >> 16)) + maskRow * target.maskStride;
					int rowEnd = target.dirtyMax + rowStart;
					int source = target.dirtyMin;
					for (int offset = target.dirtyMin + rowStart; offset <= rowEnd; offset++) {
						// CoverageRow holds bytes, so sums above 127 wrap negative. Anything
						// outside 0..63 is written as full coverage, 64.
						if (target.CoverageRow[source] <= 63 && target.CoverageRow[source] >= 0) {
							target.maskBuffer[offset] = target.CoverageRow[source];
						} else {
							target.maskBuffer[offset] = 64;
						}
						source++;
					}
					System.arraycopy(target.ClearRow, 0, target.CoverageRow, 0, target.scansizeBuffer);
					target.dirtyMin = target.dirtyMinReset;
					target.dirtyMax = target.dirtyMaxReset;
				}
				Associated = 0;
				System.arraycopy(spanBoundsReset, 0, spanBounds, 0, spanBoundsReset.length);
			} else {
				Associated++;
			}
		}
	}
	
	/**
	 * Same edge walk as drawRegion, but spans are accumulated here, and each finished pixel row is
	 * blended into pixels with color.
	 */
	private void drawByScanLine() {      
		int firstY;
		int startY;
		if ((startY = (firstY = vertexY[sortedVertices[0]]) - firstY % rowHeight) < 0) {
			startY = 0;
		}
		int lastY;
		int endY = (lastY = vertexY[sortedVertices[vertexCount - 1]]) + (rowHeight - lastY % rowHeight - 1);
		int nextVertex = 0;
		int activeCount = 0;
		System.arraycopy(spanBoundsReset, 0, spanBounds, 0, spanBoundsReset.length);
		Associated = 0;
		try {
			for (int y = startY; y <= endY; y += 65536) {
				vertices: for (; nextVertex < vertexCount && vertexY[sortedVertices[nextVertex]] <= y + 32768; nextVertex++) {
					int vertex = sortedVertices[nextVertex];
					int previous;
					if (contourStarts[vertex] == 1) {
						// the first vertex of a contour links back to the contour's last vertex
						for (previous = vertex + 1; previous < vertexCount && contourStarts[previous] != 1; previous++) {}
						previous--;
					} else {
						previous = vertex - 1;
					}
					if (vertexY[previous] <= y - 32768) {
						if (activeCount != 1) {
							int slot = 0;
							while (true) {
								if (slot >= activeCount) {
									break;
								}
								if (previous == activeEdges[slot].vertex) {
									System.arraycopy(activeEdges, slot + 1, activeEdges, slot, activeCount - slot - 1);
									activeCount--;
									break;
								}
								slot++;
							}
						} else {
							activeCount--;
						}
					} else if (vertexY[previous] > y + 32768) {
						int other;
						if (previous != vertexCount - 1 && contourStarts[previous + 1] != 1) {
							other = previous + 1;
						} else {
							for (other = previous - 1; contourStarts[other] != 1; other--) {}
						}
						Point edge = edgePool[edgePoolIndex++];
						if (edgePoolIndex == 200) {
							edgePoolIndex = 0;
						}
						if (vertexY[previous] < vertexY[other]) {
							edge.slope = (int) (((long) (vertexX[other] - vertexX[previous]) << 32) / (vertexY[other] - vertexY[previous]) >> 16);
							// The extra 32768 is half a sub-column, so the later >> 16 rounds x to
							// the nearest sub-column.
							edge.x = (int) ((long) edge.slope * (y + 32768 - vertexY[previous]) >> 16) + vertexX[previous] + 32768;
							edge.vertex = previous;
						} else {
							edge.slope = (int) (((long) (vertexX[previous] - vertexX[other]) << 32) / (vertexY[previous] - vertexY[other]) >> 16);
							edge.x = (int) ((long) edge.slope * (y + 32768 - vertexY[other]) >> 16) + vertexX[other] + 32768;
							edge.vertex = previous;
						}
						int slot;
						for (slot = 0; slot < activeCount; slot++) {
							if (edge.x == activeEdges[slot].x) {
								// equal positions are ordered by where the edges will be on the next row
								if (edge.x + edge.slope < activeEdges[slot].x + activeEdges[slot].slope) {
									System.arraycopy(activeEdges, slot, activeEdges, slot + 1, activeCount - slot);
									activeEdges[slot] = edge;
									activeCount++;
									break;
								}
							} else if (edge.x < activeEdges[slot].x) {
								System.arraycopy(activeEdges, slot, activeEdges, slot + 1, activeCount - slot);
								activeEdges[slot] = edge;
								activeCount++;
								break;
							}
						}
						if (slot == activeCount) {
							activeEdges[activeCount++] = edge;
						}
					}
					int next;
					if (vertex != vertexCount - 1 && contourStarts[vertex + 1] != 1) {
						next = vertex + 1;
					} else {
						for (next = vertex - 1; contourStarts[next] != 1; next--) {}
					}
					if (vertexY[next] <= y - 32768) {
						if (activeCount != 1) {
							int slot = 0;
							while (true) {
								if (slot >= activeCount) {
									continue vertices;
								}
								if (vertex == activeEdges[slot].vertex) {
									System.arraycopy(activeEdges, slot + 1, activeEdges, slot, activeCount - slot - 1);
									activeCount--;
									continue vertices;
								}
								slot++;
							}
						}
						activeCount--;
					} else if (vertexY[next] > y + 32768) {
						int other;
						if (vertex != vertexCount - 1 && contourStarts[vertex + 1] != 1) {
							other = vertex + 1;
						} else {
							for (other = vertex - 1; contourStarts[other] != 1; other--) {}
						}
						Point edge = edgePool[edgePoolIndex++];
						if (edgePoolIndex == 200) {
							edgePoolIndex = 0;
						}
						if (vertexY[vertex] < vertexY[other]) {
							edge.slope = (int) (((long) (vertexX[other] - vertexX[vertex]) << 32) / (vertexY[other] - vertexY[vertex]) >> 16);
							edge.x = (int) ((long) edge.slope * (y + 32768 - vertexY[vertex]) >> 16) + vertexX[vertex] + 32768;
							edge.vertex = vertex;
						} else {
							edge.slope = (int) (((long) (vertexX[vertex] - vertexX[other]) << 32) / (vertexY[vertex] - vertexY[other]) >> 16);
							edge.x = (int) ((long) edge.slope * (y + 32768 - vertexY[other]) >> 16) + vertexX[other] + 32768;
							edge.vertex = vertex;
						}
						int slot;
						for (slot = 0; slot < activeCount; slot++) {
							if (edge.x == activeEdges[slot].x) {
								if (edge.x + edge.slope < activeEdges[slot].x + activeEdges[slot].slope) {
									System.arraycopy(activeEdges, slot, activeEdges, slot + 1, activeCount - slot);
									activeEdges[slot] = edge;
									activeCount++;
									break;
								}
							} else if (edge.x < activeEdges[slot].x) {
								System.arraycopy(activeEdges, slot, activeEdges, slot + 1, activeCount - slot);
								activeEdges[slot] = edge;
								activeCount++;
								break;
							}
						}
						if (slot == activeCount) {
							activeEdges[activeCount++] = edge;
						}
					}
				}
				// Edges are filled in x-sorted pairs. Each pair's index also keys its two
				// spanBounds slots across the eight sub-rows.
				for (int edgeIndex = 0; edgeIndex < activeCount; edgeIndex += 2) {
					int pairIndex = edgeIndex + 1;
					Point leftEdge = activeEdges[edgeIndex];
					Point rightEdge = activeEdges[pairIndex];
					int leftX = leftEdge.x;
					int rightX = rightEdge.x;
					if (leftX < rightX) {
						// x counts sub-columns in 16.16, so >> 19 gives the pixel and the low
						// three bits of x >> 16 give the sub-column inside it. For example, leftX
						// 10<<16 gives pixel 1 at fraction 2, and rightX 29<<16 gives pixel 3 at
						// fraction 5. Pixel 1 gains 6, pixel 3 gains 5, and pixel 2 gains a full
						// 8.
						int startPixel = leftX >> pixelShift;
						int startSub;
						int startFraction = (startSub = leftX >> 16) - (startSub >> subSampleShift << subSampleShift);
						int endPixel = rightX >> pixelShift;
						int endSub;
						int endFraction = (endSub = rightX >> 16) - (endSub >> subSampleShift << subSampleShift);
						if (startPixel == endPixel) {
							CoverageRow[startPixel] += endFraction - startFraction;
						} else {
							CoverageRow[startPixel] += MAGICNUMBER - startFraction;
							CoverageRow[endPixel] += endFraction;
						}
						if (startPixel < dirtyMin) {
							dirtyMin = startPixel;
						}
						if (endPixel > dirtyMax) {
							dirtyMax = endPixel;
						}
						startPixel++;
						if (startPixel <= --endPixel) {
							// spanBounds holds, per pair, the interior columns covered on every
							// sub-row so far in this pixel row. It is narrowed here and reset
							// after each flush.
							if (Associated > 0) {
								if (endPixel - startPixel > 3) {
									if (startPixel > spanBounds[edgeIndex]) {
										spanBounds[edgeIndex] = startPixel;
									}
									if (endPixel < spanBounds[pairIndex]) {
										spanBounds[pairIndex] = endPixel;
									}
									// A gap of more than two leaves clearRow a span of at least
									// two columns, so its copy length stays positive.
									if (spanBounds[pairIndex] - spanBounds[edgeIndex] > 2) {
										// the part shared with all earlier sub-rows is still uniform and filled in one copy
										int innerStart = spanBounds[edgeIndex];
										for (int pixel = startPixel; pixel <= innerStart; pixel++) {
											CoverageRow[pixel] += MAGICNUMBER;
										}
										clearRow(spanBounds[edgeIndex] + 1, spanBounds[pairIndex] - 1);
										for (int pixel = spanBounds[pairIndex]; pixel <= endPixel; pixel++) {
											CoverageRow[pixel] += MAGICNUMBER;
										}
									} else {
										for (int pixel = startPixel; pixel <= endPixel; pixel++) {
											CoverageRow[pixel] += MAGICNUMBER;
										}
									}
								} else {
									for (int pixel = startPixel; pixel <= endPixel; pixel++) {
										CoverageRow[pixel] += MAGICNUMBER;
									}
									if (startPixel > spanBounds[edgeIndex]) {
										spanBounds[edgeIndex] = startPixel;
									}
									if (endPixel < spanBounds[pairIndex]) {
										spanBounds[pairIndex] = endPixel;
									}
								}
							} else {
								// On the first sub-row the interior is uniform, so it is filled by
								// one preset copy, and that span becomes the starting bounds.
								clearRow(startPixel, endPixel);
								spanBounds[edgeIndex] = startPixel;
								spanBounds[pairIndex] = endPixel;
							}
						}
					}
					leftEdge.x += leftEdge.slope;
					rightEdge.x += rightEdge.slope;
				}
				// Eight sub-rows make one pixel row. After the eighth (Associated 7) the row at y
				// >> 19 is blended and the bounds start over.
				if (Associated == MAGICNUMBER - 1) {
					blendRow(y >> pixelShift);
					Associated = 0;
					System.arraycopy(spanBoundsReset, 0, spanBounds, 0, spanBoundsReset.length);
				} else {
					Associated++;
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	// Blends the accumulated coverage of one pixel row into the pixels with the current color.
	private void blendRow(int y) {
		if (dirtyMax > Right) {
			dirtyMax = Right;
		}
		int rowOffset = y * scansizeBuffer;
		int end = dirtyMax + rowOffset;
		// Red and green stay in place but are pre-shifted down 6, so coverage out of 64 plus the
		// background's share lands back in their own byte. For example, red 255 at coverage 32
		// over black gives 255*32 << 10 = 0x7F8000, masked to 0x7F0000.
		int red = (color & 0xff0000) >> blendShift;
		int green = (color & 0xff00) >> blendShift;
		int blue = color & 0xff;
		int source = dirtyMin;
		int full = maxCoverage - 1;
		for (int offset = dirtyMin + rowOffset; offset <= end; offset++) {
			// 64 or more is drawn solid. Bytes that wrapped negative fail both tests and leave the
			// pixel untouched.
			if (CoverageRow[source] > full) {
				pixels[offset] = color;
			} else if (CoverageRow[source] > 0) {
				byte coverage = CoverageRow[source];
				int remaining = maxCoverage - coverage;
				pixels[offset] = red * coverage + ((pixels[offset] & 0xff0000) >> blendShift) * remaining & 0xff0000
						| green * coverage + ((pixels[offset] & 0xff00) >> blendShift) * remaining & 0xff00
						| (blue * coverage >> blendShift) + ((pixels[offset] & 0xff) * remaining >> blendShift);
			}
			source++;
		}
		// Clearing the row and the dirty range here lets the next pixel row accumulate from zero.
		System.arraycopy(ClearRow, 0, CoverageRow, 0, scansizeBuffer);
		dirtyMin = dirtyMinReset;
		dirtyMax = dirtyMaxReset;
	}
}
