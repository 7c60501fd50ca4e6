package unnamed;

/**
 * Software renderer over an int pixel array, row-major with stride ints per row, with colours as
 * RGB in the low 24 bits.
 */
public final class Graphics2 {
	private GameScreen screen;
	public int[] pixels;
	private int[] workBuffer;
	public int[] dataBuffer;
	private int[] tempBuffer;

	private static byte[] charIndex;
	private static short[] advances;
	public int stride;
	public int clipLeft;
	public int clipTop;
	public int clipRight;
	public int clipBottom;
	public int lineGap;
	public int fillColor;
	public int color;
	public int fontSize2;
	private int[] sortedEdges;
	private int[] xCoords;
	private int[] yCoords;
	private byte[] edgeTypes;
	private int pointCount;
	private int clipBaseX;
	private int clipBaseY;
	/**
	 * Field initializers run in order, so these start as 0, the value clipBaseX and clipBaseY hold
	 * at that point.
	 */
	private int cursorBaseX = clipBaseX;
	private int cursorBaseY = clipBaseY;
	/**
	 * One byte of accumulated coverage per pixel column of the current row.
	 */
	private byte[] coverage;
	private byte[] initialFlags;

	// Blends the 4-level coverage row into the pixels starting at offset, then clears the coverage row.
	private final void blendCoverage4(int offset) {
		// cursorBaseX and cursorBaseY are the lowest and highest coverage columns touched since
		// the last blend. The high end is clamped to clipRight, so columns past the clip are never
		// written.
		if (this.cursorBaseY > clipRight) {
			this.cursorBaseY = clipRight;
		}

		int end = this.cursorBaseY + offset;
		int colI = this.cursorBaseX;
		// Red and green are shifted right by 2 beforehand so the weighted sum (alpha + inv = 4)
		// stays inside its own byte. For red, (R*alpha + D*inv) << 14 is at most 1020 << 14 =
		// 0xFF0000, and the mask drops the fractional bits. Blue is shifted after multiplying
		// instead.
		int cr = (this.fillColor & 16711680) >> 2;
		int cg = (this.fillColor & '\uff00') >> 2;
		int cb = this.fillColor & 255;
		byte[] covPtr = this.coverage;
      int[] pixels = this.pixels;

      for (int async = this.cursorBaseX + offset; async <= end; ++async) {
         // Coverage of 4 or more counts as full and writes fillColor unblended; coverage of 0
         // leaves the pixel alone.
         if (covPtr[colI] > 3) {
            pixels[async] = this.fillColor;
         } else if (covPtr[colI] > 0) {
            byte alpha = covPtr[colI];
            int inv = 4 - alpha;
            pixels[async] = cr * alpha + ((pixels[async] & 16711680) >> 2) * inv & 16711680 | cg * alpha + ((pixels[async] & '\uff00') >> 2) * inv & '\uff00' | (cb * alpha >> 2) + ((pixels[async] & 255) * inv >> 2);
         }

			++colI;
		}

      // Resetting the row from initialFlags, and the range to clipBaseX..clipBaseY, makes the next
      // pixel row accumulate from that state. The copy covers stride bytes, so both arrays must be
      // at least that long.
      System.arraycopy(this.initialFlags, 0, covPtr, 0, this.stride);
      this.cursorBaseX = this.clipBaseX;
      this.cursorBaseY = this.clipBaseY;
   }

