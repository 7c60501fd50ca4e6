package unnamed;

/**
 * Draws into an int pixel array laid out row by row, with each pixel at index x + y * stride.
 */
public final class Graphics2 {

    private GameScreen pen;
    public int[] pixels;
    private int[] coords;
    public int[] lineBuffer;
    private int[] edgeRecords;
    private int outlineWidth;
    private int outlineHeight;
    public int stride;
    public int height;
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    public int boundsLeft;
    public int boundsMinY;
    public int boundsMaxX;
    public int boundsBottom;
    private int accumY;
    private int boundMaxY;
    private int accumX;
    private int bottomPadding;
    public int alphaLimit;
    private int clipBaseX;
    private int clipBaseY;
    private int cursorBaseX = clipBaseX;
    private int cursorBaseY = clipBaseY;
    /**
     * Slots 0 and 1 hold the first and last column of the run that every call of the current group
     * has raised.
     */
    private int[] edgeDistances;
    private int[] indexBuffer;
    /**
     * Counts the calls in the current group of four sub-rows, 0..3.
     */
    private int flushCounter;
    /**
     * Per-column coverage counts for the current group, indexed by pixel column.
     */
    private byte[] coverage;
    private byte[] initialFlags;
    private byte[] coverageLevel4;
    private byte[] coverageLevel8;
    private byte[] coverageLevel12;
    private byte[] coverageLevel16;
    public int color;

    /**
     * Fills a disc centred on (cx, cy) with the given radius, all in 16.16 fixed point, using 4x4
     * sub-samples per pixel. This test only rejects discs whose bounding box misses the bounds;
     * clipping is done later, in accumulateSpan and blendRow2.
     */
    public final void applyBlur(int cx, int cy, int radius) {
        if (cx - radius <= boundsMaxX && cx + radius >= boundsLeft) {
            if (cy - radius <= boundsBottom && cy + radius >= boundsMinY) {
                // Starts an empty group: the coverage counts, the marked interior run and the
                // touched column range are reset together. If any were kept, leftover counts would
                // leak into the next blended rows.
                flushCounter = 0;
                System.arraycopy(indexBuffer, 0, edgeDistances, 0, indexBuffer.length);
                System.arraycopy(initialFlags, 0, coverage, 0, initialFlags.length);
                cursorBaseX = clipBaseX;
                cursorBaseY = clipBaseY;
                // Shifting left by 2 moves to a scale where 262144 is one pixel and 65536 is a
                // quarter pixel, so each loop step is one sub-row. Example: a radius of 3.0
                // (196608) becomes 786432, which is twelve sub-rows.
                int scaledRadius = radius << 2;
                int scaledX = cx << 2;
                int scaledY = cy << 2;
                int spanX = scaledRadius;
                int spanY = 0;
                // Midpoint circle decision term, stepped in units of 65536, which is a quarter
                // pixel here. 81920 is 5/4 of one step, the usual 5/4 - r start. While the term is
                // negative, the span keeps its width and only moves to the next sub-row.
                int error = 81920 - scaledRadius;

                // first pass over the circle outline, one span per step
                while (spanX > spanY - 262144) {
                    // This is called once per sub-row, so four consecutive calls share one
                    // pixel-row offset and form the group that accumulateSpan flushes.
                    accumulateSpan(scaledX, scaledY, spanX, spanY);
                    if (error < 0) {
                        spanY += 65536;
                        error = error + (spanY << 1) + 65536;
                        continue;
                    }
                    spanX -= 65536;
                    spanY += 65536;
                    error = error - (spanX << 1) + (spanY << 1) + 65536;
                }

                flushCounter = 0;
                System.arraycopy(indexBuffer, 0, edgeDistances, 0, indexBuffer.length);
                System.arraycopy(initialFlags, 0, coverage, 0, initialFlags.length);
                cursorBaseX = clipBaseX;
                cursorBaseY = clipBaseY;
                int spanX2 = scaledRadius;
                int spanY2 = 0;
                int error2 = 81920 - scaledRadius;

                // second pass with the span axes swapped
                while (spanX2 >= spanY2) {
                    // Here the row offset is spanX2 and the half width is spanY2. A span is only
                    // added when the offset drops by one sub-row, which again gives one call per
                    // sub-row.
                    if (error2 < 0) {
                        spanY2 += 65536;
                        error2 = error2 + (spanY2 << 1) + 65536;
                        continue;
                    }
                    accumulateSpan(scaledX, scaledY, spanY2, spanX2);
                    spanX2 -= 65536;
                    spanY2 += 65536;
                    error2 = error2 - (spanX2 << 1) + (spanY2 << 1) + 65536;
                }
            }
        }
    }

