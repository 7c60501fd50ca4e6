package unnamed;

import com.belrera.util.GeoUtil;

public final class Graphics2 {

   private GameScreen pen;
   public int[] pixels;
   private int[] coords;
   public int[] lineBuffer;
   public int stride;
   public int clipLeft;
   public int clipTop;
   public int clipRight;
   public int clipBottom;
   public int boundsLeft;
   public int boundsMinY;
   public int boundsMaxX;
   public int boundsBottom;
   private int accumY;
   private int accumX;
   /**
    * 65536 is 1.0 in 16.16.
    */
   public long scaleX = 65536L;
   public long scaleY = 65536L;
   private static byte[] charIndex;
   private static short[] advances;
   private static short[][] contourXs;
   public int alphaLimit;
   public int spacing;
   public int lineGap;
   private int[] sortedIndex;
   private int[] edgeX;
   private int[] edgeY;
   private byte[] edgeFlags;
   private int pointCount;
   /**
    * The default pair 8 and 3 keeps cellSize equal to 1 << shiftBits. addPoint scales by
    * shiftBits, while readCurve picks the rasterizer from cellSize.
    */
   private int cellSize = 8;
   private int shiftBits = 3;
   private int clipBaseX;
   private int clipBaseY;
   /**
    * Field initializers run in order and clipBaseX has none, so these start at 0.
    */
   private int cursorBaseX = this.clipBaseX;
   private int cursorBaseY = this.clipBaseY;
   private int[] indexBuffer;
   private byte[] initialFlags;
   public int fillColor;
   private int extent;
   private int lastPointX;
   private int curDistance;
   private int segStartX;
   private int segStartY;
   private int segEndX;
   private int segEndY;
   /**
    * This table has 33 entries for levels 0 to 32, an S-curve from 0 to 256. At 256 the fill fully
    * replaces the pixel.
    */
   private final int[] alphaRamp = new int[]{0, 1, 2, 3, 6, 10, 15, 21, 29, 37, 47, 59, 71, 84, 98, 113, 128, 143, 158, 172, 185, 197, 209, 219, 227, 235, 241, 246, 250, 253, 254, 255, 256};