	// Fills the polygon held in sortedEdges, xCoords and yCoords (16.16 fixed point),
	// stepping four sub-rows per pixel row and blending after every fourth one.
	private void scanConvert() {
		// Polygon coordinates are 16.16 fixed point in quarter-pixel units on both axes. 262144
		// (4.0) is one pixel row of four sub-rows, and 65536 (1.0) is one sub-row. sortedEdges
		// lists vertex indices by ascending y, so its first and last entries give the top and the
		// bottom.
		int minRow = this.sortedEdges[0];
		minRow = this.yCoords[minRow];
		// Rounding the top down to a pixel-row boundary makes subRowPhase 0 fall on the first
		// sub-row of a pixel row. A negative top is clamped to row 0.
		minRow -= minRow % 262144;
		if (minRow < 0) {
			minRow = 0;
		}

		int maxScan = this.sortedEdges[this.pointCount - 1];
		maxScan = this.yCoords[maxScan];
		// Rounding the bottom up to the last sub-row of its pixel row lets the final group of four
		// be blended. Example: 0x50000 (sub-row 5) becomes 0x7FFFF, covering sub-rows 4 to 7 of
		// pixel row 1. A value already on a boundary gains a whole extra row.
		maxScan += 262144 - maxScan % 262144 - 1;
		int edgePtr = 0;
		int activeCount = 0;
		int edgeLeftPrimary = -1;
		int edgeLeftSecondary = -1;
		int subRowPhase = 0;
		int xLeftPrimary = 0;
		int dxLeftPrimary = 0;
		int xLeftSecondary = 0;
		int dxLeftSecondary = 0;
		int edgeLeftPending = -1;
		int xLeftPending = 0;
		int dxLeftPending = 0;

      for (int discreteY = minRow; discreteY <= maxScan; discreteY += 65536) {
         // Every vertex at or above this sub-row's centre is taken in. The char constant is
         // 0x8000, half a unit, matching the 32768 added below. Each vertex touches two edges, the
         // one arriving from its previous vertex and the one leaving toward its next, and both are
         // handled the same way.
         while (edgePtr < this.pointCount) {
            int edgeIndex = this.sortedEdges[edgePtr];
            if (this.yCoords[edgeIndex] > discreteY + '耀') {
               break;
            }

            ++edgePtr;
            int yFrom;
            // An edgeTypes value of 1 marks the first vertex of a contour. For a contour start,
            // the previous vertex wraps to the last vertex before the next start, or before
            // pointCount.
            if (this.edgeTypes[edgeIndex] == 1) {
               for (yFrom = edgeIndex + 1; yFrom < this.pointCount && this.edgeTypes[yFrom] != 1; ++yFrom) {
               }

               --yFrom;
            } else {
               yFrom = edgeIndex - 1;
            }

            // An edge is identified by the index of the vertex it starts from in contour order, so
            // the arriving edge is yFrom and the leaving edge is edgeIndex. If the far end is
            // already above the sample, the edge ends here and is removed. If the far end is
            // below, the edge starts and is inserted. An edge whose far end lies within half a
            // unit either way is skipped.
            if (this.yCoords[yFrom] <= discreteY - '耀') {
               // Removal shifts the slots down, so primary, secondary and pending stay in
               // left-to-right order. An edge that is neither primary nor secondary is taken to be
               // the pending one.
               if (edgeLeftPrimary == yFrom) {
                  edgeLeftPrimary = -1;
                  if (edgeLeftSecondary != -1) {
                     xLeftPrimary = xLeftSecondary;
                     dxLeftPrimary = dxLeftSecondary;
                     edgeLeftPrimary = edgeLeftSecondary;
                     edgeLeftSecondary = -1;
                  }

                  if (edgeLeftPending != -1) {
                     xLeftSecondary = xLeftPending;
                     dxLeftSecondary = dxLeftPending;
                     edgeLeftSecondary = edgeLeftPending;
                     edgeLeftPending = -1;
                  }
               } else if (edgeLeftSecondary == yFrom) {
                  if (edgeLeftPending == -1) {
                     edgeLeftSecondary = -1;
                  } else {
                     xLeftSecondary = xLeftPending;
                     dxLeftSecondary = dxLeftPending;
                     edgeLeftSecondary = edgeLeftPending;
                     edgeLeftPending = -1;
                  }
               } else {
                  edgeLeftPending = -1;
               }

               --activeCount;
            } else if (this.yCoords[yFrom] > discreteY + '耀') {
               int previousEdgeIndex;
               // This is the vertex after yFrom, wrapping to the contour start when yFrom is the
               // last vertex of its contour.
               if (yFrom != this.pointCount - 1 && this.edgeTypes[yFrom + 1] != 1) {
                  previousEdgeIndex = yFrom + 1;
               } else {
                  for (previousEdgeIndex = yFrom - 1; this.edgeTypes[previousEdgeIndex] != 1; --previousEdgeIndex) {
                  }
               }

               int slope;
               int edgeX;
               int newEdge;
               // The slope is dx per sub-row in 16.16, measured from the upper endpoint. The
               // divisor is never zero, because the far end lies more than half a unit below the
               // sample and this vertex does not. The long shift keeps dx << 32 from overflowing.
               // edgeX is x at the sample centre plus 32768, so the later >> 16 rounds to nearest.
               if (this.yCoords[yFrom] < this.yCoords[previousEdgeIndex]) {
                  slope = (int) (((long) (this.xCoords[previousEdgeIndex] - this.xCoords[yFrom]) << 32) / (this.yCoords[previousEdgeIndex] - this.yCoords[yFrom]) >> 16);
                  edgeX = (int) ((long) slope * (discreteY + 32768 - this.yCoords[yFrom]) >> 16) + this.xCoords[yFrom] + 32768;
                  newEdge = yFrom;
               } else {
                  slope = (int) (((long) (this.xCoords[yFrom] - this.xCoords[previousEdgeIndex]) << 32) / (this.yCoords[yFrom] - this.yCoords[previousEdgeIndex]) >> 16);
                  edgeX = (int) ((long) slope * (discreteY + 32768 - this.yCoords[previousEdgeIndex]) >> 16) + this.xCoords[previousEdgeIndex] + 32768;
                  newEdge = yFrom;
               }

               // Only three slots are kept, ordered by x: primary, secondary, then pending. While
               // three edges are active, a further one is counted but not stored. Ties at the same
               // x are broken by x one sub-row later, so two edges leaving a shared vertex land in
               // left-to-right order.
               if (edgeLeftPrimary == -1) {
                  xLeftPrimary = edgeX;
                  dxLeftPrimary = slope;
                  edgeLeftPrimary = newEdge;
               } else if (activeCount == 1) {
                  if (edgeX == xLeftPrimary) {
                     if (edgeX + slope < xLeftPrimary + dxLeftPrimary) {
                        xLeftSecondary = xLeftPrimary;
                        dxLeftSecondary = dxLeftPrimary;
                        edgeLeftSecondary = edgeLeftPrimary;
                        xLeftPrimary = edgeX;
                        dxLeftPrimary = slope;
                        edgeLeftPrimary = newEdge;
                     } else {
                        xLeftSecondary = edgeX;
                        dxLeftSecondary = slope;
                        edgeLeftSecondary = newEdge;
                     }
                  } else if (edgeX < xLeftPrimary) {
                     xLeftSecondary = xLeftPrimary;
                     dxLeftSecondary = dxLeftPrimary;
                     edgeLeftSecondary = edgeLeftPrimary;
                     xLeftPrimary = edgeX;
                     dxLeftPrimary = slope;
                     edgeLeftPrimary = newEdge;
                  } else {
                     xLeftSecondary = edgeX;
                     dxLeftSecondary = slope;
                     edgeLeftSecondary = newEdge;
                  }
               } else if (activeCount == 2) {
                  if (edgeX == xLeftPrimary) {
                     if (edgeX + slope < xLeftPrimary + dxLeftPrimary) {
                        if (edgeLeftSecondary != -1) {
                           xLeftPending = xLeftSecondary;
                           dxLeftPending = dxLeftSecondary;
                           edgeLeftPending = edgeLeftSecondary;
                        }

                        xLeftSecondary = xLeftPrimary;
                        dxLeftSecondary = dxLeftPrimary;
                        edgeLeftSecondary = edgeLeftPrimary;
                        xLeftPrimary = edgeX;
                        dxLeftPrimary = slope;
                        edgeLeftPrimary = newEdge;
                     } else {
                        if (edgeLeftSecondary != -1) {
                           xLeftPending = xLeftSecondary;
                           dxLeftPending = dxLeftSecondary;
                           edgeLeftPending = edgeLeftSecondary;
                        }

                        xLeftSecondary = edgeX;
                        dxLeftSecondary = slope;
                        edgeLeftSecondary = newEdge;
                     }
                  } else if (edgeX < xLeftPrimary) {
                     if (edgeLeftSecondary != -1) {
                        xLeftPending = xLeftSecondary;
                        dxLeftPending = dxLeftSecondary;
                        edgeLeftPending = edgeLeftSecondary;
                     }

                     xLeftSecondary = xLeftPrimary;
                     dxLeftSecondary = dxLeftPrimary;
                     edgeLeftSecondary = edgeLeftPrimary;
                     xLeftPrimary = edgeX;
                     dxLeftPrimary = slope;
                     edgeLeftPrimary = newEdge;
                  } else if (edgeX == xLeftSecondary) {
                     if (edgeX + slope < xLeftSecondary + dxLeftSecondary) {
                        xLeftPending = xLeftSecondary;
                        dxLeftPending = dxLeftSecondary;
                        edgeLeftPending = edgeLeftSecondary;
                        xLeftSecondary = edgeX;
                        dxLeftSecondary = slope;
                        edgeLeftSecondary = newEdge;
                     } else {
                        xLeftPending = xLeftSecondary;
                        dxLeftPending = dxLeftSecondary;
                        edgeLeftPending = edgeLeftSecondary;
                        xLeftSecondary = edgeX;
                        dxLeftSecondary = slope;
                        edgeLeftSecondary = newEdge;
                     }
                  } else if (edgeX < xLeftSecondary) {
                     xLeftPending = xLeftSecondary;
                     dxLeftPending = dxLeftSecondary;
                     edgeLeftPending = edgeLeftSecondary;
                     xLeftSecondary = edgeX;
                     dxLeftSecondary = slope;
                     edgeLeftSecondary = newEdge;
                  } else {
                     xLeftPending = edgeX;
                     dxLeftPending = slope;
                     edgeLeftPending = newEdge;
                  }
               }

               ++activeCount;
            }

            int nextVertex;
            // The same wrap rule applies here: the vertex after the last one of a contour is the
            // contour's first.
            if (edgeIndex != this.pointCount - 1 && this.edgeTypes[edgeIndex + 1] != 1) {
               nextVertex = edgeIndex + 1;
            } else {
               for (nextVertex = edgeIndex - 1; this.edgeTypes[nextVertex] != 1; --nextVertex) {
               }
            }

            if (this.yCoords[nextVertex] <= discreteY - '耀') {
               if (edgeLeftPrimary == edgeIndex) {
                  edgeLeftPrimary = -1;
                  if (edgeLeftSecondary != -1) {
                     xLeftPrimary = xLeftSecondary;
                     dxLeftPrimary = dxLeftSecondary;
                     edgeLeftPrimary = edgeLeftSecondary;
                     edgeLeftSecondary = -1;
                  }

                  if (edgeLeftPending != -1) {
                     xLeftSecondary = xLeftPending;
                     dxLeftSecondary = dxLeftPending;
                     edgeLeftSecondary = edgeLeftPending;
                     edgeLeftPending = -1;
                  }
               } else if (edgeLeftSecondary == edgeIndex) {
                  if (edgeLeftPending == -1) {
                     edgeLeftSecondary = -1;
                  } else {
                     xLeftSecondary = xLeftPending;
                     dxLeftSecondary = dxLeftPending;
                     edgeLeftSecondary = edgeLeftPending;
                     edgeLeftPending = -1;
                  }
               } else {
                  edgeLeftPending = -1;
               }

               --activeCount;
            } else if (this.yCoords[nextVertex] > discreteY + '耀') {
               int neighbor;
               if (edgeIndex != this.pointCount - 1 && this.edgeTypes[edgeIndex + 1] != 1) {
                  neighbor = edgeIndex + 1;
               } else {
                  for (neighbor = edgeIndex - 1; this.edgeTypes[neighbor] != 1; --neighbor) {
                  }
               }

               int slope;
               int edgeX;
               int newEdge;
               if (this.yCoords[edgeIndex] < this.yCoords[neighbor]) {
                  slope = (int) (((long) (this.xCoords[neighbor] - this.xCoords[edgeIndex]) << 32) / (this.yCoords[neighbor] - this.yCoords[edgeIndex]) >> 16);
                  edgeX = (int) ((long) slope * (discreteY + 32768 - this.yCoords[edgeIndex]) >> 16) + this.xCoords[edgeIndex] + 32768;
                  newEdge = edgeIndex;
               } else {
                  slope = (int) (((long) (this.xCoords[edgeIndex] - this.xCoords[neighbor]) << 32) / (this.yCoords[edgeIndex] - this.yCoords[neighbor]) >> 16);
                  edgeX = (int) ((long) slope * (discreteY + 32768 - this.yCoords[neighbor]) >> 16) + this.xCoords[neighbor] + 32768;
                  newEdge = edgeIndex;
               }

               if (edgeLeftPrimary == -1) {
                  xLeftPrimary = edgeX;
                  dxLeftPrimary = slope;
                  edgeLeftPrimary = newEdge;
               } else if (activeCount == 1) {
                  if (edgeX == xLeftPrimary) {
                     if (edgeX + slope < xLeftPrimary + dxLeftPrimary) {
                        xLeftSecondary = xLeftPrimary;
                        dxLeftSecondary = dxLeftPrimary;
                        edgeLeftSecondary = edgeLeftPrimary;
                        xLeftPrimary = edgeX;
                        dxLeftPrimary = slope;
                        edgeLeftPrimary = newEdge;
                     } else {
                        xLeftSecondary = edgeX;
                        dxLeftSecondary = slope;
                        edgeLeftSecondary = newEdge;
                     }
                  } else if (edgeX < xLeftPrimary) {
                     xLeftSecondary = xLeftPrimary;
                     dxLeftSecondary = dxLeftPrimary;
                     edgeLeftSecondary = edgeLeftPrimary;
                     xLeftPrimary = edgeX;
                     dxLeftPrimary = slope;
                     edgeLeftPrimary = newEdge;
                  } else {
                     xLeftSecondary = edgeX;
                     dxLeftSecondary = slope;
                     edgeLeftSecondary = newEdge;
                  }
               } else if (activeCount == 2) {
                  if (edgeX == xLeftPrimary) {
                     if (edgeX + slope < xLeftPrimary + dxLeftPrimary) {
                        if (edgeLeftSecondary != -1) {
                           xLeftPending = xLeftSecondary;
                           dxLeftPending = dxLeftSecondary;
                           edgeLeftPending = edgeLeftSecondary;
                        }

                        xLeftSecondary = xLeftPrimary;
                        dxLeftSecondary = dxLeftPrimary;
                        edgeLeftSecondary = edgeLeftPrimary;
                        xLeftPrimary = edgeX;
                        dxLeftPrimary = slope;
                        edgeLeftPrimary = newEdge;
                     } else {
                        if (edgeLeftSecondary != -1) {
                           xLeftPending = xLeftSecondary;
                           dxLeftPending = dxLeftSecondary;
                           edgeLeftPending = edgeLeftSecondary;
                        }

                        xLeftSecondary = edgeX;
                        dxLeftSecondary = slope;
                        edgeLeftSecondary = newEdge;
                     }
                  } else if (edgeX < xLeftPrimary) {
                     if (edgeLeftSecondary != -1) {
                        xLeftPending = xLeftSecondary;
                        dxLeftPending = dxLeftSecondary;
                        edgeLeftPending = edgeLeftSecondary;
                     }

                     xLeftSecondary = xLeftPrimary;
                     dxLeftSecondary = dxLeftPrimary;
                     edgeLeftSecondary = edgeLeftPrimary;
                     xLeftPrimary = edgeX;
                     dxLeftPrimary = slope;
                     edgeLeftPrimary = newEdge;
                  } else if (edgeX == xLeftSecondary) {
                     if (edgeX + slope < xLeftSecondary + dxLeftSecondary) {
                        xLeftPending = xLeftSecondary;
                        dxLeftPending = dxLeftSecondary;
                        edgeLeftPending = edgeLeftSecondary;
                        xLeftSecondary = edgeX;
                        dxLeftSecondary = slope;
                        edgeLeftSecondary = newEdge;
                     } else {
                        xLeftPending = xLeftSecondary;
                        dxLeftPending = dxLeftSecondary;
                        edgeLeftPending = edgeLeftSecondary;
                        xLeftSecondary = edgeX;
                        dxLeftSecondary = slope;
                        edgeLeftSecondary = newEdge;
                     }
                  } else if (edgeX < xLeftSecondary) {
                     xLeftPending = xLeftSecondary;
                     dxLeftPending = dxLeftSecondary;
                     edgeLeftPending = edgeLeftSecondary;
                     xLeftSecondary = edgeX;
                     dxLeftSecondary = slope;
                     edgeLeftSecondary = newEdge;
                  } else {
                     xLeftPending = edgeX;
                     dxLeftPending = slope;
                     edgeLeftPending = newEdge;
                  }
               }

               ++activeCount;
            }
         }

         // A span is filled only when exactly two edges are active. Sub-rows crossing any other
         // number of edges get no coverage.
         if (activeCount == 2 && xLeftPrimary < xLeftSecondary) {
            this.addCoverageSpan2(xLeftPrimary, xLeftSecondary);
         }

         // Every slot steps one sub-row down, whether or not it holds an edge.
         xLeftPrimary += dxLeftPrimary;
         xLeftSecondary += dxLeftSecondary;
         // Every fourth sub-row closes a pixel row. discreteY >> 18 is that pixel row, and the
         // coverage gathered over its four sub-rows, up to 16 per column, is blended there.
         if (subRowPhase == 3) {
            this.blendCoverage16((discreteY >> 18) * this.stride);
            subRowPhase = 0;
         } else {
            ++subRowPhase;
         }
      }

   }