    // Adds the span's sub-pixel coverage to the coverage row; every fourth call blends it into the target rows.
    private void accumulateSpan(int cx, int cy, int halfW, int offset) {
        // Span edges in the quarter-pixel scale: left sits 1.5 pixels right of cx - halfW, and
        // right sits 0.5 pixel right of cx + halfW. Example: cx 10.0 and halfW 2 pixels give 9.5
        // to 12.5, so column 9 gets 2, columns 10 and 11 get 4, and column 12 gets 2.
        int left = cx + 131072 - halfW + 262144;
        int right = cx + 131072 + halfW;
        // Adding half a pixel before the shift rounds to the nearest row: cy 10.5 maps to row 11,
        // and 10.25 maps to row 10.
        int rowIdx = cy + 131072 >> 18;
        int prevRow;
        // Within one pixel of the centre, both offsets hit the same row. The sentinel fails the
        // clip test, so that row is blended only once.
        if (offset < 262144) {
            prevRow = Integer.MIN_VALUE;
        } else {
            prevRow = rowIdx - (offset >> 18);
        }

        int nextRow = rowIdx + (offset >> 18);
        // Both edges are clamped against the bounds at the same scale. Right may reach the far
        // edge of the last pixel, which is boundsMaxX plus one.
        if (left < boundsLeft << 2) {
            left = boundsLeft << 2;
        }

        if (right > boundsMaxX + 65536 << 2) {
            right = boundsMaxX + 65536 << 2;
        }

        int rightEnd = right;
        int leftStart = left;
        Graphics2 self = this;
        if (leftStart < rightEnd) {
            // rowA and rowB are the first and last pixel columns. The fractions are the quarter
            // pixel within each column, 0..3, even for negative values, since >> floors.
            int rowA = leftStart >> 18;
            int subLeft = leftStart >> 16;
            int fracLeft = subLeft - (subLeft >> 2 << 2);
            int rowB = rightEnd >> 18;
            int subRight = rightEnd >> 16;
            int fracRight = subRight - (subRight >> 2 << 2);
            // Partial end columns get only their covered quarters. One call therefore adds at most
            // 4 to any column, and a group adds at most 16.
            if (rowA == rowB) {
                self.coverage[rowA] += fracRight - fracLeft;
            } else {
                self.coverage[rowA] += 4 - fracLeft;
                self.coverage[rowB] += fracRight;
            }

            // cursorBaseX and cursorBaseY widen to cover the columns touched in this group;
            // blendRow2 walks only that range.
            if (rowA < self.cursorBaseX) {
                self.cursorBaseX = rowA;
            }

            if (rowB > self.cursorBaseY) {
                self.cursorBaseY = rowB;
            }

            ++rowA;
            --rowB;
            if (rowA <= rowB) {
                int k;
                // On the first call of a group, the interior is set from the level array chosen by
                // coverage[rowA], in one copy instead of adding 4 per cell. edgeDistances[0] and
                // [1] then mark that run.
                if (self.flushCounter <= 0) {
                    switch (self.coverage[rowA]) {
                        case 0:
                            System.arraycopy(self.coverageLevel4, rowA, self.coverage, rowA, rowB - rowA + 1);
                            break;
                        case 4:
                            System.arraycopy(self.coverageLevel8, rowA, self.coverage, rowA, rowB - rowA + 1);
                            break;
                        case 8:
                            System.arraycopy(self.coverageLevel12, rowA, self.coverage, rowA, rowB - rowA + 1);
                            break;
                        case 12:
                            System.arraycopy(self.coverageLevel16, rowA, self.coverage, rowA, rowB - rowA + 1);
                    }

                    self.edgeDistances[0] = rowA;
                    self.edgeDistances[1] = rowB;
                } else if (rowB - rowA > 3) {
                    if (rowA > self.edgeDistances[0]) {
                        self.edgeDistances[0] = rowA;
                    }

                    if (rowB < self.edgeDistances[1]) {
                        self.edgeDistances[1] = rowB;
                    }

                    if (self.edgeDistances[1] - self.edgeDistances[0] > 2) {
                        for (k = rowA; k <= self.edgeDistances[0]; ++k) {
                            self.coverage[k] += 4;
                        }

                        // Copies columns edgeDistances[0]+1 through edgeDistances[1]-1; the length
                        // expression reduces to edgeDistances[1] - edgeDistances[0] - 1.
                        switch (self.coverage[self.edgeDistances[0] + 1]) {
                            case 0:
                                System.arraycopy(
                                        self.coverageLevel4,
                                        self.edgeDistances[0] + 1,
                                        self.coverage,
                                        self.edgeDistances[0] + 1,
                                        1 + self.edgeDistances[1] - 1 - (self.edgeDistances[0] + 1)
                                );
                                break;
                            case 4:
                                System.arraycopy(
                                        self.coverageLevel8,
                                        self.edgeDistances[0] + 1,
                                        self.coverage,
                                        self.edgeDistances[0] + 1,
                                        1 + self.edgeDistances[1] - 1 - (self.edgeDistances[0] + 1)
                                );
                                break;
                            case 8:
                                System.arraycopy(
                                        self.coverageLevel12,
                                        self.edgeDistances[0] + 1,
                                        self.coverage,
                                        self.edgeDistances[0] + 1,
                                        1 + self.edgeDistances[1] - 1 - (self.edgeDistances[0] + 1)
                                );
                                break;
                            case 12:
                                System.arraycopy(
                                        self.coverageLevel16,
                                        self.edgeDistances[0] + 1,
                                        self.coverage,
                                        self.edgeDistances[0] + 1,
                                        1 + self.edgeDistances[1] - 1 - (self.edgeDistances[0] + 1)
                                );
                        }

                        for (k = self.edgeDistances[1]; k <= rowB; ++k) {
                            self.coverage[k] += 4;
                        }
                    } else {
                        for (k = rowA; k <= rowB; ++k) {
                            self.coverage[k] += 4;
                        }
                    }
                } else {
                    // Short spans are raised cell by cell, and they still narrow the marks, so the
                    // marked run stays within cells raised on every call.
                    for (k = rowA; k <= rowB; ++k) {
                        self.coverage[k] += 4;
                    }

                    if (rowA > self.edgeDistances[0]) {
                        self.edgeDistances[0] = rowA;
                    }

                    if (rowB < self.edgeDistances[1]) {
                        self.edgeDistances[1] = rowB;
                    }
                }
            }
        }

        // The fourth call of a group blends the counts into the rows above and below the centre,
        // then resets. A group cut short by the end of a pass is cleared by the next reset without
        // being blended.
        if (self.flushCounter == 3) {
            if (nextRow >= clipTop && nextRow <= clipBottom) {
                self.blendRow2(nextRow);
            }

            if (prevRow >= clipTop && prevRow <= clipBottom) {
                self.blendRow2(prevRow);
            }

            self.flushCounter = 0;
            System.arraycopy(self.indexBuffer, 0, self.edgeDistances, 0, self.indexBuffer.length);
            System.arraycopy(self.initialFlags, 0, self.coverage, 0, self.initialFlags.length);
            self.cursorBaseX = clipBaseX;
            self.cursorBaseY = clipBaseY;
        } else {
            ++self.flushCounter;
        }
    }

