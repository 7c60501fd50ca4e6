package unnamed;

// Routines that decode packed outline coordinates and clip points and line segments against a
// rectangle. addPoint(int, int), removeLastPoint() and applyBlur(int, int, int) are declared in
// the other parts of this class.
public final class Graphics2 {

    private GameScreen pen;
    private int[] coords;
    public int stride;
    public int clipRight;
    public int clipBottom;
    private int accumY;
    private int boundMaxY;
    private int accumX;
    private int bottomPadding;
    private int clipMinX;
    private int clipMinY;
    private int clipMaxX;
    private int clipMaxY;
    public long scaleX = 65536L;
    public long scaleY = 65536L;

    private static short[] advances;
    private static short[][] contourXs;

    private int[] edgeX;
    private int[] edgeY;
    private byte[] edgeFlags;
    private int pointCount;
    private int[] indexBuffer;
    private byte[] initialFlags;
    private int lastPointX;
    private int curDistance;
    /**
     * Indexed by a 4-bit outcode. Adding the entry for one side (1, 2, 4 or 8) to a corner code
     * swaps that corner's opposite side for this one. For example, 3 + neighborOffsets[4] = 6
     * turns corner 3 into corner 6. Corner masks 3, 6, 9 and 12 hold 1, which is how a combined
     * side mask is recognised as a corner.
     */
    private final int[] neighborOffsets = {
        0, -3, -6, 1,
        3, 0, 1, 0,
        6, 1, 0, 0,
        1, 0, 0, 0
    };
    /**
     * Maps a corner mask to the switch cases that add a rectangle corner: 12 gives 0 (accumY,
     * boundMaxY), 9 gives 1 (accumX, boundMaxY), 6 gives 2 (accumY, bottomPadding) and 3 gives 3
     * (accumX, bottomPadding). Every other mask gives -1, so nothing is added.
     */
    private final int[] edgeIndices = {
        -1, -1, -1, 3,
        -1, -1, 2, -1,
        -1, 1, -1, -1,
        0, -1, -1, -1
    };
    private int segStartX;
    private int segStartY;
    private int segEndX;
    private int segEndY;