   // Adds quarter-pixel coverage for one sub-row span between two 16.16 x positions.
   private final void addCoverageSpan2(int xStart, int xEnd) {
      // Dropping the fraction leaves a quarter-pixel position. >> 2 gives the column, and the
      // remainder 0..3 gives the quarter inside it. Example: xStart 5 and xEnd 14 add 3 quarters
      // to column 1, 4 to column 2 and 2 to column 3.
      xStart >>= 16;
      int startR = xStart >> 2;
      int startL = xStart - (startR << 2);
      xEnd >>= 16;
      int endR = xEnd >> 2;
      int endL = xEnd - (endR << 2);
      // Only the left column is clamped; endR and startL are used as they are.
      if (startR < 0) {
         startR = 0;
      }

      byte[] fields2 = this.coverage;
      // When both ends fall in one column, only the difference of the quarters is added.
      if (startR == endR) {
         fields2[startR] = (byte)(fields2[startR] + (endL - startL));
      } else {
         fields2[startR] = (byte)(fields2[startR] + (4 - startL));
         fields2[endR] = (byte)(fields2[endR] + endL);
      }

      // This widens the dirty column range that the blend step walks.
      if (startR < this.cursorBaseX) {
         this.cursorBaseX = startR;
      }

      if (endR > this.cursorBaseY) {
         this.cursorBaseY = endR;
      }

      // After the increment, endR - startR equals the number of full columns between the two
      // partial ends. Case n adds n - 1 of them by fall-through, and the add after the switch
      // supplies the last. Case 0 has none. Spans wider than 20 use the loop and return before
      // that final add.
      ++startR;
      switch (endR - startR) {
         case 0:
            return;
         case 1:
            break;
			case 20:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 19:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 18:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 17:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 16:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 15:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 14:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 13:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 12:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 11:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 10:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 9:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 8:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 7:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 6:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 5:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 4:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
			case 3:
				fields2[startR] = (byte)(fields2[startR] + 4);
				++startR;
         case 2:
            fields2[startR] = (byte)(fields2[startR] + 4);
            ++startR;
            break;
			default:
				while (startR < endR) {
					fields2[startR] = (byte)(fields2[startR] + 4);
					++startR;
				}

				return;
		}

      fields2[startR] = (byte)(fields2[startR] + 4);
	}