    // Blends the color into one pixel row, weighted by the accumulated coverage (0..16).
    private void blendRow2(int row) {
        int rowStride = this.stride;
        int[] dst = this.pixels;
        // The clamp writes back to cursorBaseY, so the second row of the same flush also uses the
        // clamped end. cursorBaseX is not clamped here.
        if (cursorBaseY > clipRight) {
            cursorBaseY = clipRight;
        }

        int offset = row * rowStride;
        int end = cursorBaseY + offset;
        // Channels are pre-shifted so that multiplying by a count of 0..16 lands them back in
        // place: red and green are shifted right by 4 before the multiply, blue after it. Example:
        // a count of 8 weights the colour and the destination equally. A count above 16 would make
        // inv negative.
        int rr = (color & 0xff0000) >> 4;
        int gg = (color & 0xff00) >> 4;
        int bb = color & 0xff;
        int src = cursorBaseX;
        int dstIdx = cursorBaseX + offset;

        while (dstIdx <= end) {
            byte cov = coverage[src];
            int inv = 16 - cov;
            // Each channel sum stays within its own byte; red, for example, peaks at (0xff0000 >>
            // 4) * 16 = 0xff0000. The masks drop the destination's top byte, so written pixels
            // hold only 0xRRGGBB.
            dst[dstIdx] = rr * cov + ((dst[dstIdx] & 0xff0000) >> 4) * inv & 0xff0000
                    | gg * cov + ((dst[dstIdx] & 0xff00) >> 4) * inv & 0xff00
                    | (bb * cov >> 4) + ((dst[dstIdx] & 0xff) * inv >> 4);
            ++dstIdx;
            ++src;
        }
    }