    /**
     * Decodes one outline from cursor, clips it against accumY..accumX by
     * boundMaxY..bottomPadding, and adds the surviving points and wrapped corners with addPoint.
     */
    private int decodeOutline(int originX, int originY, byte[] data, int cursor) {
        // Each record is three bytes read big-endian. Bits 22-23 hold the opcode, bits 11-21 an
        // 11-bit two's-complement x offset and bits 0-10 the y offset. The opcode of this first
        // record is ignored.
        int header = (data[cursor++] & 0xFF) << 16 | (data[cursor++] & 0xFF) << 8 | (data[cursor++] & 0xFF);
        int opcode = 0;
        int deltaX;
        int signedX;
        signedX = deltaX = (header >> 11) & 0x7FF;
        // Sign-extends from bit 10, giving -1024..1023: field 0x7FF becomes -1 and 0x400 becomes
        // -1024.
        if ((deltaX & 0x400) != 0) {
            signedX = 0xFFFFF800 | deltaX;
        }

        signedX <<= 16;
        int deltaY;
        int signedY;
        signedY = deltaY = header & 0x7FF;
        if ((deltaY & 0x400) != 0) {
            signedY = 0xFFFFF800 | deltaY;
        }

        signedY <<= 16;
        // Offsets become 16.16 fixed point, and scaleX is 16.16 as well (65536 = 1.0). With the
        // default scale a field of 3 adds 3 << 16 = 196608. The product is long because 65536 *
        // (1023 << 16) is about 2^42.
        int pointX = originX + (int)(scaleX * signedX >> 16);
        int pointY = originY + (int)(scaleY * signedY >> 16);

        // edgeFlags[0..stride-1] is reset from initialFlags before this outline marks its contour
        // starts, so stride must not exceed either array's length.
        System.arraycopy(initialFlags, 0, edgeFlags, 0, stride);

        boolean running = true;
        pointCount = 0;
        edgeFlags[0] = 1;
        lastPointX = 0x7FFFFFFF;
        int closeIndex = 0;
        int curX = pointX;
        int curY = pointY;

        // The start point is added only when inside; an outside start enters through the clipping
        // of its first segment.
        int curCode = computeOutcode(curX, curY);
        if (curCode == 0) {
            addPoint(curX, curY);
        }

        int contourCount = 0;
        // Records are read until one with opcode 2, whose point is handled as a final line-to.
        // Data without such a record runs past its end and throws ArrayIndexOutOfBoundsException.
        // Opcode 0 is a line-to. Opcode 3 leaves pointX and pointY unchanged.
        while (running) {
            int opcodeByte;
            opcodeByte = ((data[cursor++] & 0xFF) << 16) | ((data[cursor++] & 0xFF) << 8) | (data[cursor++] & 0xFF);
            opcode = opcodeByte >> 22;
            int deltaX2;
            int signedX2;
            signedX2 = deltaX2 = (opcodeByte >> 11) & 0x7FF;
            if (0 != (deltaX2 & 1024)) {
                signedX2 |= 0xfffff800;
            }

            signedX2 <<= 16;
            int deltaY2;
            int signedY2;
            signedY2 = deltaY2 = opcodeByte & 0x7FF;
            if (0 != (deltaY2 & 1024)) {
                signedY2 |= 0xfffff800;
            }

            signedY2 <<= 16;
            if (opcode == 0) {
                pointX = originX + (int)(scaleX * signedX2 >> 16);
                pointY = originY + (int)(scaleY * signedY2 >> 16);
            } else if (opcode == 1) {
                // Drop the previous contour when it has too few distinct points.
                int delta = pointCount - closeIndex;
                // delta counts points added since the contour began, and contourCount the
                // rectangle corners among them. A contour with no corners and fewer than three
                // points is dropped. Otherwise, points whose neighbours share their x or their y
                // are discounted. removeLastPoint removes from the end, so this must run before
                // the next contour adds points.
                int signal = delta - contourCount;
                if (delta > 0 && signal < 3) {
                    if (contourCount == 0) {
                        for (int i = 0; i < delta; i++) {
                            removeLastPoint();
                        }
                    } else {
                        int redundant = 0;
                        for (int i = closeIndex + 1; i < pointCount - 1; i++) {
                            if (edgeX[i - 1] == edgeX[i] && edgeX[i] == edgeX[i + 1]) {
                                redundant++;
                            } else if (edgeY[i - 1] == edgeY[i] && edgeY[i] == edgeY[i + 1]) {
                                redundant++;
                            }
                        }

                        if (delta - redundant < 3) {
                            for (int i = 0; i < delta; i++) {
                                removeLastPoint();
                            }
                        }
                    }
                }

                // Opcode 1 starts a new contour at its point. closeIndex and edgeFlags[pointCount]
                // mark the start, and continue skips the segment step so no edge joins the two
                // contours.
                contourCount = 0;
                closeIndex = pointCount;
                edgeFlags[pointCount] = 1;
                lastPointX = 0x7FFFFFFF;
                curDistance = 0;
                curX = originX + (int)(scaleX * signedX2 >> 16);
                curY = originY + (int)(scaleY * signedY2 >> 16);
                curCode = computeOutcode(curX, curY);
                if (curCode == 0) {
                    addPoint(curX, curY);
                }
                continue;
            } else {
                if (opcode == 2) {
                    pointX = originX + (int)(scaleX * signedX2 >> 16);
                    pointY = originY + (int)(scaleY * signedY2 >> 16);
                    running = false;
                }
            }

            int prevCode = curCode;
            int code = computeOutcode(pointX, pointY);
            curCode = code;
            if (prevCode == 0 && code == 0) {
                addPoint(pointX, pointY);
                curX = pointX;
                curY = pointY;
                continue;
            }

            int prevMask = prevCode & ~0x100;
            int codeMask = code & ~0x100;
            int clipResult;
            if ((prevMask & codeMask) == 0) {
                clipResult = 1;
                int fromX = curX;
                int fromY = curY;
                int toX = pointX;
                int toY = pointY;

                // Each pass moves one outside end onto one bound, x bounds before y bounds, then
                // recomputes that end's mask, since the moved point may still be outside on the
                // other axis. Bit 2 of clipResult records that the start end moved, so that entry
                // point is added before the end point.
                while ((prevMask | codeMask) != 0) {
                    if ((prevMask & codeMask) != 0) {
                        clipResult = 0;
                        break;
                    }

                    // In both branches the divisor is nonzero. The end being moved lies strictly
                    // past the chosen bound and the other end does not, because a bit shared by
                    // both masks ends the loop first.
                    if (prevMask == 0) {
                        int clippedX;
                        int clippedY;
                        if ((codeMask & 4) != 0) {
                            clippedX = accumY;
                            // The ratio along x is taken with 16 fraction bits and then applied to
                            // the y span. For x from 0 to 200 with the bound at 50 and a y span of
                            // 400: (50 << 32) / 200 >> 16 = 16384 (0.25), and 400 * 16384 >> 16 =
                            // 100.
                            clippedY = fromY + (int)((toY - fromY)
                                * (((long)(accumY - fromX) << 32) / (toX - fromX) >> 16) >> 16);
                        } else if ((codeMask & 1) != 0) {
                            clippedX = accumX;
                            clippedY = fromY + (int)((toY - fromY)
                                * (((long)(accumX - fromX) << 32) / (toX - fromX) >> 16) >> 16);
                        } else if ((codeMask & 8) != 0) {
                            clippedX = fromX + (int)((toX - fromX)
                                * (((long)(boundMaxY - fromY) << 32) / (toY - fromY) >> 16) >> 16);
                            clippedY = boundMaxY;
                        } else if ((codeMask & 2) != 0) {
                            clippedX = fromX + (int)((toX - fromX)
                                * (((long)(bottomPadding - fromY) << 32) / (toY - fromY) >> 16) >> 16);
                            clippedY = bottomPadding;
                        } else {
                            clippedX = 0;
                            clippedY = 0;
                        }

                        toX = clippedX;
                        toY = clippedY;
                        codeMask = 0;
                        if (clippedX < accumY) {
                            codeMask += 4;
                        } else if (clippedX > accumX) {
                            codeMask++;
                        }

                        if (clippedY < boundMaxY) {
                            codeMask += 8;
                        } else if (clippedY > bottomPadding) {
                            codeMask += 2;
                        }
                    } else {
                        int clippedX;
                        int clippedY;
                        if ((prevMask & 4) != 0) {
                            clippedX = accumY;
                            clippedY = fromY + (int)((toY - fromY)
                                * (((long)(accumY - fromX) << 32) / (toX - fromX) >> 16) >> 16);
                        } else if ((prevMask & 1) != 0) {
                            clippedX = accumX;
                            clippedY = fromY + (int)((toY - fromY)
                                * (((long)(accumX - fromX) << 32) / (toX - fromX) >> 16) >> 16);
                        } else if ((prevMask & 8) != 0) {
                            clippedX = fromX + (int)((toX - fromX)
                                * (((long)(boundMaxY - fromY) << 32) / (toY - fromY) >> 16) >> 16);
                            clippedY = boundMaxY;
                        } else if ((prevMask & 2) != 0) {
                            clippedX = fromX + (int)((toX - fromX)
                                * (((long)(bottomPadding - fromY) << 32) / (toY - fromY) >> 16) >> 16);
                            clippedY = bottomPadding;
                        } else {
                            clippedX = 0;
                            clippedY = 0;
                        }

                        fromX = clippedX;
                        fromY = clippedY;
                        clipResult |= 2;
                        prevMask = 0;
                        if (clippedX < accumY) {
                            prevMask += 4;
                        } else if (clippedX > accumX) {
                            prevMask++;
                        }

                        if (clippedY < boundMaxY) {
                            prevMask += 8;
                        } else if (clippedY > bottomPadding) {
                            prevMask += 2;
                        }
                    }
                }
                if (clipResult != 0) {
                    if ((clipResult & 2) != 0) {
                        addPoint(fromX, fromY);
                    }

                    addPoint(toX, toY);
                }
            } else {
                clipResult = 0;
            }

            // The segment lies wholly outside. To keep the outline closed along the rectangle, the
            // rectangle corners the path wraps are added instead.
            if (clipResult == 0) {
                if ((code & 0x100) != 0) {
                    // Two corner regions sharing no side need the corner between them, found
                    // below. Corners that share a side need none.
                    if ((prevCode & code & 0xFF) == 0) {
                        int edgeCode = 0;
                        if ((prevCode & 0x100) != 0) {
                            // Bisect the segment to find which corner region it passes.
                            boolean searching = true;
                            int lowX = curX;
                            int lowY = curY;
                            int highX = pointX;
                            int highY = pointY;

                            while (searching) {
                                // The shift applies to the sum. A midpoint in a third corner ends
                                // the search with that corner. A midpoint in a side region yields
                                // the corner that side forms with the end it shares no bit with:
                                // 268 to 259 through side 2 gives 268 - 6, mask 6.
                                int mx = lowX + highX >> 1;
                                int my = lowY + highY >> 1;
                                edgeCode = computeOutcode(mx, my);
                                if ((edgeCode & 0x100) != 0) {
                                    if (edgeCode == code) {
                                        highX = mx;
                                        highY = my;
                                    } else if (edgeCode == prevCode) {
                                        lowX = mx;
                                        lowY = my;
                                    } else {
                                        searching = false;
                                    }
                                } else {
                                    if ((edgeCode & code) != 0) {
                                        edgeCode = prevCode + neighborOffsets[edgeCode & ~0x100];
                                    } else {
                                        edgeCode = code + neighborOffsets[edgeCode & ~0x100];
                                    }
                                    searching = false;
                                }
                            }
                        } else {
                            // Going from a side region to a corner adds the corner next to that
                            // side. prevCode 4 with code 259 gives 3 + 3 = 6, case 2, so (accumY,
                            // bottomPadding) is added here and (accumX, bottomPadding) by the
                            // switch after.
                            edgeCode = code + neighborOffsets[prevCode];
                        }

                        switch (edgeIndices[edgeCode & ~0x100]) {
                            case 0:
                                addPoint(accumY, boundMaxY);
                                contourCount++;
                                break;
                            case 1:
                                addPoint(accumX, boundMaxY);
                                contourCount++;
                                break;
                            case 2:
                                addPoint(accumY, bottomPadding);
                                contourCount++;
                                break;
                            case 3:
                                addPoint(accumX, bottomPadding);
                                contourCount++;
                                break;
                            default:
                                break;
                        }
                    }
                } else if ((prevCode & 0x100) != 0) {
                    // Going from a corner to a side it shares no bit with adds the corner next to
                    // that side: 265 with code 2 gives 265 - 6 = 259.
                    if ((prevCode & code) == 0) {
                        code = prevCode + neighborOffsets[code];
                    }
                } else {
                    // Both ends are in side regions. If together they form a corner (4 and 8 give
                    // 12), the path goes round it, so 0x100 is set and the switch below adds it.
                    // Opposite sides (5, 10) map to 0 and add nothing. curCode already holds the
                    // real outcode, so the next segment is unaffected.
                    code |= prevCode;
                    if (neighborOffsets[code] == 1) {
                        code |= 0x100;
                    }
                }
            }

            if ((code & 0x100) != 0) {
                switch (edgeIndices[code & ~0x100]) {
                    case 0:
                        addPoint(accumY, boundMaxY);
                        contourCount++;
                        break;
                    case 1:
                        addPoint(accumX, boundMaxY);
                        contourCount++;
                        break;
                    case 2:
                        addPoint(accumY, bottomPadding);
                        contourCount++;
                        break;
                    case 3:
                        addPoint(accumX, bottomPadding);
                        contourCount++;
                        break;
                    default:
                        break;
                }
            }

            curX = pointX;
            curY = pointY;
        }

        // Same pruning for the last contour, which no opcode-1 record follows.
        int delta = pointCount - closeIndex;
        int signal = delta - contourCount;
        if (delta > 0 && signal < 3) {
            if (contourCount == 0) {
                for (int i = 0; i < delta; i++) {
                    removeLastPoint();
                }
            } else {
                int redundant = 0;
                for (int i = closeIndex + 1; i < pointCount - 1; i++) {
                    if (edgeX[i - 1] == edgeX[i] && edgeX[i] == edgeX[i + 1]) {
                        redundant++;
                    } else if (edgeY[i - 1] == edgeY[i] && edgeY[i] == edgeY[i + 1]) {
                        redundant++;
                    }
                }

                if (delta - redundant < 3) {
                    for (int i = 0; i < delta; i++) {
                        removeLastPoint();
                    }
                }
            }
        }
        // Returns the cursor after the last record. A header, four line-to records and the end
        // record take 18 bytes.
        return cursor;
    }