   public final int readCurve(int originX, int originY, byte[] data, int pos) {
      // each record is 24 bits: a 2-bit opcode and two signed 11-bit coordinates
      int header = (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
      int spare = 0;
      int rawCtrlX;
      // Sign-extends the 11-bit field and moves it to 16.16 fixed point. For example, raw 2047
      // becomes -1, which is -65536, and raw 5 becomes 327680.
      int ctrlX = ((rawCtrlX = header >> 11 & 2047) & 1024) != 0?(-2048 | rawCtrlX) << 16:rawCtrlX << 16;
      int rawCtrlY;
      int ctrlY = ((rawCtrlY = header & 2047) & 1024) != 0?(-2048 | rawCtrlY) << 16:rawCtrlY << 16;
      // scaleX and scaleY are 16.16 factors. The extra 32768 shifts every point by half a pixel;
      // readEdges does not add it.
      int curX = (int)(this.scaleX * (long)ctrlX >> 16) + originX + 32768;
      int curY = (int)(this.scaleY * (long)ctrlY >> 16) + originY + 32768;
      boolean done = false;
      boolean moveFlag = false;

      while(!done) {
         // Each segment is filled as its own polygon, so the point list and the edge flags restart
         // for every record.
         System.arraycopy(this.initialFlags, 0, this.edgeFlags, 0, this.stride);
         this.pointCount = 0;
         this.edgeFlags[0] = 1;
         this.lastPointX = Integer.MAX_VALUE;
         this.curDistance = 0;
         int startX = curX;
         int startY = curY;
         int nextWord;
         // The opcode is the top two bits of the 24-bit record. 0 continues from the previous
         // point. 1 moves to a new start, so its own segment has zero length. 2 continues and ends
         // the list.
         int op = (nextWord = (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255) >> 22;
         int rawX;
         int dx = ((rawX = nextWord >> 11 & 2047) & 1024) != 0?(-2048 | rawX) << 16:rawX << 16;
         int rawY;
         int dy = ((rawY = nextWord & 2047) & 1024) != 0?(-2048 | rawY) << 16:rawY << 16;
         if(op == 0) {
            curX = (int)(this.scaleX * (long)dx >> 16) + originX + 32768;
            curY = (int)(this.scaleY * (long)dy >> 16) + originY + 32768;
            int nextOp;
            // Peeks at the opcode of the next record without advancing pos. If the next record
            // starts a new subpath, this segment is the last of its run.
            if((nextOp = (data[pos] & 255) << 16 >> 22) == 1) {
               moveFlag = true;
            } else {
               moveFlag = false;
            }
         } else if(op == 1) {
            this.edgeFlags[this.pointCount] = 1;
            startX = (int)(this.scaleX * (long)dx >> 16) + originX + 32768;
            startY = (int)(this.scaleY * (long)dy >> 16) + originY + 32768;
            curX = startX;
            curY = startY;
            moveFlag = false;
         } else if(op == 2) {
            curX = (int)(this.scaleX * (long)dx >> 16) + originX + 32768;
            curY = (int)(this.scaleY * (long)dy >> 16) + originY + 32768;
            done = true;
            moveFlag = true;
         }

         // clipLine leaves the clipped endpoints in segStartX to segEndY, which everything below
         // reads.
         if(this.clipLine(startX, startY, curX, curY)) {
            boolean flip = false;
            // Orders the endpoints left to right. flip records the swap so the outline below still
            // starts from the original start point.
            if(this.segStartX > this.segEndX) {
               int swap = this.segEndX;
               this.segEndX = this.segStartX;
               this.segStartX = swap;
               swap = this.segEndY;
               this.segEndY = this.segStartY;
               this.segStartY = swap;
               flip = true;
            }

            int segDx = this.segEndX - this.segStartX;
            int segDy = this.segEndY - this.segStartY;
            int ptx1;
            int pty1;
            int ptx2;
            int pty2;
            int ptx3;
            int pty3;
            int ptx4;
            int pty4;
            // A vertical segment has no slope, so the side offsets are plain plus and minus extent
            // in x. It is ordered top to bottom, and flip is set when that reverses it.
            if(segDx == 0) {
               if(this.segStartY < this.segEndY) {
                  ptx1 = this.segStartX + this.extent;
                  pty1 = this.segStartY;
                  ptx2 = this.segStartX - this.extent;
                  pty2 = this.segStartY;
                  ptx3 = this.segEndX + this.extent;
                  pty3 = this.segEndY;
                  ptx4 = this.segEndX - this.extent;
                  pty4 = this.segEndY;
               } else {
                  ptx1 = this.segEndX + this.extent;
                  pty1 = this.segEndY;
                  ptx2 = this.segEndX - this.extent;
                  pty2 = this.segEndY;
                  ptx3 = this.segStartX + this.extent;
                  pty3 = this.segStartY;
                  ptx4 = this.segStartX - this.extent;
                  pty4 = this.segStartY;
                  flip = true;
               }
            } else if(segDy == 0) {
               ptx1 = this.segStartX;
               pty1 = this.segStartY - this.extent;
               ptx2 = this.segStartX;
               pty2 = this.segStartY + this.extent;
               ptx3 = this.segEndX;
               pty3 = this.segEndY - this.extent;
               ptx4 = this.segEndX;
               pty4 = this.segEndY + this.extent;
            } else {
               long slope;
               long invLength;
               // The slope is 16.16, and 8323072 is 127.0. invLength is 1/sqrt(1 + slope²), since
               // 2^48 / root >> 16 gives a 16.16 reciprocal. At slope 1.0 the root input is 131072
               // (2.0); a root of about 92682 gives an invLength of about 46341 (0.707).
               if((slope = ((long)segDy << 32) / (long)segDx >> 16) <= 8323072L && slope >= -8323072L) {
                  invLength = 281474976710656L / GeoUtil.sqrt((slope * slope >> 16) + 65536L) >> 16;
               } else {
                  invLength = 281474976710656L / (GeoUtil.sqrtFine((slope * slope >> 16) + 65536L >> 8) << 8) >> 16;
               }

               // (offsetX, -offsetY) is the unit normal scaled by extent. Corners 1 and 2 sit
               // either side of the start, and 3 and 4 either side of the end, so the sides are
               // 2*extent apart.
               int offsetY = (int)((long)this.extent * invLength >> 16);
               int offsetX = (int)(slope * (long)offsetY >> 16);
               ptx1 = this.segStartX + offsetX;
               pty1 = this.segStartY - offsetY;
               ptx2 = this.segStartX - offsetX;
               pty2 = this.segStartY + offsetY;
               ptx3 = this.segEndX + offsetX;
               pty3 = this.segEndY - offsetY;
               ptx4 = this.segEndX - offsetX;
               pty4 = this.segEndY + offsetY;
            }

            int outcode;
            int state;
            // The outline runs 2, 1, 3, 4, back to 2, and each call takes the previous corner's
            // outcode and returns the next. The end shaped by subdividePath* is always the
            // segment's original start point. The far end is shaped too only when moveFlag marks
            // the last segment of a run.
            if(!moveFlag) {
               if(!flip) {
                  if((outcode = this.computeOutcode(ptx2, pty2)) == 0) {
                     this.addPoint(ptx2, pty2);
                  }

                  state = this.subdividePathPos(ptx2, pty2, ptx1, pty1, (long)this.extent, outcode);
                  state = this.clipPoint(ptx1, pty1, ptx3, pty3, state);
                  state = this.clipPoint(ptx3, pty3, ptx4, pty4, state);
                  this.clipPoint(ptx4, pty4, ptx2, pty2, state);
               } else {
                  if((outcode = this.computeOutcode(ptx1, pty1)) == 0) {
                     this.addPoint(ptx1, pty1);
                  }

                  state = this.clipPoint(ptx1, pty1, ptx2, pty2, outcode);
                  state = this.clipPoint(ptx2, pty2, ptx4, pty4, state);
                  state = this.subdividePathNeg(ptx4, pty4, ptx3, pty3, (long)this.extent, state);
                  this.clipPoint(ptx3, pty3, ptx1, pty1, state);
               }
            } else {
               if((outcode = this.computeOutcode(ptx2, pty2)) == 0) {
                  this.addPoint(ptx2, pty2);
               }

               state = this.subdividePathPos(ptx2, pty2, ptx1, pty1, (long)this.extent, outcode);
               state = this.clipPoint(ptx1, pty1, ptx3, pty3, state);
               state = this.subdividePathPosAlt(ptx3, pty3, ptx4, pty4, (long)this.extent, state);
               this.clipPoint(ptx4, pty4, ptx2, pty2, state);
            }

            // Fewer than three distinct points enclose no area.
            if(this.pointCount > 2) {
               this.clipBaseX = this.accumX >> 16;
               this.clipBaseY = this.accumY >> 16;
               this.cursorBaseX = this.clipBaseX;
               this.cursorBaseY = this.clipBaseY;
               // cellSize picks the rasterizer. continue moves on to the next record.
               if(this.cellSize == 4) {
                  this.rasterizeMediumScanlines();
                  continue;
               }

               if(this.cellSize == 2) {
                  this.rasterizeFineScanlines();
                  continue;
               }

               this.rasterizeScanlines();
            }
         }
      }

      return pos;
   }

   /**
    * Draws one standalone segment with both ends shaped. It always uses rasterizeScanlines,
    * whatever cellSize is.
    */
   public final void drawLine(long x0, long y0, long x1, long y1) {
      System.arraycopy(this.initialFlags, 0, this.edgeFlags, 0, this.stride);
      this.pointCount = 0;
      this.edgeFlags[0] = 1;
      this.lastPointX = Integer.MAX_VALUE;
      this.curDistance = 0;
      if(x0 > x1) {
         long swapX = x1;
         x1 = x0;
         x0 = swapX;
         long swapY = y1;
         y1 = y0;
         y0 = swapY;
      }

      long dx = x1 - x0;
      long dy = y1 - y0;
      long ptx1;
      long pty1;
      long ptx2;
      long pty2;
      long ptx3;
      long pty3;
      long ptx4;
      long pty4;
      if(dx == 0L) {
         if(y0 < y1) {
            ptx1 = x0 + (long)this.extent;
            pty1 = y0;
            ptx2 = x0 - (long)this.extent;
            pty2 = y0;
            ptx3 = x1 + (long)this.extent;
            pty3 = y1;
            ptx4 = x1 - (long)this.extent;
            pty4 = y1;
         } else {
            ptx1 = x1 + (long)this.extent;
            pty1 = y1;
            ptx2 = x1 - (long)this.extent;
            pty2 = y1;
            ptx3 = x0 + (long)this.extent;
            pty3 = y0;
            ptx4 = x0 - (long)this.extent;
            pty4 = y0;
         }
      } else if(dy == 0L) {
         ptx1 = x0;
         pty1 = y0 - (long)this.extent;
         ptx2 = x0;
         pty2 = y0 + (long)this.extent;
         ptx3 = x1;
         pty3 = y1 - (long)this.extent;
         ptx4 = x1;
         pty4 = y1 + (long)this.extent;
      } else {
         long slope;
         // Slopes steeper than 1.0 either way are handled through the inverse slope dx/dy, so the
         // 16.16 values stay small.
         if((slope = (dy << 32) / dx >> 16) > 65536L) {
            long invSlope;
            long invLength;
            if((invSlope = (dx << 32) / dy >> 16) <= 8323072L && invSlope >= -8323072L) {
               invLength = 281474976710656L / GeoUtil.sqrt((invSlope * invSlope >> 16) + 65536L) >> 16;
            } else {
               invLength = 281474976710656L / (GeoUtil.sqrtFine((invSlope * invSlope >> 16) + 65536L >> 8) << 8) >> 16;
            }

            long offsetX = (long)this.extent * invLength >> 16;
            long offsetY = invSlope * offsetX >> 16;
            ptx1 = x0 + offsetX;
            pty1 = y0 - offsetY;
            ptx2 = x0 - offsetX;
            pty2 = y0 + offsetY;
            ptx3 = x1 + offsetX;
            pty3 = y1 - offsetY;
            ptx4 = x1 - offsetX;
            pty4 = y1 + offsetY;
         } else if(slope >= -65536L) {
            long invLength = 281474976710656L / GeoUtil.sqrt((slope * slope >> 16) + 65536L) >> 16;
            long offsetY = (long)this.extent * invLength >> 16;
            long offsetX = slope * offsetY >> 16;
            ptx1 = x0 + offsetX;
            pty1 = y0 - offsetY;
            ptx2 = x0 - offsetX;
            pty2 = y0 + offsetY;
            ptx3 = x1 + offsetX;
            pty3 = y1 - offsetY;
            ptx4 = x1 - offsetX;
            pty4 = y1 + offsetY;
         } else {
            long invSlope;
            long invLength;
            if((invSlope = (dx << 32) / dy >> 16) <= 8323072L && invSlope >= -8323072L) {
               invLength = 281474976710656L / GeoUtil.sqrt((invSlope * invSlope >> 16) + 65536L) >> 16;
            } else {
               invLength = 281474976710656L / (GeoUtil.sqrtFine((invSlope * invSlope >> 16) + 65536L >> 8) << 8) >> 16;
            }

            long offsetX = (long)this.extent * invLength >> 16;
            long offsetY = invSlope * offsetX >> 16;
            // For a steep falling line the corners start from (x1, y1), the end with the smaller
            // y.
            ptx1 = x1 + offsetX;
            pty1 = y1 - offsetY;
            ptx2 = x1 - offsetX;
            pty2 = y1 + offsetY;
            ptx3 = x0 + offsetX;
            pty3 = y0 - offsetY;
            ptx4 = x0 - offsetX;
            pty4 = y0 + offsetY;
         }
      }

      int outcode;
      // Corners are only cast to int here, so values past the int range wrap.
      if((outcode = this.computeOutcode((int)ptx2, (int)pty2)) == 0) {
         this.addPoint((int)ptx2, (int)pty2);
      }

      outcode = this.subdividePathPos((int)ptx2, (int)pty2, (int)ptx1, (int)pty1, (long)this.extent, outcode);
      outcode = this.clipPoint((int)ptx1, (int)pty1, (int)ptx3, (int)pty3, outcode);
      outcode = this.subdividePathPosAlt((int)ptx3, (int)pty3, (int)ptx4, (int)pty4, (long)this.extent, outcode);
      this.clipPoint((int)ptx4, (int)pty4, (int)ptx2, (int)pty2, outcode);
      if(this.pointCount > 2) {
         this.clipBaseX = this.accumX >> 16;
         this.clipBaseY = this.accumY >> 16;
         this.cursorBaseX = this.clipBaseX;
         this.cursorBaseY = this.clipBaseY;
         this.rasterizeScanlines();
      }

   }

   /**
    * Strokes the same record format as readCurve. Instead of filling polygons, it stamps 3x3
    * blended pixel blocks along each segment.
    */
   public final int readEdges(int originX, int originY, byte[] data, int pos) {
      int header = (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
      int spare = 0;
      int rawCtrlX;
      int ctrlX = ((rawCtrlX = header >> 11 & 2047) & 1024) != 0?(-2048 | rawCtrlX) << 16:rawCtrlX << 16;
      int rawCtrlY;
      int ctrlY = ((rawCtrlY = header & 2047) & 1024) != 0?(-2048 | rawCtrlY) << 16:rawCtrlY << 16;
      int curX = (int)(this.scaleX * (long)ctrlX >> 16) + originX;
      int curY = (int)(this.scaleY * (long)ctrlY >> 16) + originY;
      boolean done = false;
      int firstLine = 0;
      // Points up to two pixels (131072) outside the bounds are still drawn, so blocks centred
      // just outside can reach the edge.
      int clipMinX = this.boundsLeft - 131072;
      int clipMinY = this.boundsMinY - 131072;
      int clipMaxX = this.boundsMaxX + 131072;
      int clipMaxY = this.boundsBottom + 131072;

      while(!done) {
         int startX = curX;
         int startY = curY;
         int nextWord;
         int op = (nextWord = (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255) >> 22;
         int rawX;
         int dx = ((rawX = nextWord >> 11 & 2047) & 1024) != 0?(-2048 | rawX) << 16:rawX << 16;
         int rawY;
         int dy = ((rawY = nextWord & 2047) & 1024) != 0?(-2048 | rawY) << 16:rawY << 16;
         if(op == 0) {
            curX = (int)(this.scaleX * (long)dx >> 16) + originX;
            curY = (int)(this.scaleY * (long)dy >> 16) + originY;
         } else if(op == 1) {
            startX = (int)(this.scaleX * (long)dx >> 16) + originX;
            startY = (int)(this.scaleY * (long)dy >> 16) + originY;
            curX = startX;
            curY = startY;
            // A new subpath starts with full coverage at its first point.
            firstLine = 0;
         } else if(op == 2) {
            curX = (int)(this.scaleX * (long)dx >> 16) + originX;
            curY = (int)(this.scaleY * (long)dy >> 16) + originY;
            done = true;
         }

         int startCode = 0;
         if(startX < clipMinX) {
            startCode = 4;
         } else if(startX > clipMaxX) {
            startCode = 1;
         }

         if(startY < clipMinY) {
            startCode += 8;
         } else if(startY > clipMaxY) {
            startCode += 2;
         }

         int endCode = 0;
         if(curX < clipMinX) {
            endCode = 4;
         } else if(curX > clipMaxX) {
            endCode = 1;
         }

         if(curY < clipMinY) {
            endCode += 8;
         } else if(curY > clipMaxY) {
            endCode += 2;
         }

         // The outcode bits are 4 left, 1 right, 8 above and 2 below. A segment is skipped only
         // when both ends share an outside side.
         if((startCode & endCode) == 0) {
            this.segStartX = startX;
            this.segStartY = startY;
            this.segEndX = curX;
            this.segEndY = curY;
            // deltas are quartered so their squares stay in range
            long quarterDx = (long)this.segEndX - (long)this.segStartX >> 2;
            long quarterDy = (long)this.segEndY - (long)this.segStartY >> 2;
            long length;
            // A zero length skips the segment, which also avoids the divisions below.
            if((length = GeoUtil.sqrt((quarterDx * quarterDx >> 16) + (quarterDy * quarterDy >> 16)) << 2) > 0L) {
               long fullDx = quarterDx << 2;
               long fullDy = quarterDy << 2;
               // walk the segment three pixels at a time, blending a 3x3 block at each stop
               long stepX = ((fullDx << 32) / length >> 16) * 196608L >> 16;
               long stepY = ((fullDy << 32) / length >> 16) * 196608L >> 16;
               long px = (long)this.segStartX;
               long py = (long)this.segStartY;
               // steps is the whole number of 3 px steps. For a 30 px segment it is 10, giving 11
               // stops at 0, 3, and so on up to 30.
               long steps = (length << 32) / 196608L >> 16 >> 16;
               int step = 0;
               // After a previous segment has drawn, this start point repeats that segment's end
               // point. It is stamped once at half coverage, and the main loop starts from step 1.
               if(firstLine == 1) {
                  if(px >= (long)clipMinX && px <= (long)clipMaxX && py >= (long)clipMinY && py <= (long)clipMaxY) {
                     this.plotSoftPixel(px, py, -65536, -65536);
                     this.plotSoftPixel(px, py, 0, -65536);
                     this.plotSoftPixel(px, py, 65536, -65536);
                     this.plotSoftPixel(px, py, -65536, 0);
                     this.plotSoftPixel(px, py, 0, 0);
                     this.plotSoftPixel(px, py, 65536, 0);
                     this.plotSoftPixel(px, py, -65536, 65536);
                     this.plotSoftPixel(px, py, 0, 65536);
                     this.plotSoftPixel(px, py, 65536, 65536);
                  }

                  px += stepX;
                  py += stepY;
                  ++step;
               }

               for(; (long)step <= steps; ++step) {
                  if(px >= (long)clipMinX && px <= (long)clipMaxX && py >= (long)clipMinY && py <= (long)clipMaxY) {
                     this.plotPixel(px, py, -65536, -65536);
                     this.plotPixel(px, py, 0, -65536);
                     this.plotPixel(px, py, 65536, -65536);
                     this.plotPixel(px, py, -65536, 0);
                     this.plotPixel(px, py, 0, 0);
                     this.plotPixel(px, py, 65536, 0);
                     this.plotPixel(px, py, -65536, 65536);
                     this.plotPixel(px, py, 0, 65536);
                     this.plotPixel(px, py, 65536, 65536);
                  }

                  px += stepX;
                  py += stepY;
               }

               // Set only after a segment really drew, so rejected or empty segments create no
               // join.
               firstLine = 1;
            }
         }
      }

      return pos;
   }

   /**
    * Blends one cell of the 3x3 block around (px, py). Coverage fades with the distance from the
    * sample point to that cell's integer coordinate.
    */
   private void plotPixel(long px, long py, int ox, int oy) {
      long fracX = (px + (long)ox + 32768L >> 16 << 16) - px;
      long fracY = (py + (long)oy + 32768L >> 16 << 16) - py;
      int distance;
      if((distance = (int)GeoUtil.sqrt((fracX * fracX >> 16) + (fracY * fracY >> 16))) < 0) {
         distance = -distance;
      }

      // Adding 32768 before the shift rounds to the nearest cell.
      int cellX = (int)(px + (long)ox + 32768L >> 16);
      int cellY = (int)(py + (long)oy + 32768L >> 16);
      if(cellX >= this.clipLeft && cellX <= this.clipRight && cellY >= this.clipTop && cellY <= this.clipBottom) {
         int index = cellX + this.stride * cellY;
         // Red is kept in bits 8 to 15, so red * alpha lands in bits 16 to 23 like the masked
         // destination red.
         int red = (this.fillColor & 16711680) >> 8;
         int green = this.fillColor >> 8 & 255;
         int blue = this.fillColor & 255;
         int level;
         // Level is 31 minus sixteen times the distance in pixels. At 0 px the level is 31 and
         // alpha 255. At 0.5 px the level is 23 and alpha 219. Cells about 1.94 px or more away
         // are left untouched.
         if((level = 31 - (distance << 4 >> 16)) <= 0) {
            return;
         }

         int alpha;
         if(level > 32) {
            alpha = 256;
         } else {
            alpha = this.alphaRamp[level];
         }

         int inverse = 256 - alpha;
         // Each channel mixes fill and destination with weights alpha and 256 - alpha. The top
         // byte of the pixel always ends up zero.
         this.pixels[index] = (red * alpha + ((this.pixels[index] & 16711680) >> 8) * inverse & 16711680) | (green * alpha + (this.pixels[index] >> 8 & 255) * inverse & '\uff00') | (blue * alpha >> 8) + ((this.pixels[index] & 255) * inverse >> 8);
      }

   }

   private void plotSoftPixel(long px, long py, int ox, int oy) {
      long fracX = (px + (long)ox + 32768L >> 16 << 16) - px;
      long fracY = (py + (long)oy + 32768L >> 16 << 16) - py;
      int distance;
      if((distance = (int)GeoUtil.sqrt((fracX * fracX >> 16) + (fracY * fracY >> 16))) < 0) {
         distance = -distance;
      }

      int cellX = (int)(px + (long)ox + 32768L >> 16);
      int cellY = (int)(py + (long)oy + 32768L >> 16);
      if(cellX >= this.clipLeft && cellX <= this.clipRight && cellY >= this.clipTop && cellY <= this.clipBottom) {
         int index = cellX + this.stride * cellY;
         int red = (this.fillColor & 16711680) >> 8;
         int green = this.fillColor >> 8 & 255;
         int blue = this.fillColor & 255;
         int level;
         if((level = 31 - (distance << 4 >> 16)) <= 0) {
            return;
         }

         // half coverage, used where consecutive segments meet
         int alpha;
         if(level > 32) {
            alpha = 128;
         } else {
            alpha = this.alphaRamp[level] >> 1;
         }

         int inverse = 256 - alpha;
         this.pixels[index] = (red * alpha + ((this.pixels[index] & 16711680) >> 8) * inverse & 16711680) | (green * alpha + (this.pixels[index] >> 8 & 255) * inverse & '\uff00') | (blue * alpha >> 8) + ((this.pixels[index] & 255) * inverse >> 8);
      }

   }

   /**
    * Identical consecutive points are dropped; lastPointX and curDistance hold the previous x and
    * y. Stored values are scaled by shiftBits. There is no capacity check, so the arrays must hold
    * every point of one outline.
    */
   private void addPoint(int x, int y) {
      if(x != this.lastPointX || y != this.curDistance) {
         this.lastPointX = x;
         this.curDistance = y;
         y <<= this.shiftBits;
         this.edgeX[this.pointCount] = x << this.shiftBits;
         this.edgeY[this.pointCount] = y;

         // keep sortedIndex ordered by ascending y
         int slot;
         // Using >= places a point after existing points with equal y, so equal keys keep their
         // insertion order.
         for(slot = 0; slot < this.pointCount && y >= this.edgeY[this.sortedIndex[slot]]; ++slot) {
            ;
         }

         if(slot < this.pointCount) {
            System.arraycopy(this.sortedIndex, slot, this.sortedIndex, slot + 1, this.pointCount - slot);
         }

         this.sortedIndex[slot] = this.pointCount;
         ++this.pointCount;
      }

   }

   /**
    * Drops the newest point and rebuilds sortedIndex from scratch over the remaining points.
    */
   private void removeLastPoint() {
      --this.pointCount;
      int sorted = 0;

      for(int index = 0; index < this.pointCount; ++index) {
         int y = this.edgeY[index];

         int slot;
         for(slot = 0; slot < sorted && y >= this.edgeY[this.sortedIndex[slot]]; ++slot) {
            ;
         }

         if(slot < sorted) {
            System.arraycopy(this.sortedIndex, slot, this.sortedIndex, slot + 1, sorted - slot);
         }

         this.sortedIndex[slot] = sorted;
         ++sorted;
      }

   }

   /**
    * An even-odd crossing test over the edges from point to point, starting with the closing edge
    * from the last point to the first. x and y must be in the same shifted units as edgeX and
    * edgeY. At least one point is expected.
    */
   private boolean isInsidePolygon(int x, int y) {
      int spare = 0;
      boolean inside = false;
      int prev = this.pointCount - 1;
      int current = 0;
      boolean prevAbove = this.edgeY[prev] >= y;

      for(int remaining = this.pointCount; remaining > 0; --remaining) {
         boolean above = this.edgeY[current] >= y;
         if(prevAbove != above && ((long)(this.edgeY[current] - y) * (long)(this.edgeX[prev] - this.edgeX[current]) >> 16 >= (long)(this.edgeX[current] - x) * (long)(this.edgeY[prev] - this.edgeY[current]) >> 16) == above) {
            inside = !inside;
         }

         prevAbove = above;
         prev = current;
         ++current;
      }

      return inside;
   }

}