	// Blends the 16-level coverage row into the pixels starting at offset, then clears the coverage row.
	private final void blendCoverage16(int offset) {
		if (this.cursorBaseY > clipRight) {
			this.cursorBaseY = clipRight;
		}

		int end = this.cursorBaseY + offset;
		int colI = this.cursorBaseX;
		// This uses the same scheme with 16 levels. Shifting by 4 keeps (R*alpha + D*inv) << 12 at
		// most 0xFF0000, and coverage above 15 (four full sub-rows) writes fillColor directly.
		int cr = (this.fillColor & 16711680) >> 4;
		int cg = (this.fillColor & '\uff00') >> 4;
		int cb = this.fillColor & 255;
		byte[] fields2 = this.coverage;
      int[] pixelAsync = this.pixels;

      for (int async = this.cursorBaseX + offset; async <= end; ++async) {
         if (fields2[colI] > 15) {
            pixelAsync[async] = this.fillColor;
         } else if (fields2[colI] > 0) {
            byte alpha = fields2[colI];
            int inv = 16 - alpha;
            pixelAsync[async] = cr * alpha + ((pixelAsync[async] & 16711680) >> 4) * inv & 16711680 | cg * alpha + ((pixelAsync[async] & '\uff00') >> 4) * inv & '\uff00' | (cb * alpha >> 4) + ((pixelAsync[async] & 255) * inv >> 4);
         }

			++colI;
		}

      System.arraycopy(this.initialFlags, 0, fields2, 0, this.stride);
      this.cursorBaseX = this.clipBaseX;
      this.cursorBaseY = this.clipBaseY;
   }

