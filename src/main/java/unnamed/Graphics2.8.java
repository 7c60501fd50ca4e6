package unnamed;

import com.belrera.util.GeoUtil;

// Software renderer that draws into an RGB int pixel buffer and works with 16.16 fixed-point
// coordinates.
public final class Graphics2 {
    private GameScreen pen;
    public int[] pixels;
    public int[] lineBuffer;
    private int[] edgeRecords;
    public int stride;
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    private int accumY;
    private int boundMaxY;
    private int accumX;
    private int bottomPadding;
    public long scaleX = 65536L;
    public long scaleY = 65536L;
    private static byte[] charIndex;
    public int alphaLimit;
    public int spacing;
    private int[] sortedIndex;
    private int[] edgeX;
    private int[] edgeY;
    private byte[] edgeFlags;
    private int pointCount;
    private byte[] initialFlags;
    public int fillColor;
    private int extent;
    public int color;

    /// Clips a path decoded from packed point data against the bounds into the edge buffers
    /// and tests whether the given point lies inside the resulting polygon.
    public final int renderCompressedPath(int mode, int cursorY, byte[] data, int dataOffset,
                                          int hitX, int hitY, int[] hitResult) {
        int xShift = mode;
        int originY = cursorY;

        // Read the initial starting coordinate pair.
        int word = (data[dataOffset++] & 0xFF) << 16
                      | (data[dataOffset++] & 0xFF) << 8
                      | (data[dataOffset++] & 0xFF);
        // Each record is three bytes read as a 24-bit word. Bits 22-23 hold the point type, bits
        // 11-21 a signed 11-bit x and bits 0-10 a signed 11-bit y, so each axis spans -1024 to
        // 1023 whole units.
        int rawX = word >> 11 & 0x7FF;
        // Bit 0x400 is the sign of the 11-bit field, and filling the upper bits makes 0x7FF read
        // as -1 and 0x400 as -1024. The shift by 16 then turns whole units into 16.16 fixed point.
        if ((rawX & 0x400) != 0) {
            rawX |= 0xFFFFF800;
        }
        rawX <<= 16;
        int rawY = word & 0x7FF;
        if ((rawY & 0x400) != 0) {
            rawY |= 0xFFFFF800;
        }
        rawY <<= 16;

        // Convert the raw fixed-point coordinates to screen-space.
        int targetX = (int)(rawX * scaleX >> 16) + xShift;
        int targetY = (int)(rawY * scaleY >> 16) + cursorY;
        // The first stride flags are reset on every call. A flag of 1 is set at the vertex index
        // where a sub-polygon begins.
        System.arraycopy(initialFlags, 0, edgeFlags, 0, stride);

        boolean firstSegment = true;
        boolean pathComplete = false;
        pointCount = 0;
        edgeFlags[0] = 1;
        int segmentStartIndex = 0;

        while (!pathComplete) {
            // Advance cursor and read the point that follows.
            xShift = targetX;
            cursorY = targetY;

            int dx, dy, pointType;
            // On the first pass nothing is read and the segment runs from the start point to
            // itself, so the clip below adds the start point only when it lies inside the bounds.
            if (firstSegment) {
                firstSegment = false;
            } else {
                word = (data[dataOffset++] & 0xFF) << 16
                          | (data[dataOffset++] & 0xFF) << 8
                          | (data[dataOffset++] & 0xFF);
                // The word is at most 24 bits wide, so the type is never negative.
                pointType = word >> 22;
                dx = word >> 11 & 0x7FF;
                if ((dx & 0x400) != 0) {
                    dx |= 0xFFFFF800;
                }
                dx <<= 16;
                dy = word & 0x7FF;
                if ((dy & 0x400) != 0) {
                    dy |= 0xFFFFF800;
                }
                dy <<= 16;

                if (pointType == 0) {
                    // Regular line segment to the next point.
                    targetX = (int)(dx * scaleX >> 16) + mode;
                    targetY = (int)(dy * scaleY >> 16) + originY;

                } else if (pointType == 1) {
                    // Move without drawing (start a new sub-polygon).
                    if (segmentStartIndex == pointCount - 1) {
                        // The previous sub-polygon holds a single point: drop it.
                        pointCount--;
                    }
                    segmentStartIndex = pointCount;
                    edgeFlags[pointCount] = 1;

                    targetX = (int)(dx * scaleX >> 16) + mode;
                    targetY = (int)(dy * scaleY >> 16) + originY;
                    // With start and target equal, the clip below adds just the new start point,
                    // if it lies inside the bounds.
                    xShift = targetX;
                    cursorY = targetY;

                } else if (pointType == 2) {
                    if (segmentStartIndex == pointCount - 1) {
                        // Only one point in the current segment — undo the last vertex.
                        pointCount--;
                        edgeFlags[pointCount] = 0;
                        // Searches sortedIndex for the removed vertex index and shifts the later
                        // entries down over it. If none matches, entry 0 is removed.
                        int removeIdx = 0;
                        int maxIdx = pointCount;
                        int i = 0;
                        while (i <= pointCount) {
                            if (sortedIndex[i] == maxIdx) {
                                removeIdx = i;
                                break;
                            }
                            i++;
                        }
                        System.arraycopy(sortedIndex, removeIdx + 1, sortedIndex, removeIdx, pointCount - removeIdx);
                        // This closing point is not clipped, and the loop ends here.
                        pathComplete = true;
                        continue;
                    } else {
                        // End of path: add the final point and close.
                        targetX = (int)(dx * scaleX >> 16) + mode;
                        targetY = (int)(dy * scaleY >> 16) + originY;
                        pathComplete = true;
                    }
                }
            }

            // Clip the segment from (xShift,cursorY) to (targetX,targetY) against the bounds.
            int deltaX = targetX - xShift;
            int deltaY = targetY - cursorY;

            // Decide which x-boundary and y-boundary are "low" and "high".
            boolean altBounds = deltaX <= 0
                && (deltaX != 0 || xShift <= accumX);
            int lowX;
            int highX;
            if (altBounds) {
                lowX = accumX;
                highX = accumY;
            } else {
                lowX = accumY;
                highX = accumX;
            }

            int lowY;
            int highY;
            if (deltaY <= 0 && (deltaY != 0 || cursorY <= bottomPadding)) {
                lowY = bottomPadding;
                highY = boundMaxY;
            } else {
                lowY = boundMaxY;
                highY = bottomPadding;
            }

            // Re-pick the bounds by the direction of the segment.
            if (deltaY > 0) {
                lowY = boundMaxY;
                highY = bottomPadding;
            } else if (deltaY < 0) {
                lowY = bottomPadding;
                highY = boundMaxY;
            } else {
                // Special case: pure horizontal segment.
                if (targetX > xShift) {
                    lowX = accumY;
                    highX = accumX;
                } else {
                    lowX = accumX;
                    highX = accumY;
                }
            }

            // Compute the parametric t-values at each boundary.
            int tAxisX;
            if (deltaX != 0) {
                // t is a 16.16 fraction of the segment, where 0 is its start and 65536 its end.
                // Example: lowX - xShift = 5.0 and deltaX = 10.0 give 32768, halfway.
                tAxisX = (int)(((long)(lowX - xShift) << 32) / deltaX >> 16);
            } else {
                // An axis the segment runs parallel to gets the lowest possible t, so the other
                // axis decides the entry.
                tAxisX = Integer.MIN_VALUE;
            }
            int tAxisY;
            if (deltaY != 0) {
                tAxisY = (int)(((long)(lowY - cursorY) << 32) / deltaY >> 16);
            } else {
                tAxisY = Integer.MIN_VALUE;
            }
            int tEnterMin;
            int tExitMax;
            // tEnterMin is where the segment enters its first slab, and tExitMax is where it has
            // entered both.
            if (tAxisX < tAxisY) {
                tEnterMin = tAxisX;
                tExitMax = tAxisY;
            } else {
                tEnterMin = tAxisY;
                tExitMax = tAxisX;
            }

            // A first entry beyond t = 1.0 means the segment never reaches either slab, and
            // nothing is added.
            if (65536 >= tEnterMin) {
                // An entry after the start means the segment begins beyond the corner of the two
                // low boundaries, and that corner is added as a turning vertex.
                if (tEnterMin > 0) {
                    edgeX[pointCount] = lowX;
                    int yIdx = pointCount;
                    edgeY[yIdx] = lowY;
                    pointCount++;
                }

                if (65536 >= tExitMax) {
                    int tExitX;
                    if (deltaX != 0) {
                        tExitX = (int)(((long)(highX - xShift) << 32) / deltaX >> 16);
                    } else if (accumY <= xShift && xShift <= accumX) {
                        tExitX = Integer.MAX_VALUE;
                    } else {
                        tExitX = Integer.MIN_VALUE;
                    }
                    int tExitY;
                    if (deltaY != 0) {
                        tExitY = (int)(((long)(highY - cursorY) << 32) / deltaY >> 16);
                    } else if (boundMaxY <= cursorY && cursorY <= bottomPadding) {
                        tExitY = Integer.MAX_VALUE;
                    } else {
                        tExitY = Integer.MIN_VALUE;
                    }
                    int tExitLast;
                    if (tExitX < tExitY) {
                        tExitLast = tExitX;
                    } else {
                        tExitLast = tExitY;
                    }

                    // Nothing is added when the segment has left a slab at or before its start.
                    if (tExitMax > 0 || tExitLast > 0) {
                        // Entering both slabs before leaving either means part of the segment is
                        // visible. The entry point is added, then either the exit point or the
                        // segment's own end.
                        if (tExitMax <= tExitLast) {
                            if (tExitMax > 0) {
                                int t0Idx;
                                if (tAxisX > tAxisY) {
                                    t0Idx = pointCount;
                                    edgeX[t0Idx] = lowX;
                                    // Entering x last puts the entry on lowX, with y interpolated
                                    // at that t.
                                    edgeY[t0Idx] = cursorY + (int)((long) tAxisX * deltaY >> 16);
                                    pointCount++;
                                } else {
                                    t0Idx = pointCount;
                                    edgeX[t0Idx] = xShift + (int)((long) tAxisY * deltaX >> 16);
                                    edgeY[t0Idx] = lowY;
                                    pointCount++;
                                }
                            }

                            if (65536 > tExitLast) {
                                if (tExitX < tExitY) {
                                    int idx2 = pointCount;
                                    edgeX[idx2] = highX;
                                    edgeY[idx2] = cursorY + (int)((long) tExitX * deltaY >> 16);
                                    pointCount++;
                                } else {
                                    int idx2 = pointCount;
                                    edgeX[idx2] = xShift + (int)((long) tExitY * deltaX >> 16);
                                    edgeY[idx2] = highY;
                                    pointCount++;
                                }
                            } else {
                                // An exit at or after t = 1.0 means the end point is inside and is
                                // added as is.
                                int idx2 = pointCount;
                                edgeX[idx2] = targetX;
                                edgeY[idx2] = targetY;
                                pointCount++;
                            }
                        } else {
                            // The segment leaves one slab before entering the other, so it passes
                            // outside a corner. That corner is added to keep the clipped outline
                            // closed.
                            if (tAxisX > tAxisY) {
                                edgeX[pointCount] = lowX;
                                edgeY[pointCount] = highY;
                                pointCount++;
                            } else {
                                edgeX[pointCount] = highX;
                                edgeY[pointCount] = lowY;
                                pointCount++;
                            }
                        }
                    }
                }
            }
        }

        int finalIndex = dataOffset;
        // A hit already in hitResult[0] is kept, and the test runs only on an outline of at least
        // three vertices.
        if (pointCount > 2 && hitResult[0] == 0) {
            hitResult[0] = isInsidePolygon(hitX, hitY) ? 1 : 0;
        }
        // Returns the offset just past the last record read, so the caller can continue from
        // there.
        return finalIndex;
    }