    /**
     * Redirects drawing into lineBuffer as a 32x32 target, saving the current pixels, height and
     * stride in edgeRecords, outlineWidth and outlineHeight. Bounds are in 16.16: 2097152 is 32.0
     * and 2162688 is 33.0. Calling this again before popState overwrites the saved target.
     */
    public final void pushState() {
        edgeRecords = pixels;
        outlineWidth = height;
        outlineHeight = stride;
        pixels = lineBuffer;
        height = 32;
        stride = 32;
        clipLeft = 0;
        clipTop = 0;
        clipRight = 32;
        clipBottom = 32;
        boundsLeft = 0;
        boundsMinY = 0;
        boundsMaxX = 2097152;
        boundsBottom = 2097152;
        accumY = 0;
        boundMaxY = 0;
        accumX = 2162688;
        bottomPadding = 2162688;
    }

    /**
     * Restores only the target array, height and stride; the clip and bounds keep the 32x32 values
     * set by pushState.
     */
    public final void popState() {
        pixels = edgeRecords;
        height = outlineWidth;
        stride = outlineHeight;
    }

    /**
     * Copies a 24x24 tile held in lineBuffer with a row stride of 32. The first and last rows skip
     * their end columns, so the four corner pixels are never written. Limits are inclusive at both
     * ends.
     */
    public final void drawTile(int x, int y, int minX, int minY, int maxX, int maxY) {
        // The block-copy path needs the whole tile strictly inside the limits; otherwise every
        // pixel is tested.
        if (x >= minX && x + 24 < maxX && y >= minY && y + 24 < maxY) {
            int offset = x + y * stride;
            System.arraycopy(lineBuffer, 1, pixels, offset + 1, 22);
            offset += stride;
            System.arraycopy(lineBuffer, 32, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 64, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 96, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 128, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 160, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 192, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 224, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 256, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 288, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 320, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 352, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 384, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 416, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 448, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 480, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 512, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 544, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 576, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 608, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 640, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 672, pixels, offset, 24);
            offset += stride;
            System.arraycopy(lineBuffer, 704, pixels, offset, 24);
            offset += stride;
            // 737 is the start of row 23 (23 * 32) plus one, matching the skipped corner.
            System.arraycopy(lineBuffer, 737, pixels, offset + 1, 22);
            int lastStride = stride;
            return;
        } else {
            // Writes rows 1..22 in full, then the trimmed top and bottom rows; 736 is 23 << 5.
            for (int row = 1; row < 23; ++row) {
                int srcRow = row << 5;
                int rowY = y + row;
                int rowOff = rowY * stride;
                if (rowY >= minY && rowY <= maxY) {
                    for (int col = 0; col < 24; ++col) {
                        int px = x + col;
                        if (px >= minX && px <= maxX) {
                            pixels[px + rowOff] = lineBuffer[col + srcRow];
                        }
                    }
                }
            }

            if (y >= minY && y <= maxY) {
                int rowOff = y * stride;

                for (int col = 1; col < 23; ++col) {
                    int px = x + col;
                    if (px >= minX && px <= maxX) {
                        pixels[px + rowOff] = lineBuffer[col];
                    }
                }
            }

            int bottomY;
            if ((bottomY = y + 23) >= minY && bottomY <= maxY) {
                int rowOff = bottomY * stride;

                for (int col = 1; col < 23; ++col) {
                    int px = x + col;
                    if (px >= minX && px <= maxX) {
                        pixels[px + rowOff] = lineBuffer[col + 736];
                    }
                }
            }
        }
    }