    /**
     * Clips the segment from (prevX, prevY) to (x, y), adding visible points and wrapped corners
     * as decodeOutline does, without counting corners. The returned code may be a corner code with
     * 0x100 set that differs from the outcode of (x, y).
     */
    private int clipToPoint(int prevX, int prevY, int x, int y, int prevCode) {
        int code;
        if (x < accumY) {
            if (y > bottomPadding) {
                code = 262;
            } else if (y < boundMaxY) {
                code = 268;
            } else {
                code = 4;
            }
        } else if (x > accumX) {
            if (y > bottomPadding) {
                code = 259;
            } else if (y < boundMaxY) {
                code = 265;
            } else {
                code = 1;
            }
        } else if (y > bottomPadding) {
            code = 2;
        } else if (y < boundMaxY) {
            code = 8;
        } else {
            code = 0;
        }

        if (prevCode == 0 && code == 0) {
            addPoint(x, y);
            return code;
        }

        int prevMask = prevCode & ~0x100;
        int codeMask = code & ~0x100;
        int clipResult;
        if ((prevMask & codeMask) == 0) {
            clipResult = 1;
            int fromX = prevX;
            int fromY = prevY;
            int toX = x;
            int toY = y;

            while ((prevMask | codeMask) != 0) {
                if ((prevMask & codeMask) != 0) {
                    clipResult = 0;
                    break;
                }

                // As in decodeOutline, the divisors below are nonzero when prevCode is the outcode
                // of (prevX, prevY).
                if (prevMask == 0) {
                    int clippedX;
                    int clippedY;
                    if ((codeMask & 4) != 0) {
                        clippedX = accumY;
                        clippedY = fromY + (int)((toY - fromY)
                            * (((long)(accumY - fromX) << 32) / (toX - fromX) >> 16) >> 16);
                    } else if ((codeMask & 1) != 0) {
                        clippedX = accumX;
                        clippedY = fromY + (int)((toY - fromY)
                            * (((long)(accumX - fromX) << 32) / (toX - fromX) >> 16) >> 16);
                    } else if ((codeMask & 8) != 0) {
                        clippedX = fromX + (int)((toX - fromX)
                            * (((long)(boundMaxY - fromY) << 32) / (toY - fromY) >> 16) >> 16);
                        clippedY = boundMaxY;
                    } else if ((codeMask & 2) != 0) {
                        clippedX = fromX + (int)((toX - fromX)
                            * (((long)(bottomPadding - fromY) << 32) / (toY - fromY) >> 16) >> 16);
                        clippedY = bottomPadding;
                    } else {
                        clippedX = 0;
                        clippedY = 0;
                    }

                    toX = clippedX;
                    toY = clippedY;
                    codeMask = 0;
                    if (clippedX < accumY) {
                        codeMask = 4;
                    } else if (clippedX > accumX) {
                        codeMask = 1;
                    }

                    if (clippedY < boundMaxY) {
                        codeMask += 8;
                    } else if (clippedY > bottomPadding) {
                        codeMask += 2;
                    }
                } else {
                    int clippedX;
                    int clippedY;
                    if ((prevMask & 4) != 0) {
                        clippedX = accumY;
                        clippedY = fromY + (int)((toY - fromY)
                            * (((long)(accumY - fromX) << 32) / (toX - fromX) >> 16) >> 16);
                    } else if ((prevMask & 1) != 0) {
                        clippedX = accumX;
                        clippedY = fromY + (int)((toY - fromY)
                            * (((long)(accumX - fromX) << 32) / (toX - fromX) >> 16) >> 16);
                    } else if ((prevMask & 8) != 0) {
                        clippedX = fromX + (int)((toX - fromX)
                            * (((long)(boundMaxY - fromY) << 32) / (toY - fromY) >> 16) >> 16);
                        clippedY = boundMaxY;
                    } else if ((prevMask & 2) != 0) {
                        clippedX = fromX + (int)((toX - fromX)
                            * (((long)(bottomPadding - fromY) << 32) / (toY - fromY) >> 16) >> 16);
                        clippedY = bottomPadding;
                    } else {
                        clippedX = 0;
                        clippedY = 0;
                    }

                    fromX = clippedX;
                    fromY = clippedY;
                    clipResult |= 2;
                    prevMask = 0;
                    if (clippedX < accumY) {
                        prevMask = 4;
                    } else if (clippedX > accumX) {
                        prevMask = 1;
                    }

                    if (clippedY < boundMaxY) {
                        prevMask += 8;
                    } else if (clippedY > bottomPadding) {
                        prevMask += 2;
                    }
                }
            }
            if (clipResult != 0) {
                if ((clipResult & 2) != 0) {
                    addPoint(fromX, fromY);
                }

                addPoint(toX, toY);
            }
        } else {
            clipResult = 0;
        }

        if (clipResult == 0) {
            if ((code & 0x100) != 0) {
                if ((prevCode & code & 0xFF) == 0) {
                    int edgeCode = 0;
                    if ((prevCode & 0x100) != 0) {
                        // Bisect the segment to find which corner region it passes.
                        boolean searching = true;
                        int lowX = prevX;
                        int lowY = prevY;
                        int highX = x;
                        int highY = y;

                        while (searching) {
                            int mx = lowX + highX >> 1;
                            int my = lowY + highY >> 1;
                            edgeCode = computeOutcode(mx, my);
                            if ((edgeCode & 0x100) != 0) {
                                if (edgeCode == code) {
                                    highX = mx;
                                    highY = my;
                                } else if (edgeCode == prevCode) {
                                    lowX = mx;
                                    lowY = my;
                                } else {
                                    searching = false;
                                }
                            } else {
                                if ((edgeCode & code) != 0) {
                                    edgeCode = prevCode + neighborOffsets[edgeCode & ~0x100];
                                } else {
                                    edgeCode = code + neighborOffsets[edgeCode & ~0x100];
                                }
                                searching = false;
                            }
                        }
                    } else {
                        edgeCode = code + neighborOffsets[prevCode];
                    }

                    switch (edgeIndices[edgeCode & ~0x100]) {
                        case 0:
                            addPoint(accumY, boundMaxY);
                            break;
                        case 1:
                            addPoint(accumX, boundMaxY);
                            break;
                        case 2:
                            addPoint(accumY, bottomPadding);
                            break;
                        case 3:
                            addPoint(accumX, bottomPadding);
                            break;
                        default:
                            break;
                    }
                }
            } else if ((prevCode & 0x100) != 0) {
                if ((prevCode & code) == 0) {
                    code = prevCode + neighborOffsets[code];
                }
            } else {
                code |= prevCode;
                if (neighborOffsets[code] == 1) {
                    code |= 0x100;
                }
            }
        }

        if ((code & 0x100) != 0) {
            switch (edgeIndices[code & ~0x100]) {
                case 0:
                    addPoint(accumY, boundMaxY);
                    break;
                case 1:
                    addPoint(accumX, boundMaxY);
                    break;
                case 2:
                    addPoint(accumY, bottomPadding);
                    break;
                case 3:
                    addPoint(accumX, bottomPadding);
                    break;
                default:
                    break;
            }
        }
        return code;
    }