    /// Tests whether the given point lies inside the band of half-width extent around any
    /// segment of a path decoded from packed point data. Each band is clipped against the
    /// bounds into the edge buffers before the test.
    public final int renderCompressedCurve(int mode, int cursorY, byte[] data, int dataOffset,
                                           int hitX, int hitY, int[] hitResult) {
        System.arraycopy(initialFlags, 0, edgeFlags, 0, stride);

        // Read the start coordinate.
        int word = (data[dataOffset++] & 0xFF) << 16
                      | (data[dataOffset++] & 0xFF) << 8
                      | (data[dataOffset++] & 0xFF);
        int firstRawX = word >> 11 & 0x7FF;
        if ((firstRawX & 0x400) != 0) {
            firstRawX |= 0xFFFFF800;
        }
        firstRawX <<= 16;
        int firstRawY = word & 0x7FF;
        if ((firstRawY & 0x400) != 0) {
            firstRawY |= 0xFFFFF800;
        }
        firstRawY <<= 16;

        // Convert to screen coordinates.
        int prevX = (int)(firstRawX * scaleX >> 16) + mode;
        int prevY = (int)(firstRawY * scaleY >> 16) + cursorY;

        // Loop reading segments until end-of-path.
        boolean pathComplete = false;
        while (!pathComplete) {
            // The buffer is reset for every segment and tested on its own, so the bands of
            // different segments are never merged into one outline.
            pointCount = 0;
            edgeFlags[0] = 1;

            int startX = prevX;
            int startY = prevY;

            // Read the command word.
            int cmdWord = (data[dataOffset++] & 0xFF) << 16
                          | (data[dataOffset++] & 0xFF) << 8
                          | (data[dataOffset++] & 0xFF);
            int cmdType = cmdWord >> 22;
            int cmdRawX = cmdWord >> 11 & 0x7FF;
            if ((cmdRawX & 0x400) != 0) {
                cmdRawX |= 0xFFFFF800;
            }
            cmdRawX <<= 16;
            int cmdRawY = cmdWord & 0x7FF;
            if ((cmdRawY & 0x400) != 0) {
                cmdRawY |= 0xFFFFF800;
            }
            cmdRawY <<= 16;

            if (cmdType == 0) {
                // Line segment to the next point.
                prevX = (int)(cmdRawX * scaleX >> 16) + mode;
                prevY = (int)(cmdRawY * scaleY >> 16) + cursorY;

            } else if (cmdType == 1) {
                // Move cursor without drawing: the segment starts and ends at the new point.
                edgeFlags[pointCount] = 1;
                startX = (int)(cmdRawX * scaleX >> 16) + mode;
                startY = (int)(cmdRawY * scaleY >> 16) + cursorY;
                prevX = startX;
                prevY = startY;

            } else if (cmdType == 2) {
                // Final point and close.
                prevX = (int)(cmdRawX * scaleX >> 16) + mode;
                prevY = (int)(cmdRawY * scaleY >> 16) + cursorY;
                pathComplete = true;
            }

            int endX = prevX;
            int endY = prevY;

            // Swap endpoints so start.x <= end.x
            if (startX > prevX) {
                int tmp = prevX;
                prevX = startX;
                startX = tmp;
                tmp = prevY;
                prevY = startY;
                startY = tmp;
            }

            int dx = prevX - startX;
            int dy = prevY - startY;

            // Four corners of the band of half-width extent around the segment:
            // c1 and c3 lie on one side of it, c2 and c4 on the other.
            int c1x, c1y, c2x, c2y, c3x, c3y, c4x, c4y;

            if (dx == 0) {
                c1x = startX - extent;
                c1y = startY;
                c2x = startX + extent;
                c2y = startY;
                c3x = prevX - extent;
                c3y = prevY;
                c4x = prevX + extent;
                c4y = prevY;
            } else if (dy == 0) {
                c1x = startX;
                c1y = startY + extent;
                c2x = startX;
                c2y = startY - extent;
                c3x = prevX;
                c3y = prevY + extent;
                c4x = prevX;
                c4y = prevY - extent;
            } else {
                // Slope dy/dx in 16.16. For example, dy = 3.0 and dx = 2.0 give 98304 (1.5).
                long line = ((long) dy << 32) / dx >> 16;
                long perp;
                // 8323072 is 127.0. Up to that slope, slope squared plus 1.0 stays below 2^31 in
                // 16.16 (127² + 1 = 16130 whole units).
                if (line <= 8323072L && line >= -8323072L) {
                    // Dividing 2^48 by a 16.16 value and shifting right by 16 gives that value's
                    // 16.16 reciprocal, so perp is 1/sqrt(1 + slope²). Slope 1.0 gives about 46341
                    // (0.707).
                    perp = 281474976710656L / GeoUtil.sqrt((line * line >> 16) + 65536L) >> 16;
                } else {
                    perp = 281474976710656L / (GeoUtil.sqrtFine((line * line >> 16) + 65536L >> 8) << 8) >> 16;
                }
                // Offset perpendicular to the segment, scaled to extent.
                int normalY = (int)(extent * perp >> 16);
                int normalX = (int)(line * normalY >> 16);
                c1x = startX + normalX;
                c1y = startY - normalY;
                c2x = startX - normalX;
                c2y = startY + normalY;
                c3x = prevX + normalX;
                c3y = prevY - normalY;
                c4x = prevX - normalX;
                c4y = prevY + normalY;
            }

            // Clip the four edges of the band against the bounds.
            for (int q = 0; q < 4; q++) {
                int edgeXStart, edgeYStart, edgeXEnd, edgeYEnd;
                switch (q) {
                    case 0:
                        edgeXStart = c2x; edgeYStart = c2y;
                        edgeXEnd = c1x;   edgeYEnd = c1y;
                        break;
                    case 1:
                        edgeXStart = c1x; edgeYStart = c1y;
                        edgeXEnd = c3x;   edgeYEnd = c3y;
                        break;
                    case 2:
                        edgeXStart = c3x; edgeYStart = c3y;
                        edgeXEnd = c4x;   edgeYEnd = c4y;
                        break;
                    case 3:
                        edgeXStart = c4x; edgeYStart = c4y;
                        edgeXEnd = c2x;   edgeYEnd = c2y;
                        break;
                    default:
                        continue;
                }
                int edgeDX = edgeXEnd - edgeXStart;
                int edgeDY = edgeYEnd - edgeYStart;

                int lowX1, highX1;
                // This is the same slab clipping as in renderCompressedPath, applied to each band
                // edge in turn, all into one outline.
                if (edgeDX <= 0 && (edgeDX != 0 || edgeXStart <= accumX)) {
                    lowX1 = accumX;
                    highX1 = accumY;
                } else {
                    lowX1 = accumY;
                    highX1 = accumX;
                }

                int lowY1, highY1;
                if (edgeDY <= 0 && (edgeDY != 0 || edgeYStart <= bottomPadding)) {
                    lowY1 = bottomPadding;
                    highY1 = boundMaxY;
                } else {
                    lowY1 = boundMaxY;
                    highY1 = bottomPadding;
                }

                if (edgeDY > 0) {
                    lowY1 = boundMaxY;
                    highY1 = bottomPadding;
                } else if (edgeDY < 0) {
                    lowY1 = bottomPadding;
                    highY1 = boundMaxY;
                } else if (edgeXEnd > edgeXStart) {
                    lowX1 = accumY;
                    highX1 = accumX;
                } else {
                    lowX1 = accumX;
                    highX1 = accumY;
                }

                int tAxisX1;
                if (edgeDX != 0) {
                    tAxisX1 = (int)(((long)(lowX1 - edgeXStart) << 32) / edgeDX >> 16);
                } else {
                    tAxisX1 = Integer.MIN_VALUE;
                }
                int tAxisY1;
                if (edgeDY != 0) {
                    tAxisY1 = (int)(((long)(lowY1 - edgeYStart) << 32) / edgeDY >> 16);
                } else {
                    tAxisY1 = Integer.MIN_VALUE;
                }

                int tMin1, tMax1;
                if (tAxisX1 < tAxisY1) {
                    tMin1 = tAxisX1;
                    tMax1 = tAxisY1;
                } else {
                    tMin1 = tAxisY1;
                    tMax1 = tAxisX1;
                }

                if (65536 >= tMin1) {
                    if (tMin1 > 0) {
                        edgeX[pointCount] = lowX1;
                        edgeY[pointCount] = lowY1;
                        pointCount++;
                    }

                    if (65536 >= tMax1) {
                        int tAX, tAY;
                        if (edgeDX != 0) {
                            tAX = (int)(((long)(highX1 - edgeXStart) << 32) / edgeDX >> 16);
                        } else if (accumY <= edgeXStart && edgeXStart <= accumX) {
                            tAX = Integer.MAX_VALUE;
                        } else {
                            tAX = Integer.MIN_VALUE;
                        }
                        if (edgeDY != 0) {
                            tAY = (int)(((long)(highY1 - edgeYStart) << 32) / edgeDY >> 16);
                        } else if (boundMaxY <= edgeYStart && edgeYStart <= bottomPadding) {
                            tAY = Integer.MAX_VALUE;
                        } else {
                            tAY = Integer.MIN_VALUE;
                        }

                        int tLast;
                        if (tAX < tAY) {
                            tLast = tAX;
                        } else {
                            tLast = tAY;
                        }

                        if (tMax1 > 0 || tLast > 0) {
                            if (tMax1 <= tLast) {
                                if (tMax1 > 0) {
                                    if (tAxisX1 > tAxisY1) {
                                        edgeX[pointCount] = lowX1;
                                        edgeY[pointCount] = edgeYStart + (int)((long) tAxisX1 * edgeDY >> 16);
                                        pointCount++;
                                    } else {
                                        edgeX[pointCount] = edgeXStart + (int)((long) tAxisY1 * edgeDX >> 16);
                                        edgeY[pointCount] = lowY1;
                                        pointCount++;
                                    }
                                }

                                if (65536 > tLast) {
                                    if (tAX < tAY) {
                                        edgeX[pointCount] = highX1;
                                        edgeY[pointCount] = edgeYStart + (int)((long) tAX * edgeDY >> 16);
                                        pointCount++;
                                    } else {
                                        edgeX[pointCount] = edgeXStart + (int)((long) tAY * edgeDX >> 16);
                                        edgeY[pointCount] = highY1;
                                        pointCount++;
                                    }
                                } else {
                                    edgeX[pointCount] = edgeXEnd;
                                    edgeY[pointCount] = edgeYEnd;
                                    pointCount++;
                                }
                            } else {
                                if (tAxisX1 > tAxisY1) {
                                    edgeX[pointCount] = lowX1;
                                    edgeY[pointCount] = highY1;
                                    pointCount++;
                                } else {
                                    edgeX[pointCount] = highX1;
                                    edgeY[pointCount] = lowY1;
                                    pointCount++;
                                }
                            }
                        }
                    }
                }
            }

            // Test if the hit point is inside the polygon built for this segment.
            if (pointCount > 2 && hitResult[0] == 0) {
                hitResult[0] = isInsidePolygon(hitX, hitY) ? 1 : 0;
            }

            // Continue from the segment's end as read, not as swapped.
            prevX = endX;
            prevY = endY;
        }

        return dataOffset;
    }