    /**
     * Same shape as drawTile, but always tested pixel by pixel. Negative source values, those with
     * the top bit set, are skipped and leave the target unchanged.
     */
    public final void drawTileKeyed(int x, int y, int minX, int minY, int maxX, int maxY) {
        for (int row = 1; row < 23; ++row) {
            int srcRow = row << 5;
            int rowY = y + row;
            int rowOff = rowY * stride;
            if (rowY >= minY && rowY <= maxY) {
                for (int col = 0; col < 24; ++col) {
                    int px = x + col;
                    if (px >= minX && px <= maxX && lineBuffer[col + srcRow] >= 0) {
                        pixels[px + rowOff] = lineBuffer[col + srcRow];
                    }
                }
            }
        }

        if (y >= minY && y <= maxY) {
            int rowOff = y * stride;

            for (int col = 1; col < 23; ++col) {
                int px = x + col;
                if (px >= minX && px <= maxX && lineBuffer[col] >= 0) {
                    pixels[px + rowOff] = lineBuffer[col];
                }
            }
        }

        int bottomY;
        if ((bottomY = y + 23) >= minY && bottomY <= maxY) {
            int rowOff = bottomY * stride;

            for (int col = 1; col < 23; ++col) {
                int px = x + col;
                if (px >= minX && px <= maxX && lineBuffer[col + 736] >= 0) {
                    pixels[px + rowOff] = lineBuffer[col + 736];
                }
            }
        }
    }

    /**
     * 32x32 form of drawTile. The top and bottom rows again skip both corners; 993 is 31 * 32 + 1,
     * and 992 is 31 << 5.
     */
    public final void drawTile32(int x, int y, int minX, int minY, int maxX, int maxY) {
        if (x >= minX && x + 32 < maxX && y >= minY && y + 32 < maxY) {
            int offset = x + y * stride;
            System.arraycopy(lineBuffer, 1, pixels, offset + 1, 30);
            offset += stride;
            System.arraycopy(lineBuffer, 32, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 64, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 96, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 128, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 160, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 192, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 224, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 256, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 288, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 320, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 352, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 384, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 416, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 448, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 480, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 512, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 544, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 576, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 608, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 640, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 672, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 704, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 736, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 768, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 800, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 832, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 864, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 896, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 928, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 960, pixels, offset, 32);
            offset += stride;
            System.arraycopy(lineBuffer, 993, pixels, offset + 1, 30);
            int lastStride = stride;
            return;
        } else {
            for (int row = 1; row < 31; ++row) {
                int srcRow = row << 5;
                int rowY = y + row;
                int rowOff = rowY * stride;
                if (rowY >= minY && rowY <= maxY) {
                    for (int col = 0; col < 32; ++col) {
                        int px = x + col;
                        if (px >= minX && px <= maxX) {
                            pixels[px + rowOff] = lineBuffer[col + srcRow];
                        }
                    }
                }
            }

            if (y >= minY && y <= maxY) {
                int rowOff = y * stride;

                for (int col = 1; col < 31; ++col) {
                    int px = x + col;
                    if (px >= minX && px <= maxX) {
                        pixels[px + rowOff] = lineBuffer[col];
                    }
                }
            }

            int bottomY;
            if ((bottomY = y + 31) >= minY && bottomY <= maxY) {
                int rowOff = bottomY * stride;

                for (int col = 1; col < 31; ++col) {
                    int px = x + col;
                    if (px >= minX && px <= maxX) {
                        pixels[px + rowOff] = lineBuffer[col + 992];
                    }
                }
            }
        }
    }

