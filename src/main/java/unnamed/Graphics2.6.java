package unnamed;

/**
 * Software drawing surface over pixels, addressed as x + stride * y. The clip clipLeft..clipRight
 * by clipTop..clipBottom is inclusive and mirrored in 16.16 fixed point in the bounds fields;
 * change it through setBounds, expandClip or restoreClip so both stay in step.
 */
public final class Graphics2 {
  private GameScreen owner;
  public int pixels[];
  private int backdropPixels[];
  private int coords[];
  private int borderRow[];
  public int lineBuffer[];
  private int edgeRecords[];
  public int stride;
  public int height;
  private int clipOffset;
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
  private int clipMinX;
  private int clipMinY;
  private int clipMaxX;
  private int clipMaxY;
  private int columnCursor;
  private int savedTop;
  private int savedRight;
  private int savedBottom;
  public long scaleX = 65536L;
  private long fontScaleFixed;
  private static byte charIndex[];
  private static short advances[];
  public int spacing;
  public int lineGap;
  public long fontSize;
  private byte edgeFlags[];
  private int pointCount;
  private int clipBaseX;
  private int clipBaseY;
  /**
   * Initializers run in declaration order, so these copy clipBaseX and clipBaseY while still zero.
   */
  private int cursorBaseX = clipBaseX;
  private int cursorBaseY = clipBaseY;
  private int edgeDistances[];
  private byte initialFlags[];
  public int fillColor;
  private int savedStride;
  private int extent;
  public int color;
  public int wordBuffer[];
  public int yBuffer[];
  public int lineCount;

  /**
   * Row widths rise 1..half then fall back to 1, against a vertical right edge at xPosition +
   * half. Size 5 gives half 3 and widths 1,2,3,2,1; size 4 gives half 2 and only three rows,
   * 1,2,1.
   */
  public final void drawTriangle(int xPosition, int yPosition, int size) {
    int rowOffset = stride;
    int buffer[] = pixels;
    int half = size >> 1;
    if (size % 2 != 0) {
      half++;
    }
    // upper half: rows grow one pixel wider each step
    int rowWidth = 1;
    for (int row = 0; row < half; row++) {
      int y;
      if ((y = yPosition + row) >= clipTop && y <= clipBottom) {
        for (int col = 0; col < rowWidth; col++) {
          int x;
          if ((x = (xPosition + half) - col) >= clipLeft && x <= clipRight) buffer[x + rowOffset * y] = color;
        }

      }
      rowWidth++;
    }

    // lower half: rows shrink one pixel each step
    rowWidth = half - 1;
    int lowerTop = yPosition + half;
    for (int row = 0; row < half - 1; row++) {
      int y;
      if ((y = lowerTop + row) >= clipTop && y <= clipBottom) {
        for (int col = 0; col < rowWidth; col++) {
          int x;
          if ((x = (xPosition + half) - col) >= clipLeft && x <= clipRight) buffer[x + rowOffset * y] = color;
        }

      }
      rowWidth--;
    }
  }

  /**
   * Fills with color, clipped; a width or height of zero or less draws nothing.
   */
  public final void fillRect(int xPosition, int yPosition, int width, int height) {
    int x1 = xPosition,
        y1 = yPosition,
        x2 = (x1 + width) - 1,
        y2 = (y1 + height) - 1;
    if (x1 > clipRight || y1 > clipBottom || x2 < clipLeft || y2 < clipTop) return;
    if (x1 < clipLeft) x1 = clipLeft;
    if (y1 < clipTop) y1 = clipTop;
    if (x2 > clipRight) x2 = clipRight;
    if (y2 > clipBottom) y2 = clipBottom;
    int buffer[] = pixels;
    int xip = stride;
    // An exception during the fill is swallowed, leaving the rows already written.
    try {
      for (int yi = y1; yi <= y2; yi++)
        if (yi >= clipTop && yi <= clipBottom) {
          int k = xip * yi;
          for (int xi = x1; xi <= x2; xi++)
            if (xi >= clipLeft && xi <= clipRight) buffer[xi + k] = color;

        }

    } catch (Exception _ex) {
    }
  }