    /// Tests whether the given point lies within a square around a single point decoded from
    /// packed data; the square is smaller when hitRadiusPacked exceeds 15.
    public final int hitTestPath(int mode, int cursorY, byte[] data, int dataOffset,
                                 int hitX, int hitY, int hitRadiusPacked, int[] hitResult) {
        int raw = (data[dataOffset++] & 0xFF) << 16
                    | (data[dataOffset++] & 0xFF) << 8
                    | (data[dataOffset++] & 0xFF);

        int rawX = raw >> 11 & 0x7FF;
        if ((rawX & 0x400) != 0) {
            rawX |= 0xFFFFF800;
        }
        rawX <<= 16;
        int rawY = raw & 0x7FF;
        if ((rawY & 0x400) != 0) {
            rawY |= 0xFFFFF800;
        }
        rawY <<= 16;

        rawX = (int)(rawX * scaleX >> 16) + mode;
        rawY = (int)(rawY * scaleX >> 16) + cursorY;
        // Adding 32768 before the shift rounds to the nearest whole unit, so 2.5 (163840) becomes
        // 3.0 (196608).
        rawX = rawX + 32768 >> 16 << 16;
        rawY = rawY + 32768 >> 16 << 16;

        dataOffset += 1;  // skip the record's fourth byte

        int boundsW;
        int boundsH;

        // 786432 is 12.0 and 1048576 is 16.0 units on either side of the point.
        if (hitRadiusPacked > 15) {
            boundsW = 786432;
            boundsH = 786432;
        } else {
            boundsW = 1048576;
            boundsH = 1048576;
        }

        // The bounds are inclusive. Only a hit sets hitResult[0], and a miss leaves it as it was.
        if (hitX >= rawX - boundsW && hitX <= rawX + boundsW
            && hitY >= rawY - boundsH && hitY <= rawY + boundsH) {
            hitResult[0] = 1;
        }

        return dataOffset;
    }