    /**
     * 32x32 form of drawTileKeyed, which also skips negative source values.
     */
    public final void drawTile32Keyed(int x, int y, int minX, int minY, int maxX, int maxY) {
        for (int row = 1; row < 31; ++row) {
            int srcRow = row << 5;
            int rowY = y + row;
            int rowOff = rowY * stride;
            if (rowY >= minY && rowY <= maxY) {
                for (int col = 0; col < 32; ++col) {
                    int px = x + col;
                    if (px >= minX && px <= maxX && lineBuffer[col + srcRow] >= 0) {
                        pixels[px + rowOff] = lineBuffer[col + srcRow];
                    }
                }
            }
        }

        if (y >= minY && y <= maxY) {
            int rowOff = y * stride;

            for (int col = 1; col < 31; ++col) {
                int px = x + col;
                if (px >= minX && px <= maxX && lineBuffer[col] >= 0) {
                    pixels[px + rowOff] = lineBuffer[col];
                }
            }
        }

        int bottomY;
        if ((bottomY = y + 31) >= minY && bottomY <= maxY) {
            int rowOff = bottomY * stride;

            for (int col = 1; col < 31; ++col) {
                int px = x + col;
                if (px >= minX && px <= maxX && lineBuffer[col + 992] >= 0) {
                    pixels[px + rowOff] = lineBuffer[col + 992];
                }
            }
        }
    }

    /**
     * Draws a plus shape six pixels wide and tall with two-pixel arms: rows 0-1 and 4-5 fill
     * columns 2-3, and rows 2-3 fill columns 0-5. Each pixel is clipped on its own against the
     * inclusive clip box.
     */
    public final void drawMarker(int x, int y, int value, boolean extended) {
        int px;
        int rowOff;
        if (y >= clipTop && y <= clipBottom) {
            rowOff = y * stride;
            if ((px = x + 2) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }

            if ((px = x + 3) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }
        }

        ++y;
        if (y >= clipTop && y <= clipBottom) {
            rowOff = y * stride;
            if ((px = x + 2) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }

            if ((px = x + 3) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }
        }

        ++y;
        if (y >= clipTop && y <= clipBottom) {
            rowOff = y * stride;
            if ((px = x) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }

            if ((px = x + 1) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }

            if ((px = x + 2) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }

            if ((px = x + 3) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }

            if ((px = x + 4) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }

            if ((px = x + 5) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }
        }

        ++y;
        if (y >= clipTop && y <= clipBottom) {
            rowOff = y * stride;
            if ((px = x) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }

            if ((px = x + 1) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }

            if ((px = x + 2) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }

            if ((px = x + 3) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }

            if ((px = x + 4) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }

            if ((px = x + 5) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }
        }

        ++y;
        if (y >= clipTop && y <= clipBottom) {
            rowOff = y * stride;
            if ((px = x + 2) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }

            if ((px = x + 3) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }
        }

        ++y;
        if (y >= clipTop && y <= clipBottom) {
            rowOff = y * stride;
            if ((px = x + 2) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }

            if ((px = x + 3) >= clipLeft && px <= clipRight) {
                pixels[px + rowOff] = value;
            }
        }

        int col;
        // The extended form adds two full-width bars at rows 7 and 8 below the starting y, leaving
        // row 6 empty.
        if (extended) {
            y += 2;
            if (y >= clipTop && y <= clipBottom) {
                rowOff = y * stride;

                for (col = 0; col < 6; ++col) {
                    px = x + col;
                    if (px >= clipLeft && px <= clipRight) {
                        pixels[px + rowOff] = value;
                    }
                }
            }

            ++y;
            if (y >= clipTop && y <= clipBottom) {
                rowOff = y * stride;

                for (col = 0; col < 6; ++col) {
                    px = x + col;
                    if (px >= clipLeft && px <= clipRight) {
                        pixels[px + rowOff] = value;
                    }
                }
            }
        }
    }
}
