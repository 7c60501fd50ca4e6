package unnamed;

/**
 * Fills one or more closed polygons into pixels with anti-aliasing. Vertices live in edgeX/edgeY
 * as 16.16 fixed point in sub-sample units. edgeFlags marks the first vertex of each contour with
 * 1. sortedIndex must list the vertex indices in ascending edgeY order. Vertex 0 must carry flag
 * 1, because closing a contour scans backwards until it finds that flag.
 */
public final class Graphics2 {
    /**
     * Packed int pixels with red, green and blue in bits 16-23, 8-15 and 0-7; a pixel is addressed
     * as row * stride + column.
     */
    public int[] pixels;
    private int[] coords;
    public int[] lineBuffer;
    /**
     * Pixels per row; also the number of coverage cells restored after each row.
     */
    public int stride;
    /**
     * Last column a row blend may write, inclusive.
     */
    public int clipRight;
    public int clipBottom;
    public int alphaLimit;
    public int spacing;
    private int[] sortedIndex;
    private int[] edgeX;
    private int[] edgeY;
    private byte[] edgeFlags;
    private int pointCount;
    /**
     * Sub-samples per pixel on each axis in the 8x8 path. shiftBits must equal log2(cellSize).
     * maxCoverage must stay at most 127 because coverage cells are signed bytes: 8 gives 64, while
     * 16 would give 256 and wrap.
     */
    private int cellSize = 8;
    private int shiftBits = 3;
    /**
     * These initializers read the fields above them, so their order must be kept. Shift from a
     * 16.16 sub-sample coordinate to a pixel index: 16 fraction bits plus 3 sub-sample bits make
     * 19.
     */
    private int cellShift = 16 + shiftBits;
    /**
     * One pixel row in 16.16 sub-line units: 8 << 16 = 0x80000.
     */
    private int scaleFixed = cellSize << 16;
    /**
     * Full coverage of one pixel: 8 x 8 = 64 sub-samples.
     */
    private int maxCoverage = cellSize * cellSize;
    /**
     * log2(maxCoverage), so dividing a weighted channel sum by 64 is a right shift by 6.
     */
    private int alphaShift = 6;
    /**
     * Values cursorBaseX and cursorBaseY go back to after every blended row.
     */
    private int clipBaseX;
    private int clipBaseY;
    /**
     * Field initializers run in order and clipBaseX and clipBaseY are still 0 here, so both
     * cursors start at 0. The cursors hold the lowest and highest coverage column touched in the
     * current pixel row, and a blend visits only that range.
     */
    private int cursorBaseX = clipBaseX;
    private int cursorBaseY = clipBaseY;
    /**
     * One signed byte per column of the current pixel row, summing the sub-samples covered. It
     * needs at least stride entries and more than clipRight.
     */
    private byte[] coverage;
    /**
     * Copied over coverage after each blended row.
     */
    private byte[] initialFlags;
    /**
     * Written as is to fully covered pixels and blended into partly covered ones.
     */
    public int fillColor;