  /**
   * Outlines with fillColor and no clipping, so the whole rectangle must lie inside pixels. The
   * side loop skips the top and bottom rows, which the first loop already drew.
   */
  public final void drawRect(int x, int y, int width, int height) {
    int buffer[] = pixels;
    int x2 = (x + width) - 1;
    int y2 = (y + height) - 1;
    int rowStride = stride;
    int topRow = rowStride * y;
    int bottomRow = rowStride * y2;
    for (int xi = x; xi <= x2; xi++) {
      buffer[xi + topRow] = fillColor;
      buffer[xi + bottomRow] = fillColor;
    }
    for (int yi = y + 1; yi <= y2 - 1; yi++) {
      buffer[x + rowStride * yi] = fillColor;
      buffer[x2 + rowStride * yi] = fillColor;
    }
  }

  /**
   * Each edge is drawn only when its own line is inside the clip, and its span is clamped to the
   * clip.
   */
  public final void drawClippedRect(int x, int y, int width, int height) {
    int x2 = (x + width) - 1,
        y2 = (y + height) - 1;
    if (x > clipRight || y > clipBottom || x2 < clipLeft || y2 < clipTop) return;
    int buffer[] = pixels;
    int stride = this.stride;
    int x1c = x < clipLeft ? clipLeft : x,
        y1c = y < clipTop ? clipTop : y,
        x2c = x2 > clipRight ? clipRight : x2,
        y2c = y2 > clipBottom ? clipBottom : y2;
    if (x >= clipLeft && x <= clipRight) {
      for (int i = y1c; i <= y2c; i++)
        buffer[x + stride * i] = fillColor;
    }
    if (x2 >= clipLeft && x2 <= clipRight) {
      for (int i = y1c; i <= y2c; i++)
        buffer[x2 + stride * i] = fillColor;
    }
    if (y >= clipTop && y <= clipBottom) {
      int rowI = stride * y;
      for (int i = x1c; i <= x2c; i++)
        buffer[i + rowI] = fillColor;
    }
    if (y2 >= clipTop && y2 <= clipBottom) {
      int rowI = stride * y2;
      for (int i = x1c; i <= x2c; i++)
        buffer[i + rowI] = fillColor;
    }
  }

  /**
   * Two thick diagonal strokes share a tip at (cx + radius/4 + 1, cy + radius - radius/4 - 1).
   * Radius 8 gives tip (cx + 3, cy + 5) and strokes of 3 and 4 steps; radius 2 or less draws no
   * second stroke.
   */
  public final void drawCircle(int cx, int cy, int radius) {
    int buffer[] = pixels;
    int rowOffset = stride;
    int quarter = radius >> 2;
    int tipX = cx + quarter + 1,
        tipY = cy + radius - quarter - 1;
    int shortStroke = quarter + 1,
        longStroke = radius - quarter - 2;
    // three-pixel-thick stroke going up-left from the tip
    for (int step = 0; step < shortStroke; step++) {
      if (tipX - step >= clipLeft && tipX - step <= clipRight && tipY - 1 - step >= clipTop
          && tipY - 1 - step <= clipBottom) buffer[(tipX - step) + rowOffset * (tipY - 1 - step)] = color;
      if (tipX - step >= clipLeft && tipX - step <= clipRight && tipY - step >= clipTop && tipY - step <= clipBottom)
        buffer[(tipX - step) + rowOffset * (tipY - step)] = color;
      if (tipX - step >= clipLeft && tipX - step <= clipRight && tipY + 1 - step >= clipTop
          && tipY + 1 - step <= clipBottom) buffer[(tipX - step) + rowOffset * (tipY + 1 - step)] = color;
    }

    // three-pixel-thick stroke going up-right from the tip
    for (int step = 0; step < longStroke; step++) {
      if (tipX + step >= clipLeft && tipX + step <= clipRight && tipY - 1 - step >= clipTop
          && tipY - 1 - step <= clipBottom) buffer[(tipX + step) + rowOffset * (tipY - 1 - step)] = color;
      if (tipX + step >= clipLeft && tipX + step <= clipRight && tipY - step >= clipTop
          && tipY - step <= clipBottom) buffer[(tipX + step) + rowOffset * (tipY - step)] = color;
      if (tipX + step >= clipLeft && tipX + step <= clipRight && tipY + 1 - step >= clipTop
          && tipY + 1 - step <= clipBottom) buffer[(tipX + step) + rowOffset * (tipY + 1 - step)] = color;
    }

  }