   /**
    * There is no clipping here, so x1..x2 and y must already lie inside pixels; both ends are
    * inclusive.
    */
   public final void drawHLine(int x1, int x2, int y) {
      int[] dstPixels = this.pixels;
      y *= this.stride;

      for (int i = x1; i <= x2; ++i) {
         dstPixels[i + y] = this.fillColor;
      }

   }

   public final void drawHLineClipped(int x1, int x2, int y) {
      // Clip bounds are inclusive on all four sides. A line lying fully outside draws nothing.
      if (x1 <= clipRight && y <= clipBottom && x2 >= clipLeft && y >= clipTop) {
         if (x1 < clipLeft) {
            x1 = clipLeft;
         }

         if (x2 > clipRight) {
            x2 = clipRight;
         }

         int[] dstPixels = this.pixels;
         y *= this.stride;

         for (int i = x1; i <= x2; ++i) {
            dstPixels[i + y] = this.fillColor;
         }

      }
   }

   /**
    * The column and the y1..y2 range are tested against the inclusive clip first, then the ends
    * are clamped.
    */
   public final void drawVLineClipped(int x, int y1, int y2) {
      if (x <= clipRight && y1 <= clipBottom && x >= clipLeft && y2 >= clipTop) {
         if (y1 < clipTop) {
            y1 = clipTop;
         }

         if (y2 > clipBottom) {
            y2 = clipBottom;
         }

         int[] dstPixels = this.pixels;
         int dstWidth = this.stride;
         int end = x + dstWidth * y2;

         for (int i = x + dstWidth * y1; i <= end; i += dstWidth) {
            dstPixels[i] = this.fillColor;
         }

      }
   }