    /**
     * Scan-converts the polygons at 8 sub-lines per pixel row. Each step of currentY is one
     * sub-line (0x10000), sampled at its middle, currentY + 0x8000. At most three crossing edges
     * are stored: a left/right pair (c1...) and a spare (c2...). A span is filled only when
     * exactly two edges are active, so a sub-line crossed by more edges stays empty. An edge is
     * keyed by the index of its first vertex: edge (i, i+1) is i, and the closing edge of a
     * contour is keyed by its last vertex.
     */
    private void rasterizeScanlines() {
        // Find the starting and ending scan lines
        int scanStartY = edgeY[sortedIndex[0]];
        // sortedIndex ascends in Y, so its first and last entries bound the scan; pointCount must
        // be at least 1.
        int scanEndY = edgeY[sortedIndex[pointCount - 1]];
        // Align the starting and ending scan lines
        scanStartY -= scanStartY % scaleFixed;
        if (scanStartY < 0) scanStartY = 0;
        // Rounds the end up to the last unit before the next row boundary, so the final row's
        // eighth sub-line runs and is blended. Example: 0x90000 becomes 0x90000 + 0x80000 -
        // 0x10000 - 1 = 0xFFFFF, so the last sub-line is 0xF0000, sub-line 7 of row 1.
        scanEndY += scaleFixed - (scanEndY % scaleFixed) - 1;
        
        // Index of the unprocessed edge having the least Y value
        int currentEdgeIndex = 0;
        // # of active edges
        int activeEdgeCount = 0;
        // Left and right edge pair
        int c1i1 = -1;
        int c1i2 = -1;
        int c1x1 = 0;
        int c1dx1 = 0;
        int c1x2 = 0;
        int c1dx2 = 0;
        // Spare edge
        int c2i1 = -1;
        // The spare holds an edge only while both pair slots are full, and it is promoted when one
        // of them ends.
        int c2x1 = 0;
        int c2dx1 = 0;
        // Sub-scan line counter
        int subScanCounter = 0;
        // Shift from sub-scan line Y to pixel row
        int shift = cellShift;
        // Sub-scan lines per pixel row, minus one
        int subScanMax = cellSize - 1;
        
        // Start processing scan lines
        for (int currentY = scanStartY; currentY <= scanEndY; currentY += 0x10000) {
            // Add new edges visible in the current scan line
            while (currentEdgeIndex < pointCount && edgeY[sortedIndex[currentEdgeIndex]] <= currentY + 0x8000) {
                // Vertices enter in Y order once they are at or above this sub-line's sample
                // point. For each vertex, the edges to its previous and next vertex are handled.
                // An edge whose other end was passed by an earlier sample ends here and is
                // removed. An edge whose other end lies below the sample starts here and is added.
                // An edge whose other end falls within this sub-line's band crosses no sample
                // point and is skipped.
                int nextEdgeIndex;
                int prevEdgeIndex;
                int currentEdge = sortedIndex[currentEdgeIndex];
                
                // Find the next and previous edges, checking for separate shapes
                if (edgeFlags[currentEdge] == 1) {
                    // A contour's first vertex closes to its last one: scan forward to the next
                    // flagged vertex (or pointCount), then step back one.
                    nextEdgeIndex = currentEdge + 1;
                    while (nextEdgeIndex < pointCount && edgeFlags[nextEdgeIndex] != 1) nextEdgeIndex++;
                    prevEdgeIndex = nextEdgeIndex - 1;
                } else prevEdgeIndex = currentEdge - 1;
                
                // Check if the previous edge is visible
                if (edgeY[prevEdgeIndex] <= currentY - 0x8000) {
                    // Previous edge is invisible, remove it
                    if (c1i1 == prevEdgeIndex) {
                        // Removal keeps the pair ordered: the right edge moves left and the spare,
                        // if any, fills the right slot. An ending edge found in neither pair slot
                        // empties the spare slot.
                        c1i1 = -1;
                        // Move the second edge into the first slot
                        if (c1i2 != -1) {
                            c1x1 = c1x2;
                            c1dx1 = c1dx2;
                            c1i1 = c1i2;
                            c1i2 = -1;
                        }
                        // Move the spare edge into the second slot
                        if (c2i1 != -1) {
                            c1x2 = c2x1;
                            c1dx2 = c2dx1;
                            c1i2 = c2i1;
                            c2i1 = -1;
                        }
                    } else if (c1i2 == prevEdgeIndex) {
                        if (c2i1 == -1) c1i2 = -1;
                        else {
                            c1x2 = c2x1;
                            c1dx2 = c2dx1;
                            c1i2 = c2i1;
                            c2i1 = -1;
                        }
                    } else c2i1 = -1;
                    // Count 1 less active edge
                    activeEdgeCount--;

                } else if (edgeY[prevEdgeIndex] > currentY + 0x8000) {
                    // Find next edge
                    if (prevEdgeIndex == (pointCount - 1) || edgeFlags[prevEdgeIndex + 1] == 1) {
                        // Wraps from a contour's last vertex to its first, found by scanning down
                        // to the flag.
                        nextEdgeIndex = prevEdgeIndex - 1;
                        while (edgeFlags[nextEdgeIndex] != 1) nextEdgeIndex--;
                    } else {
                        nextEdgeIndex = prevEdgeIndex + 1;
                    }
                    
                    // Calculate the X value of the new edge
                    int edgeDx;
                    int edgeStartX;
                    int edgeIndex;
                    
                    // The slope of prev->next
                    if (edgeY[prevEdgeIndex] < edgeY[nextEdgeIndex]) {
                        // Slope in 16.16 X per sub-line. dx << 32 / dy yields 32 fraction bits,
                        // and >> 16 leaves 16. The long keeps dx << 32 from overflowing. Example:
                        // dx = 0x40000 and dy = 0x80000 give 2^50 / 2^19 = 2^31, then 0x8000, half
                        // a sub-sample per sub-line. dy is never 0, because an edge is added only
                        // when one end is strictly below the sample point and the other is at or
                        // above it.
                        edgeDx = (int) ((((long) (edgeX[nextEdgeIndex] - edgeX[prevEdgeIndex])) << 32) / (edgeY[nextEdgeIndex] - edgeY[prevEdgeIndex]) >> 16);
                        // X at this sub-line's sample point, measured from the upper vertex. The
                        // added 0x8000 makes the later >> 16 truncation round to the nearest
                        // sub-sample.
                        edgeStartX = edgeX[prevEdgeIndex] + ((int) (((long) edgeDx) * (currentY + 0x8000 - edgeY[prevEdgeIndex]) >> 16)) + 0x8000;
                        edgeIndex = prevEdgeIndex;
                        
                    } else {
                        // Same computation measured from the other vertex; the edge is keyed by
                        // prevEdgeIndex either way.
                        edgeDx = (int) ((((long) (edgeX[prevEdgeIndex] - edgeX[nextEdgeIndex])) << 32) / (edgeY[prevEdgeIndex] - edgeY[nextEdgeIndex]) >> 16);
                        edgeStartX = edgeX[nextEdgeIndex] + ((int) (((long) edgeDx) * (currentY + 0x8000 - edgeY[nextEdgeIndex]) >> 16)) + 0x8000;
                        edgeIndex = prevEdgeIndex;
                    }
                    
                    // Add the new edge to active list
                    if (c1i1 == -1) {
                        // Empty list, populate it
                        c1x1 = edgeStartX;
                        c1dx1 = edgeDx;
                        c1i1 = edgeIndex;
                                        
                    } else if (activeEdgeCount == 1) {
                        // If the new edge starts left of the current edge, shift the current edge down 1 index
                        // and add the new edge in this place
                        if (edgeStartX == c1x1) {
                            // Same start X value. Put this edge first if it moves further left
                            if (edgeStartX + edgeDx < c1x1 + c1dx1) {
                                c1i2 = c1i1;
                                c1x2 = c1x1;
                                c1dx2 = c1dx1;
                                c1i1 = edgeIndex;
                                c1x1 = edgeStartX;
                                c1dx1 = edgeDx;
                                
                            } else {
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                            }
                        } else if (edgeStartX < c1x1) {
                            c1i2 = c1i1;
                            c1x2 = c1x1;
                            c1dx2 = c1dx1;
                            c1i1 = edgeIndex;
                            c1x1 = edgeStartX;
                            c1dx1 = edgeDx;
                            
                        } else {
                            c1i2 = edgeIndex;
                            c1x2 = edgeStartX;
                            c1dx2 = edgeDx;
                        }
                    } else if (activeEdgeCount == 2) {
                        // With the pair full, the new edge is placed by X among the three, and the
                        // rightmost goes to the spare slot, so c1x1 <= c1x2 <= c2x1 at insertion.
                        // With three or more active, a new edge is only counted, not stored.
                        if (edgeStartX == c1x1) {
                            if (edgeStartX + edgeDx < c1x1 + c1dx1) {
                                // Move the second edge to the spare slot
                                if (c1i2 != -1) {
                                    c2x1 = c1x2;
                                    c2dx1 = c1dx2;
                                    c2i1 = c1i2;
                                }
                                // Add the edge
                                c1i2 = c1i1;
                                c1x2 = c1x1;
                                c1dx2 = c1dx1;
                                c1i1 = edgeIndex;
                                c1x1 = edgeStartX;
                                c1dx1 = edgeDx;
                            } else {
                                // Move the second edge to the spare slot
                                if (c1i2 != -1) {
                                    c2x1 = c1x2;
                                    c2dx1 = c1dx2;
                                    c2i1 = c1i2;
                                }
                                // Add the edge
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                            }
                        } else if (edgeStartX < c1x1) {
                            // Move the second edge to the spare slot
                            if (c1i2 != -1) {
                                c2x1 = c1x2;
                                c2dx1 = c1dx2;
                                c2i1 = c1i2;
                            }
                            // Add the edge
                            c1i2 = c1i1;
                            c1x2 = c1x1;
                            c1dx2 = c1dx1;
                            c1i1 = edgeIndex;
                            c1x1 = edgeStartX;
                            c1dx1 = edgeDx;
                            
                        } else if (edgeStartX == c1x2) {
                            if (edgeStartX + edgeDx < c1x2 + c1dx2) {
                                // Move the second edge to the spare slot
                                c2x1 = c1x2;
                                c2dx1 = c1dx2;
                                c2i1 = c1i2;
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                                
                            } else {
                                // Move the second edge to the spare slot
                                c2x1 = c1x2;
                                c2dx1 = c1dx2;
                                c2i1 = c1i2;
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                            }
                        } else if (edgeStartX < c1x2) {

                            // Move the second edge to the spare slot
                            c2x1 = c1x2;
                            c2dx1 = c1dx2;
                            c2i1 = c1i2;
                            c1i2 = edgeIndex;
                            c1x2 = edgeStartX;
                            c1dx2 = edgeDx;
                            
                        } else {
                            c2i1 = edgeIndex;
                            c2x1 = edgeStartX;
                            c2dx1 = edgeDx;
                        }
                    }
                    // Count 1 more active edge
                    activeEdgeCount++;
                }
                // Find next and previous edges connected to the current edge
                if (currentEdge == pointCount - 1 || edgeFlags[currentEdge + 1] == 1) {
                    // Next vertex after currentEdge, wrapping to the contour's first vertex after
                    // its last.
                    nextEdgeIndex = currentEdge - 1;
                    while (edgeFlags[nextEdgeIndex] != 1) nextEdgeIndex--;
                } else {
                    nextEdgeIndex = currentEdge + 1;
                }
                
                // Check if the next edge is visible
                if (edgeY[nextEdgeIndex] <= currentY - 0x8000) {
                    // Next edge is invisible, remove it
                    if (c1i1 == currentEdge) {
                        // Same removal rules, now for the edge keyed by currentEdge.
                        c1i1 = -1;
                        // Move the second edge into the first slot
                        if (c1i2 != -1) {
                            c1x1 = c1x2;
                            c1dx1 = c1dx2;
                            c1i1 = c1i2;
                            c1i2 = -1;
                        }
                        // Move the spare edge into the second slot
                        if (c2i1 != -1) {
                            c1x2 = c2x1;
                            c1dx2 = c2dx1;
                            c1i2 = c2i1;
                            c2i1 = -1;
                        }
                    } else if (c1i2 == currentEdge) {
                        if (c2i1 == -1) c1i2 = -1;
                        else {
                            c1x2 = c2x1;
                            c1dx2 = c2dx1;
                            c1i2 = c2i1;
                            c2i1 = -1;
                        }
                    } else c2i1 = -1;
                    // Count 1 less active edge
                    activeEdgeCount--;

                } else if (edgeY[nextEdgeIndex] > currentY + 0x8000) {
                    // Find next edge
                    if (currentEdge == (pointCount - 1) || edgeFlags[currentEdge + 1] == 1) {
                        nextEdgeIndex = currentEdge - 1;
                        while (edgeFlags[nextEdgeIndex] != 1) nextEdgeIndex--;
                    } else {
                        nextEdgeIndex = currentEdge + 1;
                    }
                    
                    // Calculate the X value of the new edge
                    int edgeDx;
                    int edgeStartX;
                    int edgeIndex;
                    
                    // The slope of current->next
                    if (edgeY[currentEdge] < edgeY[nextEdgeIndex]) {
                        // Same slope and start X as for the previous edge, keyed by currentEdge.
                        edgeDx = (int) ((((long) (edgeX[nextEdgeIndex] - edgeX[currentEdge])) << 32) / (edgeY[nextEdgeIndex] - edgeY[currentEdge]) >> 16);
                        edgeStartX = edgeX[currentEdge] + ((int) (((long) edgeDx) * (currentY + 0x8000 - edgeY[currentEdge]) >> 16)) + 0x8000;
                        edgeIndex = currentEdge;
                        
                    } else {
                        edgeDx = (int) ((((long) (edgeX[currentEdge] - edgeX[nextEdgeIndex])) << 32) / (edgeY[currentEdge] - edgeY[nextEdgeIndex]) >> 16);
                        edgeStartX = edgeX[nextEdgeIndex] + ((int) (((long) edgeDx) * (currentY + 0x8000 - edgeY[nextEdgeIndex]) >> 16)) + 0x8000;
                        edgeIndex = currentEdge;
                    }
                    
                    // Add the new edge to active list
                    if (c1i1 == -1) {
                        // Empty list, populate it
                        c1x1 = edgeStartX;
                        c1dx1 = edgeDx;
                        c1i1 = edgeIndex;
                                        
                    } else if (activeEdgeCount == 1) {
                        // If the new edge starts left of the current edge, shift the current edge down 1 index
                        // and add the new edge in this place
                        if (edgeStartX == c1x1) {
                            // Same start X value. Put this edge first if it moves further left
                            if (edgeStartX + edgeDx < c1x1 + c1dx1) {
                                c1i2 = c1i1;
                                c1x2 = c1x1;
                                c1dx2 = c1dx1;
                                c1i1 = edgeIndex;
                                c1x1 = edgeStartX;
                                c1dx1 = edgeDx;
                                
                            } else {
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                            }
                        } else if (edgeStartX < c1x1) {
                            c1i2 = c1i1;
                            c1x2 = c1x1;
                            c1dx2 = c1dx1;
                            c1i1 = edgeIndex;
                            c1x1 = edgeStartX;
                            c1dx1 = edgeDx;
                            
                        } else {
                            c1i2 = edgeIndex;
                            c1x2 = edgeStartX;
                            c1dx2 = edgeDx;
                        }
                    } else if (activeEdgeCount == 2) {
                        if (edgeStartX == c1x1) {
                            if (edgeStartX + edgeDx < c1x1 + c1dx1) {
                                // Move the second edge to the spare slot
                                if (c1i2 != -1) {
                                    c2x1 = c1x2;
                                    c2dx1 = c1dx2;
                                    c2i1 = c1i2;
                                }
                                // Add the edge
                                c1i2 = c1i1;
                                c1x2 = c1x1;
                                c1dx2 = c1dx1;
                                c1i1 = edgeIndex;
                                c1x1 = edgeStartX;
                                c1dx1 = edgeDx;
                            } else {
                                // Move the second edge to the spare slot
                                if (c1i2 != -1) {
                                    c2x1 = c1x2;
                                    c2dx1 = c1dx2;
                                    c2i1 = c1i2;
                                }
                                // Add the edge
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                            }
                        } else if (edgeStartX < c1x1) {
                            // Move the second edge to the spare slot
                            if (c1i2 != -1) {
                                c2x1 = c1x2;
                                c2dx1 = c1dx2;
                                c2i1 = c1i2;
                            }
                            // Add the edge
                            c1i2 = c1i1;
                            c1x2 = c1x1;
                            c1dx2 = c1dx1;
                            c1i1 = edgeIndex;
                            c1x1 = edgeStartX;
                            c1dx1 = edgeDx;
                            
                        } else if (edgeStartX == c1x2) {
                            if (edgeStartX + edgeDx < c1x2 + c1dx2) {
                                // Move the second edge to the spare slot
                                c2x1 = c1x2;
                                c2dx1 = c1dx2;
                                c2i1 = c1i2;
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                                
                            } else {
                                // Move the second edge to the spare slot
                                c2x1 = c1x2;
                                c2dx1 = c1dx2;
                                c2i1 = c1i2;
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                            }
                        } else if (edgeStartX < c1x2) {

                            // Move the second edge to the spare slot
                            c2x1 = c1x2;
                            c2dx1 = c1dx2;
                            c2i1 = c1i2;
                            c1i2 = edgeIndex;
                            c1x2 = edgeStartX;
                            c1dx2 = edgeDx;
                            
                        } else {
                            c2i1 = edgeIndex;
                            c2x1 = edgeStartX;
                            c2dx1 = edgeDx;
                        }
                    }
                    // Count 1 more active edge
                    activeEdgeCount++;
                }
                // Advance only after both of this vertex's edges are handled; the while then takes
                // the next vertex in Y order.
                currentEdgeIndex++;
            }
            // Add a fill-span if 2 edges are active
            if (activeEdgeCount == 2 && c1x1 < c1x2) {
                // A zero-width or inverted pair adds nothing.
                addCoverageSpan(c1x1, c1x2);
            }
            // Adjust current X values of the active edges
            c1x1 += c1dx1;
            // Stepping X by the slope every sub-line keeps active edges current without
            // recomputing. A newly added edge gets its start X computed fresh, so stale values in
            // empty slots are harmless.
            c1x2 += c1dx2;
            // Blend once all sub-scan lines of a pixel row are done
            if (subScanCounter == subScanMax) {
                // After the eighth sub-line (counter 7) the row is complete. currentY >> 19 is the
                // pixel row, and times stride it gives the row's first pixel. Example: 0xF0000 >>
                // 19 is row 1.
                blendCoverage4((currentY >> shift) * stride);
                subScanCounter = 0;
            } else subScanCounter++;
        }
    }
    