  /**
   * Splits characters into at most maxLines lines of width maxWidth; line n spans wordBuffer[n] to
   * yBuffer[n], both inclusive. Returns false when text remains after the last permitted line. An
   * empty array yields one line ending at -1.
   */
  public final boolean wrapText(char characters[], int maxWidth, int maxLines) {
    int done = 0;
    int lineStart = 0;
    lineCount = 0;
    boolean flag = true;
    while (done == 0) {
      long width = 0L;
      int end;
      // 16.16 fixed-point glyph advance plus one pixel of spacing
      for (end = lineStart; end < characters.length; end++) {
        // Advance 6 at fontScaleFixed 98304 truncates to 9, plus 1 gives 10. charIndex must cover
        // every char code used. On overflow end steps back, so lastFit is the last character that
        // fits.
        if ((width += (long) ((int) ((advances[charIndex[characters[end]] & 0xff] << 16) * fontScaleFixed >> 16 >> 16) + 1)) > maxWidth) {
          end--;
          break;
        }
      }
      int lastFit = end;
      if (end == characters.length) {
        wordBuffer[lineCount] = lineStart;
        yBuffer[lineCount] = lastFit - 1;
        lineCount++;
        done = 1;
      } else {
        // On the last allowed line the text is cut at lastFit without looking for a space.
        if (lineCount + 1 == maxLines) {
          wordBuffer[lineCount] = lineStart;
          yBuffer[lineCount] = lastFit;
          lineCount++;
          flag = false;
          done = 1;
          continue;
        }
        for (; end >= lineStart && characters[end] != ' '; end--)
          ;
        if (end > lineStart) {
          wordBuffer[lineCount] = lineStart;
          // The line ends on the space itself and the next one starts just after it.
          yBuffer[lineCount] = end;
          lineStart = end + 1;
          lineCount++;
          continue;
        }
        wordBuffer[lineCount] = lineStart;
        // No space after lineStart, so the word is split at the last character that fits.
        yBuffer[lineCount] = lastFit;
        lineStart = lastFit + 1;
        lineCount++;
      }
    }
    return flag;
  }

  public final boolean wrapTextWithBreak(char characters[], int maxWidth, int maxLines,
      int flags) {
    int flushed = 0;
    int lineStart = 0;
    lineCount = 0;
    boolean flag = true;
    while (flushed == 0) {
      long width = 0L;
      int end;
      for (end = lineStart; end < characters.length; end++) {
        if ((width += (long) ((int) ((advances[charIndex[characters[end]] & 0xff] << 16) * fontScaleFixed >> 16 >> 16) + 1)) > maxWidth) {
          end--;
          break;
        }
      }
      int lastFit = end;
      if (end == characters.length) {
        wordBuffer[lineCount] = lineStart;
        yBuffer[lineCount] = lastFit - 1;
        lineCount++;
        flushed = 1;
      } else {
        if (lineCount + 1 == maxLines) {
          wordBuffer[lineCount] = lineStart;
          yBuffer[lineCount] = lastFit;
          lineCount++;
          flag = false;
          flushed = 1;
          continue;
        }
        // flags 0 breaks at spaces only, flags 1 also at hyphens
        if (flags == 0) {
          for (; end >= lineStart && characters[end] != ' '; end--)
            ;
        } else if (flags == 1) {
          // A hyphen ends the line like a space and stays on it. A flags value other than 0 or 1
          // skips the search and splits at lastFit.
          for (; end >= lineStart && characters[end] != ' ' && flags == 1 && characters[end] != '-'; end--)
            ;
        }
        if (end > lineStart) {
          wordBuffer[lineCount] = lineStart;
          yBuffer[lineCount] = end;
          lineStart = end + 1;
          lineCount++;
          continue;
        }
        wordBuffer[lineCount] = lineStart;
        yBuffer[lineCount] = lastFit;
        lineStart = lastFit + 1;
        lineCount++;
      }
    }
    return flag;
  }