   // Sum of the glyph advances scaled by fontSize2, rounded up.
   public final int measureText(char[] text) {
      // The result is ceil(sum of advances * fontSize2 / 2048), with maxWidth holding
      // fontSize2/2048 in 16.16. Example: advances summing to 3000 at fontSize2 12 give 36000/2048
      // = 17.6, returned as 18. The shift is done in int, so this holds for fontSize2 below 32768.
      long maxWidth = this.fontSize2 << 16 >> 11;
      long totalWidth = 0L;

      for (int i = 0; i < text.length; ++i) {
         char c = text[i];
         // Characters from 256 up add nothing. charIndex maps a char to a slot in advances, masked
         // to 0..255.
         if (c >= 0 && c < 256) {
            totalWidth += (long)advances[charIndex[text[i]] & 255];
         }
      }

      totalWidth = totalWidth << 16;
      totalWidth = (maxWidth * totalWidth >> 16) + 65535L >> 16;
      return (int)totalWidth;
   }

   public final void fillGradientV(int color1, int color2, int x, int y, int width, int height) {
      // The whole rectangle is skipped only when it lies fully outside the inclusive clip
      // rectangle. Partly visible rectangles are clipped per pixel below.
      if (x <= clipRight && y <= clipBottom && x + width - 1 >= clipLeft && y + height - 1 >= clipTop) {
         int[] dstPixels = this.pixels;
         int dstWidth = this.stride;
         int r1 = color1 >> 16 & 255;
         int g1 = color1 >> 8 & 255;
         int b1 = color1 & 255;
         int r2 = color2 >> 16 & 255;
         int g2 = color2 >> 8 & 255;
         int b2 = color2 & 255;
         int dr = r2 - r1;
         int dg = g2 - g1;
         int db = b2 - b1;

         for (int i = 0; i < height; ++i) {
            // Integer division truncates, so the last row gets r1 + (height-1)*dr/height and never
            // reaches color2 exactly. Example: red 0 to 255 over 4 rows gives 0, 63, 127, 191. The
            // written colour has a zero top byte.
            int r = r1 + i * dr / height;
            int g = g1 + i * dg / height;
            int b = b1 + i * db / height;
            int rowY = y + i;
            if (rowY >= clipTop && rowY <= clipBottom) {
               for (int j = 0; j < width; ++j) {
                  int px = x + j;
                  if (px >= clipLeft && px <= clipRight) {
                     dstPixels[px + rowY * dstWidth] = (r << 16) + (g << 8) + b;
                  }
               }
            }
         }

      }
   }