    /// Draws a single bordered digit-badge at position (bx, by); 10 shows "*" and 11 shows "#".
    public final void drawLabel(int bx, int by, int digit) {
        // The badge is square and six pixels larger than alphaLimit.
        int boxW = alphaLimit + 6;
        int boxH = boxW;

        char[] label;
        if (digit == 10) {
            label = "*".toCharArray();
        } else if (digit == 11) {
            label = "#".toCharArray();
        } else {
            label = String.valueOf(digit).toCharArray();
        }

        int textW = measureText(label, 0, label.length - 1);
        // The side margin is halved with truncation, so totalW can be one less than boxW. For
        // example, boxW 16 and textW 7 give margins of 4 and a width of 15.
        int totalW = (boxW - textW >> 1) + textW + (boxW - textW >> 1);
        int startX = boxW - textW >> 1;

        // Solid black border fill.
        fillColor = 0;
        // The gradient below overwrites everything but the outermost one-pixel ring, which stays
        // black.
        drawClippedRect(bx, by, totalW, boxH);

        // Gray gradient that darkens downwards and to the right.
        int fillX = bx + 1;
        int fillY = by + 1;
        int fillW = totalW - 2;
        int fillH = boxH - 2;
        for (int row = 0; row < fillH; row++) {
            // The three channels are equal, so the fill is gray. Each row and each column lowers
            // it by 255/64; row 32 at column 0 gives 128.
            int rGray = 255 + row * -255 / 64;
            int gGray = 255 + row * -255 / 64;
            int bGray = 255 + row * -255 / 64;
            for (int col = 0; col < fillW; col++) {
                int rPixel = rGray + col * -255 / 64;
                int gPixel = gGray + col * -255 / 64;
                int bPixel = bGray + col * -255 / 64;
                // Each pixel is checked against the inclusive clip rectangle, so a badge partly
                // outside it still draws its visible part.
                if (fillX + col >= clipLeft && fillX + col <= clipRight) {
                    if (fillY + row >= clipTop && fillY + row <= clipBottom) {
                        pixels[fillX + col + stride * (fillY + row)]
                            = (rPixel << 16) + (gPixel << 8) + bPixel;
                    }
                }
            }
        }

        // Draw the label text centred inside the badge.
        color = 0;
        drawTextToPixels(label, bx + startX, fillY + 2 + alphaLimit);
    }