  /**
   * Same wrapping as wrapText over characters[startIndex..endIndex]; the stored indices refer to
   * the whole array.
   */
  public final boolean wrapTextInRange(char characters[], int startIndex, int endIndex,
      int maxWidth, int maxLines, int flags) {
    int flushed = 0;
    int lineStart = startIndex;
    lineCount = 0;
    boolean flag = true;
    // endIndex is inclusive on entry; from here it is one past the last character.
    endIndex++;
    while (flushed == 0) {
      long width = 0L;
      int end;
      for (end = lineStart; end < endIndex; end++) {
        if ((width += (long) ((int) ((advances[charIndex[characters[end]] & 0xff] << 16) * fontScaleFixed >> 16 >> 16) + 1)) > maxWidth) {
          end--;
          break;
        }
      }
      int lastFit = end;
      if (end == endIndex) {
        wordBuffer[lineCount] = lineStart;
        yBuffer[lineCount] = lastFit - 1;
        lineCount++;
        flushed = 1;
      } else {
        if (lineCount + 1 == maxLines) {
          wordBuffer[lineCount] = lineStart;
          yBuffer[lineCount] = lastFit;
          lineCount++;
          flag = false;
          flushed = 1;
          continue;
        }
        for (; end >= lineStart && characters[end] != ' '; end--)
          ;
        if (end > lineStart) {
          wordBuffer[lineCount] = lineStart;
          yBuffer[lineCount] = end;
          lineStart = end + 1;
          lineCount++;
          continue;
        }
        wordBuffer[lineCount] = lineStart;
        yBuffer[lineCount] = lastFit;
        lineStart = lastFit + 1;
        lineCount++;
      }
    }
    return flag;
  }

  /**
   * Copies from the start of backdropPixels into rows y..y2, columns x..x2, all inclusive and
   * unclipped; backdropPixels needs x2 - x + 1 entries.
   */
  public final void fillRegionWithBlank(int x, int y, int x2, int y2) {
    int rowStride = stride;
    int end = x + rowStride * y2;
    int length = x2 - x + 1;
    for (int offset = x + rowStride * y; offset <= end; offset += rowStride)
      System.arraycopy(backdropPixels, 0, pixels, offset, length);

  }

  public final void fillRegionWithRow(int x, int y, int x2, int y2) {
    int end = x + stride * y2;
    int length = x2 - x + 1;
    for (int offset = x + stride * y; offset <= end; offset += stride)
      System.arraycopy(coords, 0, pixels, offset, length);

  }

  /**
   * Corners are inclusive and clamped to the clip; coords must cover the clamped width.
   */
  public final void fillClippedRegion(int x1, int y1, int x2, int y2) {
    if (x1 > clipRight || y1 > clipBottom || x2 < clipLeft || y2 < clipTop) return;
    if (x1 < clipLeft) x1 = clipLeft;
    if (y1 < clipTop) y1 = clipTop;
    if (x2 > clipRight) x2 = clipRight;
    if (y2 > clipBottom) y2 = clipBottom;
    int e = x1 + stride * y2,
        w = x2 - x1 + 1;
    for (int i = x1 + stride * y1; i <= e; i += stride)
      System.arraycopy(coords, 0, pixels, i, w);
  }