   public final void fillGradientH(int color1, int color2, int x, int y, int width, int height) {
      if (x <= clipRight && y <= clipBottom && x + width - 1 >= clipLeft && y + height - 1 >= clipTop) {
         int[] dstPixels = this.pixels;
         int dstWidth = this.stride;
         int r1 = color1 >> 16 & 255;
         int g1 = color1 >> 8 & 255;
         int b1 = color1 & 255;
         int r2 = color2 >> 16 & 255;
         int g2 = color2 >> 8 & 255;
         int b2 = color2 & 255;
         int dr = r2 - r1;
         int dg = g2 - g1;
         int db = b2 - b1;

         // This is the same interpolation as fillGradientV, taken across columns.
         for (int i = 0; i < width; ++i) {
            int r = r1 + i * dr / width;
            int g = g1 + i * dg / width;
            int b = b1 + i * db / width;
            int colX = x + i;
            if (colX >= clipLeft && colX <= clipRight) {
               for (int j = 0; j < height; ++j) {
                  int rowY = y + j;
                  if (rowY >= clipTop && rowY <= clipBottom) {
                     dstPixels[colX + rowY * dstWidth] = (r << 16) + (g << 8) + b;
                  }
               }
            }
         }

      }
   }

   public final void fillGradientDiagonal(int color1, int color2, int x, int y, int width, int height) {
      if (x <= clipRight && y <= clipBottom && x + width - 1 >= clipLeft && y + height - 1 >= clipTop) {
         int[] dstPixels = this.pixels;
         int dstWidth = this.stride;
         int steps;
         // The colour at (i, j) is r1 + i*dr/steps + j*dr/steps, with steps twice the longer side
         // and each term truncated separately. Only a square comes close to color2 at its far
         // corner. For 100 by 10, the far corner sits at about (99 + 9) / 200, just over halfway.
         if (height > width) {
            steps = height << 1;
         } else {
            steps = width << 1;
         }

         int r1 = color1 >> 16 & 255;
         int g1 = color1 >> 8 & 255;
         int b1 = color1 & 255;
         int r2 = color2 >> 16 & 255;
         int g2 = color2 >> 8 & 255;
         int b2 = color2 & 255;
         int dr = r2 - r1;
         int dg = g2 - g1;
         int db = b2 - b1;

         for (int i = 0; i < height; ++i) {
            int rowY = y + i;
            if (rowY >= clipTop && rowY <= clipBottom) {
               int r = r1 + i * dr / steps;
               int g = g1 + i * dg / steps;
               int b = b1 + i * db / steps;

               for (int j = 0; j < width; ++j) {
                  int destR = r + j * dr / steps;
                  int destG = g + j * dg / steps;
                  int destB = b + j * db / steps;
                  int colX = x + j;
                  if (colX >= clipLeft && colX <= clipRight) {
                     dstPixels[colX + rowY * dstWidth] = (destR << 16) + (destG << 8) + destB;
                  }
               }
            }
         }

      }
   }