    /// Dims the region from (x0,y0) to (x1,y1) by multiplying every pixel’s channels by 76/256.
    public final void dimRegion(int x0, int y0, int x1, int y1) {
        // Both corners are inclusive and no clip check is made, so the region must lie inside the
        // buffer.
        for (int row = y0; row <= y1; row++) {
            for (int col = x0; col <= x1; col++) {
                int idx = col + stride * row;

                // Multiply each 8-bit channel of the 24-bit RGB int by 76/256.
                int rChannel = ((pixels[idx] & 0xFF0000) >> 8) * 76 & 0xFF0000;
                int gChannel = (pixels[idx] >> 8 & 0xFF) * 76 & 0xFF00;
                int bChannel = (pixels[idx] & 0xFF) * 76 >> 8;

                // Bits 24-31 are dropped from every dimmed pixel.
                pixels[idx] = rChannel | gChannel | bChannel;
            }
        }
    }

    /// Approximates a curve from start to end by recursive midpoint displacement: the midpoint
    /// is pushed sideways by controlX (to the “negative” side), which shrinks to a quarter per
    /// level until it is at most half a unit and the segment is passed to clipPoint.
    private int subdividePathNeg(int startX, int startY, int endX, int endY,
                                 long controlX, int state) {
        // controlX is 16.16, and the recursion stops at half a unit (32768). Because it drops to a
        // quarter each level, 8.0 goes to 2.0 and then 0.5, giving four straight pieces.
        if ((controlX < 0L ? -controlX : controlX) <= 32768L) {
            int result = clipPoint(startX, startY, endX, endY, state);
            return result;
        }

        long dx = endX - startX;
        long dy = endY - startY;
        long midX = (long) startX + (dx >> 1);
        long midY = (long) startY + (dy >> 1);
        long halfCtrl = controlX >> 2;

        // Segment length by eight Newton steps on sqrt(dx^2+dy^2).
        long dist2 = (dx * dx >> 16) + (dy * dy >> 16);
        // dist2 is the squared length in 16.16, and Newton's method refines its root starting from
        // (dist2 + 1.0) / 2. For a zero-length segment each step halves the estimate, so it ends
        // at 128 rather than 0.
        long sqrtApprox = (dist2 + 65536L) >> 1;
        for (int i = 0; i < 8; i++) {
            sqrtApprox = (sqrtApprox + ((dist2 << 32) / sqrtApprox >> 16)) >> 1;
        }

        // Scale the direction vector to the displacement length.
        if (sqrtApprox != 0L) {
            // offsetLen is controlX divided by the length, so the scaled (dx, dy) points along the
            // segment and is controlX long.
            long offsetLen = (controlX << 32) / sqrtApprox >> 16;
            dx = offsetLen * dx >> 16;
            dy = offsetLen * dy >> 16;
        }

        // (-dy, dx) is the direction turned a quarter. For (0,0)→(10.0,0) with controlX 2.0 the
        // midpoint moves to (5.0, 2.0).
        int perpX = (int)(midX - dy);
        int perpY = (int)(midY + dx);

        // Recursively subdivide both halves.
        int inner = subdividePathNeg(startX, startY, perpX, perpY, halfCtrl, state);
        return subdividePathNeg(perpX, perpY, endX, endY, halfCtrl, inner);
    }