    // Add the coverage for the specified X positions
    private final void addCoverageSpan(int xleft, int xright) {
        // Start and end cells
        int scx = xleft >> cellShift;
        // Both ends are 16.16 sub-sample X. >> 19 gives the pixel column and (x >> 16) mod 8 gives
        // the sub-sample within it. Arithmetic shifts floor, so the fine part is 0..7 even for
        // negative x.
        int scxfine = (xleft >> 16) - (((xleft >> 16) >> shiftBits) << shiftBits);
        int ecx = xright >> cellShift;
        int ecxfine = (xright >> 16) - (((xright >> 16) >> shiftBits) << shiftBits);
        // Correct any -ve coords
        if (scx < 0) scx = 0;
        // Add coverage
        byte[] cov = coverage;
        // Adds the covered sub-sample counts for this sub-line, with the right end exclusive.
        // Example: x >> 16 of 19 and 42 give columns 2 and 5 with fine parts 3 and 2. Column 2
        // gets 8 - 3 = 5, column 5 gets 2, and columns 3 and 4 get 8 each, 23 = 42 - 19 in total.
        // Over 8 sub-lines a column sums to at most 64.
        if (scx == ecx) cov[scx] += ecxfine - scxfine;
        else {
            cov[scx] += cellSize - scxfine;
            cov[ecx] += ecxfine;
        }
        // Adjust the clip cells for the current scan line
        if (scx < cursorBaseX) cursorBaseX = scx;
        // Widens the column range the row blend will visit.
        if (ecx > cursorBaseY) cursorBaseY = ecx;
        
        // Interior columns are fully covered on this sub-line.
        for (int i = scx + 1, c = cellSize; i < ecx; i++) cov[i] += c;
    }
    