  /**
   * Corners are inclusive and clamped to the clip; borderRow must cover the clamped width.
   */
  public final void fillClippedRegionFromBorder(int x1, int y1, int x2, int y2) {
    if (x1 > clipRight || y1 > clipBottom || x2 < clipLeft || y2 < clipTop) return;
    if (x1 < clipLeft) x1 = clipLeft;
    if (y1 < clipTop) y1 = clipTop;
    if (x2 > clipRight) x2 = clipRight;
    if (y2 > clipBottom) y2 = clipBottom;
    int e = x1 + stride * y2,
        w = x2 - x1 + 1;
    for (int i = x1 + stride * y1; i <= e; i += stride)
      System.arraycopy(borderRow, 0, pixels, i, w);
  }

  /**
   * accumX and bottomPadding sit one pixel past the right and bottom edges: right 319 gives
   * boundsMaxX 20905984 and accumX 20971520.
   */
  public final void setBounds(int left, int top, int right, int bottom) {
    clipLeft = left;
    clipTop = top;
    clipRight = right;
    clipBottom = bottom;
    boundsLeft = clipLeft << 16;
    boundsMinY = clipTop << 16;
    boundsMaxX = clipRight << 16;
    boundsBottom = clipBottom << 16;
    accumY = boundsLeft;
    boundMaxY = boundsMinY;
    accumX = boundsMaxX + 65536;
    bottomPadding = boundsBottom + 65536;
  }

  public final void expandClip(int padding) {
    // grows the clip by a fixed 32 pixels on every side, kept inside the surface
    if (clipLeft - 32 >= 0) clipLeft -= 32;
    else clipLeft = 0;
    if (clipTop - 32 >= 0) clipTop -= 32;
    else clipTop = 0;
    if (clipRight + 32 < height) clipRight += 32;
    else clipRight = height - 1;
    // The right edge is capped at height - 1 and the bottom at clipOffset - 1.
    if (clipBottom + 32 < clipOffset) clipBottom += 32;
    else clipBottom = clipOffset - 1;
    boundsLeft = clipLeft << 16;
    boundsMinY = clipTop << 16;
    boundsMaxX = clipRight << 16;
    boundsBottom = clipBottom << 16;
    accumY = boundsLeft;
    boundMaxY = boundsMinY;
    accumX = boundsMaxX + 65536;
    bottomPadding = boundsBottom + 65536;
    // Saving after the change means restoreClip reproduces this expanded clip.
    columnCursor = clipLeft;
    savedTop = clipTop;
    savedRight = clipRight;
    savedBottom = clipBottom;
  }

  /**
   * Returns to the rectangle saved by the last expandClip, which is the expanded one, not the clip
   * in place before it; before any expandClip the saved values are all zero.
   */
  public final void restoreClip() {
    clipLeft = columnCursor;
    clipTop = savedTop;
    clipRight = savedRight;
    clipBottom = savedBottom;
    boundsLeft = clipLeft << 16;
    boundsMinY = clipTop << 16;
    boundsMaxX = clipRight << 16;
    boundsBottom = clipBottom << 16;
    accumY = boundsLeft;
    boundMaxY = boundsMinY;
    accumX = boundsMaxX + 65536;
    bottomPadding = boundsBottom + 65536;
  }

  /**
   * clipBaseX comes from the right bound and clipBaseY from the left. initialFlags and edgeFlags
   * must each hold stride entries.
   */
  private void clearEdges() {
    clipBaseX = boundsMaxX >> 16;
    clipBaseY = boundsLeft >> 16;
    cursorBaseX = clipBaseX;
    cursorBaseY = clipBaseY;
    System.arraycopy(initialFlags, 0, edgeFlags, 0, stride);
  }