    /// Same subdivision as subdividePathNeg, with the midpoint pushed to the “positive” side.
    private int subdividePathPos(int startX, int startY, int endX, int endY,
                                 long controlX, int state) {
        if ((controlX < 0L ? -controlX : controlX) <= 32768L) {
            int result = clipPoint(startX, startY, endX, endY, state);
            return result;
        }

        long dx = endX - startX;
        long dy = endY - startY;
        long midX = (long) startX + (dx >> 1);
        long midY = (long) startY + (dy >> 1);
        long halfCtrl = controlX >> 2;

        long dist2 = (dx * dx >> 16) + (dy * dy >> 16);
        long sqrtApprox = (dist2 + 65536L) >> 1;
        for (int i = 0; i < 8; i++) {
            sqrtApprox = (sqrtApprox + ((dist2 << 32) / sqrtApprox >> 16)) >> 1;
        }

        if (sqrtApprox != 0L) {
            long offsetLen = (controlX << 32) / sqrtApprox >> 16;
            dx = offsetLen * dx >> 16;
            dy = offsetLen * dy >> 16;
        }

        // This is the opposite turn to subdividePathNeg; the same example gives (5.0, -2.0).
        int perpX = (int)(midX + dy);
        int perpY = (int)(midY - dx);

        int inner = subdividePathPos(startX, startY, perpX, perpY, halfCtrl, state);
        return subdividePathPos(perpX, perpY, endX, endY, halfCtrl, inner);
    }