    // Blend the fill color to the specified pixel row
    private final void blendCoverage4(int yrow) {
        // Clamped so the blend never writes past clipRight.
        if (cursorBaseY > clipRight)
            cursorBaseY = clipRight;
        // Start blending using coverage from specified clip column
        int right = cursorBaseY + yrow;

        // cc walks the coverage cells in step with i, starting at the leftmost touched column.
        int cc = cursorBaseX;
        // Subtract 1 for cov check
        int mc = maxCoverage - 1;
        // Shift value for alpha blending
        int alpha = alphaShift;
        
        // Red and green are pre-shifted right by 6, so (channel * cm + pixel * b) with cm + b = 64
        // lands back in the channel's own bits. The mask then drops the fraction below them. Blue
        // has no bits below it to spare, so it is multiplied first and shifted after, each term
        // truncated separately.
        int cr = (fillColor & 0xff0000) >> alpha;
        int cg = (fillColor & 0xff00) >> alpha;
        int cb = (fillColor & 0xff) >> 0;

        byte[] cov = coverage;
        int[] px = pixels;

        // Render the blended color in the specified color to the pixel points
        for (int i = cursorBaseX + yrow; i <= right; i++) {
            // Above 63 of 64 sub-samples is full coverage.
            if (cov[cc] > mc)
                px[i] = fillColor;
            else if (cov[cc] > 0) {
                // cm weights the fill and b weights the existing pixel; together they are 64.
                // Example: red 255 at cm 32 over red 0 gives (255 << 10) * 32 = 0x7F8000, masked
                // to 0x7F0000, red 127. A blended pixel ends with bits 24-31 cleared, while a
                // fully covered one carries fillColor's top byte.
                int cm = cov[cc];
                int b = maxCoverage - cm;
                // Blend the color with the current pixel color using coverage
                px[i] = // (r)
                        ((cr * cm + (((px[i] & 0xff0000) >> alpha) * b)) & 0xff0000) |
                                // (g)
                                ((cg * cm + (((px[i] & 0xff00) >> alpha) * b)) & 0xff00) |
                                // (b)
                                ((cb * cm >> alpha) + ((((px[i] & 0xff)) * b) >> alpha));

            }
            cc++;
        }
        // Reset the coverage
        System.arraycopy(initialFlags, 0, cov, 0, stride);
        // The coverage copy above must happen before the next row accumulates. initialFlags and
        // coverage both need stride entries. The column range then goes back to its seed values,
        // and the next row's spans widen it again.
        cursorBaseX = clipBaseX;
        cursorBaseY = clipBaseY;
    }