   public final void fillDiamond(int x, int y, int size) {
      int dstWidth = this.stride;
      int[] dstPixels = this.pixels;
      // halfSize is size/2 rounded up. Every row starts at column x, with widths growing from 1 to
      // halfSize and then shrinking from halfSize-1 to 1, for 2*halfSize-1 rows. Example: size 5
      // gives widths 1,2,3,2,1, and size 4 gives 1,2,1. The shape is drawn in color, not
      // fillColor.
      int halfSize = size >> 1;
      if (size % 2 != 0) {
         halfSize += 1;
      }

      int width = 1;

      for (int i = 0; i < halfSize; ++i) {
         int rowY = y + i;
         if (rowY >= clipTop && rowY <= clipBottom) {
            for (int j = 0; j < width; ++j) {
               int colX = x + j;
               if (colX >= clipLeft && colX <= clipRight) {
                  dstPixels[colX + rowY * dstWidth] = this.color;
               }
            }
         }

         ++width;
      }

      width = halfSize - 1;
      int top = halfSize + y;

      for (int i = 0; i < halfSize - 1; ++i) {
         int rowY = top + i;
         if (rowY >= clipTop && rowY <= clipBottom) {
            for (int j = 0; j < width; ++j) {
               int colX = x + j;
               if (colX >= clipLeft && colX <= clipRight) {
                  dstPixels[colX + rowY * dstWidth] = this.color;
               }
            }
         }

         --width;
      }

   }
}