    /**
     * Clips the segment against clipMinX..clipMaxX by clipMinY..clipMaxY, with bits as in
     * computeOutcode but no corner flag. On true the clipped ends are in segStartX..segEndY. On
     * false those fields may hold stale or partly clipped values.
     */
    private boolean clipLine(int startX, int startY, int endX, int endY) {
        int code1 = 0;
        if (startX < clipMinX) {
            code1 = 4;
        } else if (startX > clipMaxX) {
            code1 = 1;
        }

        if (startY < clipMinY) {
            code1 += 8;
        } else if (startY > clipMaxY) {
            code1 += 2;
        }

        int code2 = 0;
        if (endX < clipMinX) {
            code2 = 4;
        } else if (endX > clipMaxX) {
            code2 = 1;
        }

        if (endY < clipMinY) {
            code2 += 8;
        } else if (endY > clipMaxY) {
            code2 += 2;
        }

        // Both ends lie past the same bound, so nothing is visible.
        if ((code1 & code2) != 0) {
            return false;
        } else {
            segStartX = startX;
            segStartY = startY;
            segEndX = endX;
            segEndY = endY;

            while ((code1 | code2) != 0) {
                if ((code1 & code2) != 0) {
                    return false;
                }

                if (code1 == 0) {
                    int clipX;
                    int clipY;
                    if ((code2 & 4) != 0) {
                        clipX = clipMinX;
                        clipY = segStartY + (int)((segEndY - segStartY)
                            * (((long)(clipMinX - segStartX) << 32) / (segEndX - segStartX) >> 16) >> 16);
                    } else if ((code2 & 1) != 0) {
                        clipX = clipMaxX;
                        clipY = segStartY + (int)((segEndY - segStartY)
                            * (((long)(clipMaxX - segStartX) << 32) / (segEndX - segStartX) >> 16) >> 16);
                    } else if ((code2 & 8) != 0) {
                        clipX = segStartX + (int)((segEndX - segStartX)
                            * (((long)(clipMinY - segStartY) << 32) / (segEndY - segStartY) >> 16) >> 16);
                        clipY = clipMinY;
                    } else if ((code2 & 2) != 0) {
                        clipX = segStartX + (int)((segEndX - segStartX)
                            * (((long)(clipMaxY - segStartY) << 32) / (segEndY - segStartY) >> 16) >> 16);
                        clipY = clipMaxY;
                    } else {
                        clipX = 0;
                        clipY = 0;
                    }

                    segEndX = clipX;
                    segEndY = clipY;
                    code2 = 0;
                    if (clipX < clipMinX) {
                        code2 = 4;
                    } else if (clipX > clipMaxX) {
                        code2 = 1;
                    }

                    if (clipY < clipMinY) {
                        code2 += 8;
                    } else if (clipY > clipMaxY) {
                        code2 += 2;
                    }
                } else {
                    int clipX;
                    int clipY;
                    if ((code1 & 4) != 0) {
                        clipX = clipMinX;
                        clipY = segStartY + (int)((segEndY - segStartY)
                            * (((long)(clipMinX - segStartX) << 32) / (segEndX - segStartX) >> 16) >> 16);
                    } else if ((code1 & 1) != 0) {
                        clipX = clipMaxX;
                        clipY = segStartY + (int)((segEndY - segStartY)
                            * (((long)(clipMaxX - segStartX) << 32) / (segEndX - segStartX) >> 16) >> 16);
                    } else if ((code1 & 8) != 0) {
                        clipX = segStartX + (int)((segEndX - segStartX)
                            * (((long)(clipMinY - segStartY) << 32) / (segEndY - segStartY) >> 16) >> 16);
                        clipY = clipMinY;
                    } else if ((code1 & 2) != 0) {
                        clipX = segStartX + (int)((segEndX - segStartX)
                            * (((long)(clipMaxY - segStartY) << 32) / (segEndY - segStartY) >> 16) >> 16);
                        clipY = clipMaxY;
                    } else {
                        clipX = 0;
                        clipY = 0;
                    }

                    segStartX = clipX;
                    segStartY = clipY;
                    code1 = 0;
                    if (clipX < clipMinX) {
                        code1 = 4;
                    } else if (clipX > clipMaxX) {
                        code1 = 1;
                    }

                    if (clipY < clipMinY) {
                        code1 += 8;
                    } else if (clipY > clipMaxY) {
                        code1 += 2;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Outcode against accumY..accumX by boundMaxY..bottomPadding. Bit 4 means x < accumY, 1 means
     * x > accumX, 8 means y < boundMaxY and 2 means y > bottomPadding. Corner regions also carry
     * 0x100, e.g. 262 = 0x100 | 4 | 2. The tests are strict, so points exactly on a bound count as
     * inside.
     */
    private int computeOutcode(int x, int y) {
        if (x < accumY) {
            if (y > bottomPadding) {
                return 262;
            } else {
                return y < boundMaxY ? 268 : 4;
            }
        } else if (x > accumX) {
            if (y > bottomPadding) {
                return 259;
            } else {
                return y < boundMaxY ? 265 : 1;
            }
        } else if (y > bottomPadding) {
            return 2;
        } else {
            return y < boundMaxY ? 8 : 0;
        }
    }

    /**
     * Reads one 3-byte offset record, ignoring its opcode bits, plus one more byte, and passes the
     * scaled point and that byte to applyBlur. Returns cursor + 4.
     */
    public final int decodePoint(int originX, int originY, byte[] data, int cursor) {
        int header = (data[cursor++] & 0xFF) << 16 | (data[cursor++] & 0xFF) << 8 | (data[cursor++] & 0xFF);
        int deltaX;
        int signedX;
        signedX = deltaX = ((header >> 11) & '\u07ff');
        if ((deltaX & 1024) != 0) {
            signedX = 0xfffff800 | deltaX;
        }

        signedX <<= 16;
        int deltaY;
        int signedY;
        signedY = deltaY = header & '\u07ff';
        if ((deltaY & 1024) != 0) {
            signedY = 0xfffff800 | deltaY;
        }

        signedY <<= 16;
        int dx = (int)(scaleX * signedX >> 16);
        int dy = (int)(scaleY * signedY >> 16);
        // The fourth byte becomes 16.16 plus 16384 (0.25): byte 2 gives 131072 + 16384 = 147456,
        // which is 2.25.
        int z = (data[cursor++] & 0xFF) << 16;
        z += 16384;
        applyBlur(dx + originX, dy + originY, z);
        return cursor;
    }

}