    /// Same subdivision as subdividePathPos, recursing into itself.
    private int subdividePathPosAlt(int startX, int startY, int endX, int endY,
                                    long controlX, int state) {
        if ((controlX < 0L ? -controlX : controlX) <= 32768L) {
            int result = clipPoint(startX, startY, endX, endY, state);
            return result;
        }

        long dx = endX - startX;
        long dy = endY - startY;
        long midX = (long) startX + (dx >> 1);
        long midY = (long) startY + (dy >> 1);
        long halfCtrl = controlX >> 2;

        long dist2 = (dx * dx >> 16) + (dy * dy >> 16);
        long sqrtApprox = (dist2 + 65536L) >> 1;
        for (int i = 0; i < 8; i++) {
            sqrtApprox = (sqrtApprox + ((dist2 << 32) / sqrtApprox >> 16)) >> 1;
        }

        if (sqrtApprox != 0L) {
            long offsetLen = (controlX << 32) / sqrtApprox >> 16;
            dx = offsetLen * dx >> 16;
            dy = offsetLen * dy >> 16;
        }

        int perpX = (int)(midX + dy);
        int perpY = (int)(midY - dx);

        int inner = subdividePathPosAlt(startX, startY, perpX, perpY, halfCtrl, state);
        return subdividePathPosAlt(perpX, perpY, endX, endY, halfCtrl, inner);
    }
}