    /**
     * Same scan as rasterizeScanlines, but with 2 sub-lines per pixel row and 2 sub-samples per
     * column, blending through blendCoverageFine. Edge bookkeeping is identical, with the same
     * three-slot limit and two-edge span rule.
     */
    private void rasterizeFineScanlines() {
        // One pixel row is two sub-lines: 2 << 16.
        final int _cScaleY = 0x20000;
        
        int scanStartY = edgeY[sortedIndex[0]];
        int scanEndY = edgeY[sortedIndex[pointCount - 1]];
        
        // Align the starting and ending scan lines
        scanStartY -= scanStartY % _cScaleY;
        // The start is rounded down to an even sub-line, so slineCounter 0 is a row's first
        // sub-line.
        if (scanStartY < 0) scanStartY = 0;
        // Rounded up to the row's last unit, e.g. 0x30000 becomes 0x3FFFF.
        scanEndY += _cScaleY - (scanEndY % _cScaleY) - 1;
        
        // Index of the edge having the least Y value
        int currentEdgeIndex = 0;
        // # of active edges
        int activeEdgeCount = 0;
        // Left and right edge pair
        int c1i1 = -1;
        int c1i2 = -1;
        int c1x1 = 0;
        int c1dx1 = 0;
        int c1x2 = 0;
        int c1dx2 = 0;
        // Spare edge
        int c2i1 = -1;
        int c2x1 = 0;
        int c2dx1 = 0;
        // Small line counter
        int slineCounter = 0;
        // Small lines per pixel row, minus one
        int smlines = 1;

        
        // Still one sub-line per step; only the count per row differs.
        for(int currentY = scanStartY; currentY <= scanEndY; currentY += 0x10000) {
            // Add new edges visible in the current scan line
            while (currentEdgeIndex < pointCount && edgeY[sortedIndex[currentEdgeIndex]] <= currentY + 0x8000) {
                // Same vertex handling as the 8x8 scan: edges whose far vertex is already passed
                // are removed, and those whose far vertex is below the sample point are added.
                int nextEdgeIndex;
                int prevEdgeIndex;
                int currentEdge = sortedIndex[currentEdgeIndex];
                
                // Find the next and previous edges, checking for separate shapes
                if (edgeFlags[currentEdge] == 1) {
                    nextEdgeIndex = currentEdge + 1;
                    while (nextEdgeIndex < pointCount && edgeFlags[nextEdgeIndex] != 1) nextEdgeIndex++;
                    prevEdgeIndex = nextEdgeIndex - 1;
                } else prevEdgeIndex = currentEdge - 1;
                
                // Check if the previous edge is visible
                if (edgeY[prevEdgeIndex] <= currentY - 0x8000) {
                    // Previous edge is invisible, remove it
                    if (c1i1 == prevEdgeIndex) {
                        c1i1 = -1;
                        // Move the second edge into the first slot
                        if (c1i2 != -1) {
                            c1x1 = c1x2;
                            c1dx1 = c1dx2;
                            c1i1 = c1i2;
                            c1i2 = -1;
                        }
                        // Move the spare edge into the second slot
                        if (c2i1 != -1) {
                            c1x2 = c2x1;
                            c1dx2 = c2dx1;
                            c1i2 = c2i1;
                            c2i1 = -1;
                        }
                    } else if (c1i2 == prevEdgeIndex) {
                        if (c2i1 == -1) c1i2 = -1;
                        else {
                            c1x2 = c2x1;
                            c1dx2 = c2dx1;
                            c1i2 = c2i1;
                            c2i1 = -1;
                        }
                    } else c2i1 = -1;
                    // Count 1 less active edge
                    activeEdgeCount--;

                } else if (edgeY[prevEdgeIndex] > currentY + 0x8000) {
                    // Find next edge
                    if (prevEdgeIndex == (pointCount - 1) || edgeFlags[prevEdgeIndex + 1] == 1) {
                        nextEdgeIndex = prevEdgeIndex - 1;
                        while (edgeFlags[nextEdgeIndex] != 1) nextEdgeIndex--;
                    } else {
                        nextEdgeIndex = prevEdgeIndex + 1;
                    }
                    
                    // Calculate the X value of the new edge
                    int edgeDx;
                    int edgeStartX;
                    int edgeIndex;
                    
                    // The slope of prev->next
                    if (edgeY[prevEdgeIndex] < edgeY[nextEdgeIndex]) {
                        // Same 16.16 slope; dy is nonzero for the same reason as in the 8x8 scan.
                        edgeDx = (int) ((((long) (edgeX[nextEdgeIndex] - edgeX[prevEdgeIndex])) << 32) / (edgeY[nextEdgeIndex] - edgeY[prevEdgeIndex]) >> 16);
                        edgeStartX = edgeX[prevEdgeIndex] + ((int) (((long) edgeDx) * (currentY + 0x8000 - edgeY[prevEdgeIndex]) >> 16)) + 0x8000;
                        edgeIndex = prevEdgeIndex;
                        
                    } else {
                        edgeDx = (int) ((((long) (edgeX[prevEdgeIndex] - edgeX[nextEdgeIndex])) << 32) / (edgeY[prevEdgeIndex] - edgeY[nextEdgeIndex]) >> 16);
                        edgeStartX = edgeX[nextEdgeIndex] + ((int) (((long) edgeDx) * (currentY + 0x8000 - edgeY[nextEdgeIndex]) >> 16)) + 0x8000;
                        edgeIndex = prevEdgeIndex;
                    }
                    
                    // Add the new edge to active list
                    if (c1i1 == -1) {
                        // Empty list, populate it
                        c1x1 = edgeStartX;
                        c1dx1 = edgeDx;
                        c1i1 = edgeIndex;
                                        
                    } else if (activeEdgeCount == 1) {
                        // If the new edge starts left of the current edge, shift the current edge down 1 index
                        // and add the new edge in this place
                        if (edgeStartX == c1x1) {
                            // Same start X value. Put this edge first if it moves further left
                            if (edgeStartX + edgeDx < c1x1 + c1dx1) {
                                c1i2 = c1i1;
                                c1x2 = c1x1;
                                c1dx2 = c1dx1;
                                c1i1 = edgeIndex;
                                c1x1 = edgeStartX;
                                c1dx1 = edgeDx;
                                
                            } else {
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                            }
                        } else if (edgeStartX < c1x1) {
                            c1i2 = c1i1;
                            c1x2 = c1x1;
                            c1dx2 = c1dx1;
                            c1i1 = edgeIndex;
                            c1x1 = edgeStartX;
                            c1dx1 = edgeDx;
                            
                        } else {
                            c1i2 = edgeIndex;
                            c1x2 = edgeStartX;
                            c1dx2 = edgeDx;
                        }
                    } else if (activeEdgeCount == 2) {
                        if (edgeStartX == c1x1) {
                            if (edgeStartX + edgeDx < c1x1 + c1dx1) {
                                // Move the second edge to the spare slot
                                if (c1i2 != -1) {
                                    c2x1 = c1x2;
                                    c2dx1 = c1dx2;
                                    c2i1 = c1i2;
                                }
                                // Add the edge
                                c1i2 = c1i1;
                                c1x2 = c1x1;
                                c1dx2 = c1dx1;
                                c1i1 = edgeIndex;
                                c1x1 = edgeStartX;
                                c1dx1 = edgeDx;
                            } else {
                                // Move the second edge to the spare slot
                                if (c1i2 != -1) {
                                    c2x1 = c1x2;
                                    c2dx1 = c1dx2;
                                    c2i1 = c1i2;
                                }
                                // Add the edge
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                            }
                        } else if (edgeStartX < c1x1) {
                            // Move the second edge to the spare slot
                            if (c1i2 != -1) {
                                c2x1 = c1x2;
                                c2dx1 = c1dx2;
                                c2i1 = c1i2;
                            }
                            // Add the edge
                            c1i2 = c1i1;
                            c1x2 = c1x1;
                            c1dx2 = c1dx1;
                            c1i1 = edgeIndex;
                            c1x1 = edgeStartX;
                            c1dx1 = edgeDx;
                            
                        } else if (edgeStartX == c1x2) {
                            if (edgeStartX + edgeDx < c1x2 + c1dx2) {
                                // Move the second edge to the spare slot
                                c2x1 = c1x2;
                                c2dx1 = c1dx2;
                                c2i1 = c1i2;
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                                
                            } else {
                                // Move the second edge to the spare slot
                                c2x1 = c1x2;
                                c2dx1 = c1dx2;
                                c2i1 = c1i2;
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                            }
                        } else if (edgeStartX < c1x2) {

                            // Move the second edge to the spare slot
                            c2x1 = c1x2;
                            c2dx1 = c1dx2;
                            c2i1 = c1i2;
                            c1i2 = edgeIndex;
                            c1x2 = edgeStartX;
                            c1dx2 = edgeDx;
                            
                        } else {
                            c2i1 = edgeIndex;
                            c2x1 = edgeStartX;
                            c2dx1 = edgeDx;
                        }
                    }
                    // Count 1 more active edge
                    activeEdgeCount++;
                }
                // Find next and previous edges connected to the current edge
                if (currentEdge == pointCount - 1 || edgeFlags[currentEdge + 1] == 1) {
                    nextEdgeIndex = currentEdge - 1;
                    while (edgeFlags[nextEdgeIndex] != 1) nextEdgeIndex--;
                } else {
                    nextEdgeIndex = currentEdge + 1;
                }
                
                // Check if the next edge is visible
                if (edgeY[nextEdgeIndex] <= currentY - 0x8000) {
                    // Next edge is invisible, remove it
                    if (c1i1 == currentEdge) {
                        c1i1 = -1;
                        // Move the second edge into the first slot
                        if (c1i2 != -1) {
                            c1x1 = c1x2;
                            c1dx1 = c1dx2;
                            c1i1 = c1i2;
                            c1i2 = -1;
                        }
                        // Move the spare edge into the second slot
                        if (c2i1 != -1) {
                            c1x2 = c2x1;
                            c1dx2 = c2dx1;
                            c1i2 = c2i1;
                            c2i1 = -1;
                        }
                    } else if (c1i2 == currentEdge) {
                        if (c2i1 == -1) c1i2 = -1;
                        else {
                            c1x2 = c2x1;
                            c1dx2 = c2dx1;
                            c1i2 = c2i1;
                            c2i1 = -1;
                        }
                    } else c2i1 = -1;
                    // Count 1 less active edge
                    activeEdgeCount--;

                } else if (edgeY[nextEdgeIndex] > currentY + 0x8000) {
                    // Find next edge
                    if (currentEdge == (pointCount - 1) || edgeFlags[currentEdge + 1] == 1) {
                        nextEdgeIndex = currentEdge - 1;
                        while (edgeFlags[nextEdgeIndex] != 1) nextEdgeIndex--;
                    } else {
                        nextEdgeIndex = currentEdge + 1;
                    }
                    
                    // Calculate the X value of the new edge
                    int edgeDx;
                    int edgeStartX;
                    int edgeIndex;
                    
                    // The slope of current->next
                    if (edgeY[currentEdge] < edgeY[nextEdgeIndex]) {
                        edgeDx = (int) ((((long) (edgeX[nextEdgeIndex] - edgeX[currentEdge])) << 32) / (edgeY[nextEdgeIndex] - edgeY[currentEdge]) >> 16);
                        edgeStartX = edgeX[currentEdge] + ((int) (((long) edgeDx) * (currentY + 0x8000 - edgeY[currentEdge]) >> 16)) + 0x8000;
                        edgeIndex = currentEdge;
                        
                    } else {
                        edgeDx = (int) ((((long) (edgeX[currentEdge] - edgeX[nextEdgeIndex])) << 32) / (edgeY[currentEdge] - edgeY[nextEdgeIndex]) >> 16);
                        edgeStartX = edgeX[nextEdgeIndex] + ((int) (((long) edgeDx) * (currentY + 0x8000 - edgeY[nextEdgeIndex]) >> 16)) + 0x8000;
                        edgeIndex = currentEdge;
                    }
                    
                    // Add the new edge to active list
                    if (c1i1 == -1) {
                        // Empty list, populate it
                        c1x1 = edgeStartX;
                        c1dx1 = edgeDx;
                        c1i1 = edgeIndex;
                                        
                    } else if (activeEdgeCount == 1) {
                        // If the new edge starts left of the current edge, shift the current edge down 1 index
                        // and add the new edge in this place
                        if (edgeStartX == c1x1) {
                            // Same start X value. Put this edge first if it moves further left
                            if (edgeStartX + edgeDx < c1x1 + c1dx1) {
                                c1i2 = c1i1;
                                c1x2 = c1x1;
                                c1dx2 = c1dx1;
                                c1i1 = edgeIndex;
                                c1x1 = edgeStartX;
                                c1dx1 = edgeDx;
                                
                            } else {
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                            }
                        } else if (edgeStartX < c1x1) {
                            c1i2 = c1i1;
                            c1x2 = c1x1;
                            c1dx2 = c1dx1;
                            c1i1 = edgeIndex;
                            c1x1 = edgeStartX;
                            c1dx1 = edgeDx;
                            
                        } else {
                            c1i2 = edgeIndex;
                            c1x2 = edgeStartX;
                            c1dx2 = edgeDx;
                        }
                    } else if (activeEdgeCount == 2) {
                        if (edgeStartX == c1x1) {
                            if (edgeStartX + edgeDx < c1x1 + c1dx1) {
                                // Move the second edge to the spare slot
                                if (c1i2 != -1) {
                                    c2x1 = c1x2;
                                    c2dx1 = c1dx2;
                                    c2i1 = c1i2;
                                }
                                // Add the edge
                                c1i2 = c1i1;
                                c1x2 = c1x1;
                                c1dx2 = c1dx1;
                                c1i1 = edgeIndex;
                                c1x1 = edgeStartX;
                                c1dx1 = edgeDx;
                            } else {
                                // Move the second edge to the spare slot
                                if (c1i2 != -1) {
                                    c2x1 = c1x2;
                                    c2dx1 = c1dx2;
                                    c2i1 = c1i2;
                                }
                                // Add the edge
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                            }
                        } else if (edgeStartX < c1x1) {
                            // Move the second edge to the spare slot
                            if (c1i2 != -1) {
                                c2x1 = c1x2;
                                c2dx1 = c1dx2;
                                c2i1 = c1i2;
                            }
                            // Add the edge
                            c1i2 = c1i1;
                            c1x2 = c1x1;
                            c1dx2 = c1dx1;
                            c1i1 = edgeIndex;
                            c1x1 = edgeStartX;
                            c1dx1 = edgeDx;
                            
                        } else if (edgeStartX == c1x2) {
                            if (edgeStartX + edgeDx < c1x2 + c1dx2) {
                                // Move the second edge to the spare slot
                                c2x1 = c1x2;
                                c2dx1 = c1dx2;
                                c2i1 = c1i2;
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                                
                            } else {
                                // Move the second edge to the spare slot
                                c2x1 = c1x2;
                                c2dx1 = c1dx2;
                                c2i1 = c1i2;
                                c1i2 = edgeIndex;
                                c1x2 = edgeStartX;
                                c1dx2 = edgeDx;
                            }
                        } else if (edgeStartX < c1x2) {

                            // Move the second edge to the spare slot
                            c2x1 = c1x2;
                            c2dx1 = c1dx2;
                            c2i1 = c1i2;
                            c1i2 = edgeIndex;
                            c1x2 = edgeStartX;
                            c1dx2 = edgeDx;
                            
                        } else {
                            c2i1 = edgeIndex;
                            c2x1 = edgeStartX;
                            c2dx1 = edgeDx;
                        }
                    }
                    // Count 1 more active edge
                    activeEdgeCount++;
                }
                currentEdgeIndex++;
            }
            // Add a fill-span if 2 edges are active
            if (activeEdgeCount == 2) {
                // Add coverage for all scan lines
                if (c1x1 < c1x2) {
                    // Needs exactly two active edges with left strictly before right.
                    addCoverageSpanFine(c1x1, c1x2);
                }
            }
            // Adjust current X values of the active edges
            c1x1 += c1dx1;
            c1x2 += c1dx2;
            // Update the small line counters
            if (slineCounter == smlines) {
                // Fires after every second sub-line. currentY >> 17 is the pixel row, e.g. 0x30000
                // gives row 1.
                blendCoverageFine((currentY >> 17) * stride);
                slineCounter = 0;
            } else slineCounter++;
            
        }
    }

    /**
     * Fine-mode span: the column is x >> 17 and the fine part is (x >> 16) & 1.
     */
    private final void addCoverageSpanFine(int xleft, int xright) {
        // Start and end cells
        int scx = xleft >> 17;
        // Subtracting the even part leaves only the low bit, 0 or 1.
        int scxfine = (xleft >> 16) - ((xleft >> 16) & ~1);
        int ecx = xright >> 17;
        int ecxfine = (xright >> 16) - ((xright >> 16) & ~1);
        // Correct any -ve coords
        if (scx < 0) scx = 0;
        // Add coverage
        byte[] cov = coverage;
        if (scx == ecx) {
            cov[scx] += ecxfine - scxfine;
        } else {
            cov[scx] += cellSize - scxfine;
            cov[ecx] += ecxfine;
        }
        // Adjust the clip cells for the current scan line
        if (scx < cursorBaseX) cursorBaseX = scx;
        // Widens the column range the row blend will visit.
        if (ecx > cursorBaseY) cursorBaseY = ecx;
        // Interior columns get 2 per sub-line, both sub-samples covered.
        for(int i = scx + 1, c = 2; i < ecx; i++) cov[i] += c;
    }
}