  public final void setScale(int scale) {
    if (scale < 65536) scale = 65536;
    savedStride = scale;
    int temp = savedStride;
    // half of the 16.16 fixed-point scale
    extent = (int) (((long) savedStride << 32) / 131072L >> 16);
    // Each edge widens by extent plus one pixel: at scale 65536 that is 32768 + 65536 = 98304, one
    // and a half pixels.
    clipMinX = boundsLeft - extent - 65536;
    clipMinY = boundsMinY - extent - 65536;
    clipMaxX = boundsMaxX + extent + 65536;
    clipMaxY = boundsBottom + extent + 65536;
  }

  public final void setScaleForLevel(int scale, int lvl) {
    if (scale < 65536) scale = 65536;
    // scaleX applies only above 65536 and below lvl 16; scale 65536 with scaleX 131072 gives
    // 131072 and an extent of 65536.
    if (scaleX > 65536L && lvl < 16) savedStride = (int) (scale * scaleX >> 16);
    else savedStride = scale;
    int temp = savedStride;
    extent = (int) (((long) savedStride << 32) / 131072L >> 16);
    clipMinX = boundsLeft - extent - 65536;
    clipMinY = boundsMinY - extent - 65536;
    clipMaxX = boundsMaxX + extent + 65536;
    clipMaxY = boundsBottom + extent + 65536;
  }

  public final void setScaleAdjusted(int scale, boolean adjust, int lvl) {
    if (scale < 65536) scale = 65536;
    if (scaleX > 65536L && lvl < 16) savedStride = (int) (scale * scaleX >> 16);
    else savedStride = scale;
    int temp = savedStride;
    extent = (int) (((long) savedStride << 32) / 131072L >> 16);
    // At the minimum scale the extent becomes 32768 - 65536 = -32768, so the margins below shrink
    // to half a pixel.
    if (adjust) extent -= 65536;
    clipMinX = boundsLeft - extent - 65536;
    clipMinY = boundsMinY - extent - 65536;
    clipMaxX = boundsMaxX + extent + 65536;
    clipMaxY = boundsBottom + extent + 65536;
  }

  public final void setScaleAndInset(int scale, boolean inset) {
    if (scale < 65536) scale = 65536;
    // Here scaleX applies whatever its value, so a scaleX under 65536 takes savedStride below the
    // floor set just above.
    savedStride = (int) (scale * scaleX >> 16);
    int temp = savedStride;
    extent = (int) (((long) savedStride << 32) / 131072L >> 16);
    if (inset) extent -= 65536;
    clipMinX = boundsLeft - extent - 65536;
    clipMinY = boundsMinY - extent - 65536;
    clipMaxX = boundsMaxX + extent + 65536;
    clipMaxY = boundsBottom + extent + 65536;
  }

  public final void setScaleExact(int scale) {
    if (scale < 65536) scale = 65536;
    savedStride = scale;
    int temp = savedStride;
    extent = (int) (((long) savedStride << 32) / 131072L >> 16);
    clipMinX = boundsLeft - extent - 65536;
    clipMinY = boundsMinY - extent - 65536;
    clipMaxX = boundsMaxX + extent + 65536;
    clipMaxY = boundsBottom + extent + 65536;
  }

  public final void initTimer(int scale) {
    // 786432 is 12 << 16, and fontSize becomes 786432 >> 11 = 384.
    lineGap = 786432;
    fontSize = lineGap >> 11;
  }

  public final int decodeAndRefresh(int startIndex, int verticesCount, byte data[],
      int longIndex) {
    int i = decodeOutline(startIndex, verticesCount, data, longIndex);
    // Spans are rasterized only when the outline has more than two points. edgeFlags is not reset
    // here, unlike clearEdges. The result of decodeOutline is returned either way.
    if (pointCount > 2) {
      clipBaseX = boundsMaxX >> 16;
      clipBaseY = boundsLeft >> 16;
      cursorBaseX = clipBaseX;
      cursorBaseY = clipBaseY;
      rasterizeSpansSafe();
    }
    return i;
  }

}
