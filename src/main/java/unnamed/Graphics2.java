/*
 * Draws into an int RGB pixel array borrowed from a GameScreen: anti-aliased text from a glyph
 * coverage atlas, rotated labels, filled and stroked paths decoded from packed 24-bit point
 * records, discs, gradients, rectangles and 32x32 tiles. reloadFromSurface allocates the work
 * buffers, loads the font tables once and, through load and drawRegion, renders each mapped glyph
 * into glyphAtlas, which the drawText methods blend from. Path and glyph code stores points in
 * edgeX, edgeY and the Y-sorted sortedIndex, and a scanline filler sums sub-sample coverage per
 * column in coverage before blending each finished pixel row. updateFontSize must run before the
 * atlas is built, and setBounds sets the clip fields every drawing method reads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

import com.belrera.util.GeoUtil;

/**
 * Software glyph rasteriser and text renderer.
 *
 * Loads outline font data, rasterises every glyph into an anti-aliased
 * coverage atlas and blends text from that atlas into pixel buffers.
 */
public final class Graphics2
{
    /**
     * Canvas that supplies the pixel buffer, its row width, the view size, the landscape flag and
     * the scroll offset set by updateFontSize.
     */
    private GameScreen pen;

    /** Current draw buffer, taken from the canvas. */
    public int[] pixels;

    /**
     * One row of stride pixels in a fixed colour, copied row by row by fillRegionWithBlank;
     * rebuilt whenever the stride changes.
     */
    private int[] backdropPixels;
    /**
     * A second fixed-colour row, the source for fillRegionWithRow and fillClippedRegion.
     */
    private int[] coords;
    /**
     * A third fixed-colour row, the source for fillClippedRegionFromBorder.
     */
    private int[] backdropPixels2;
    /**
     * 1024 ints, a 32x32 image with rows 32 apart; pushState redirects drawing into it and the
     * drawTile methods copy out of it.
     */
    public int[] lineBuffer;
    /**
     * Pixel array saved by pushState and put back by popState.
     */
    private int[] edgeRecords;
    /**
     * Width saved by pushState.
     */
    private int outlineWidth;
    /**
     * Stride saved by pushState; popState restores stride from it.
     */
    private int outlineHeight;

    /** Row stride of {@link #pixels}. */
    public int stride;
    /**
     * View width from the canvas; expandClip keeps clipRight below it.
     */
    public int width;
    /**
     * View height from the canvas; expandClip keeps clipBottom below it.
     */
    private int height;

    /** Inclusive clip bounds used by the text drawing methods. */
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;

    /**
     * boundsLeft, boundsMinY, boundsMaxX and boundsBottom are the clip edges in 16.16 pixels,
     * rebuilt from the clip fields by setBounds, expandClip and restoreClip and read by the
     * culling tests.
     */
    public int boundsLeft;
    public int boundsMinY;
    public int boundsMaxX;
    public int boundsBottom;
    /**
     * accumY, boundMaxY, accumX and bottomPadding are the left, top, right and bottom of the
     * rectangle that computeOutcode, clipToPoint and the path hit tests clip against, in 16.16;
     * right and bottom lie one pixel past the clip, e.g. clipRight 239 gives accumX 240.0.
     */
    private int accumY;
    private int boundMaxY;
    private int accumX;
    private int bottomPadding;
    /**
     * clipMinX to clipMaxY are the clip widened by extent plus one pixel on each side, set by the
     * setScale methods and read by clipLine, so a thick segment whose centre line ends just
     * outside still keeps its band.
     */
    private int clipMinX;
    private int clipMinY;
    private int clipMaxX;
    private int clipMaxY;
    /**
     * columnCursor, savedTop, savedRight and savedBottom hold the clip as it stands at the end of
     * expandClip; restoreClip copies them back.
     */
    private int columnCursor;
    private int savedTop;
    private int savedRight;
    private int savedBottom;
    /**
     * Left and right limits for glyph spans in accumulateCoverage, in 16.16 at eight sub-samples
     * per pixel (bounds << 3).
     */
    private int minXFixed;
    private int maxXFixed;
    /**
     * scaleX and scaleY multiply decoded packed coordinates, in 16.16 where 65536 is 1.0;
     * readGlyph also compares scaleX against thresholds to hide small size classes.
     */
    public long scaleX = 65536L;
    public long scaleY = 65536L;
    /**
     * Text height in pixels chosen by updateFontSize.
     */
    private int fontHeight;

    /** Font scale in 16.16 fixed point. */
    private long fontScaleFixed;

    /** Maps a character code to its glyph index. */
    private static byte[] charIndex;
    /**
     * Advance width of each glyph in font units; load adds 500 units to each when laying out
     * slots, and the text methods scale it by fontScaleFixed.
     */
    private static short[] advances;
    /**
     * Outline points per glyph in font units; Y is negated on load so it grows downward like
     * screen rows.
     */
    private static short[][] contourXs;
    private static short[][] contourYs;

    /** Outline point kinds: 1 starts a contour, 2 is a line point, 3 begins a curve. */
    private static byte[][] glyphPointType;

    /**
     * baselineOffset, alphaLimit and spacing are font metrics in whole pixels set by
     * updateFontSize; each atlas glyph has baselineOffset rows above its baseline row and spacing
     * rows below it.
     */
    private int baselineOffset;
    public int alphaLimit;
    public int spacing;
    public int lineGap;
    /**
     * fontSize is the 16.16 scale from font units to pixels used by readGlyph and rasterizeGlyph,
     * set by initTimer together with lineGap, the pixel height it derives from.
     */
    public long fontSize;

    /** Coverage atlas of all glyphs, {@link #atlasWidth} by {@link #atlasHeight}, values 0..64. */
    private byte[] glyphAtlas;
    /**
     * Atlas width and height in pixels, set by load.
     */
    private int atlasWidth;
    private int atlasHeight;

    /** Column of each glyph inside the atlas. */
    private static short[] glyphAtlasX;
    /**
     * X at which load places the next glyph, in 16.16 at eight sub-samples per pixel; >> 3 >> 16
     * turns it into an atlas column.
     */
    private long atlasCursor;

    /** Outline point indices, kept sorted by Y. */
    private int[] sortedIndex;
    /**
     * edgeX and edgeY hold point coordinates in 16.16 sub-sample units, 1000 entries each; glyph
     * code scales by eight, addPoint by cellSize through shiftBits.
     */
    private int[] edgeX;
    private int[] edgeY;
    /**
     * 1 marks the first point of a contour; a contour runs to the point before the next 1 or to
     * pointCount, and its last point links back to its first.
     */
    private byte[] edgeFlags;
    /**
     * Number of points held in edgeX, edgeY, edgeFlags and sortedIndex.
     */
    private int pointCount;

    /**
     * These defaults describe an 8x grid; reloadFromSurface switches to 4 before building the
     * atlas.
     * Sub-samples per pixel on each axis in the 8x8 path. shiftBits must equal log2(cellSize).
     * maxCoverage must stay at most 127 because coverage cells are signed bytes: 8 gives 64, while
     * 16 would give 256 and wrap.
     */
    private int cellSize = 8;
    /**
     * shiftBits, cellShift and scaleFixed follow cellSize: a 16.16 sub-sample coordinate >>
     * cellShift is a pixel index, and scaleFixed is one pixel row measured in sub-sample units.
     */
    private int shiftBits = 3;
    private int cellShift = 16 + shiftBits;
    private int scaleFixed = cellSize << 16;
    private int maxCoverage = cellSize * cellSize;
    /**
     * Shift that divides channel products by maxCoverage in blendRow and blendCoverage4.
     */
    private int alphaShift = 6;
    /**
     * Reset values for cursorBaseX and cursorBaseY. They start inverted, the right clip column as
     * the minimum and the left one as the maximum, so the first span written sets both.
     */
    private int clipBaseX;
    private int clipBaseY;
    /**
     * cursorBaseX and cursorBaseY bound the coverage columns touched since the last blend; every
     * blend loop walks only that range, then resets them from clipBaseX and clipBaseY.
     */
    private int cursorBaseX = clipBaseX;
    private int cursorBaseY = clipBaseY;
    /**
     * Edges crossing the current sub-row, placed in x order when inserted and filled in pairs
     * (0,1), (2,3) and so on; 40 slots.
     */
    private Point[] activeEdges;
    /**
     * 200 reusable edge objects handed out round-robin through poolIndex, which wraps to 0 at 200.
     */
    private Point[] edgePool;
    private int poolIndex;
    /**
     * Two slots per active edge pair holding the inner columns covered on every sub-row of the
     * current pixel row so far; the all Integer.MAX_VALUE indexBuffer is copied over it to reset
     * it.
     */
    private int[] edgeDistances;
    private int[] indexBuffer;
    /**
     * Sub-row within the current pixel row, counting up to sub-rows per row minus one; at that
     * value the row is blended and the counter returns to 0.
     */
    private int cursor;
    /**
     * Per-column coverage for the pixel row being built, stride plus 16 bytes so end columns may
     * run a little past the last visible one.
     */
    private byte[] coverage;
    /**
     * All-zero row copied over coverage and edgeFlags to clear them.
     */
    private byte[] initialFlags;
    /**
     * Each coverageLevelN row is filled with N by reloadFromSurface and resetBuffers; copying a
     * slice of one sets a span to that uniform value in one arraycopy.
     */
    private byte[] coverageLevel1;
    private byte[] coverageLevel2;
    private byte[] coverageLevel3;
    private byte[] coverageLevel4;
    private byte[] coverageLevel8;
    private byte[] coverageLevel12;
    private byte[] coverageLevel16;
    private byte[] coverageLevel24;
    private byte[] coverageLevel32;
    private byte[] coverageLevel40;
    private byte[] coverageLevel48;
    private byte[] coverageLevel56;
    private byte[] coverageLevel64;

    /** Coverage row chosen by {@link #setScaleFactor(int)}. */
    private byte[] activeCoverage;
    /**
     * Colour for path fills, thick and thin lines, the drawRect family and the horizontal and
     * vertical line methods.
     */
    public int fillColor;
    /**
     * Line width in 16.16 pixels from the setScale methods; extent is half of it and is the
     * half-width of every line band.
     */
    private int savedStride;
    private int extent;
    /**
     * lastPointX and curDistance remember the last point addPoint stored, compared before
     * shifting, so a repeated point is skipped.
     */
    private int lastPointX;
    private int curDistance;

    /** Colour used when drawing text. */
    public int textColor;
    /**
     * Text height in pixels copied from fontHeight; measureText(char[]) scales by it.
     */
    public int fontSize2;
    /**
     * wordBuffer and yBuffer hold, for each wrapped line, the index of its first and of its last
     * character, both inclusive; 20 entries each.
     */
    public int[] wordBuffer;
    public int[] yBuffer;
    /**
     * Number of lines stored by the last wrap call.
     */
    public int lineCount;

    /** Secondary pixel buffers with their own strides. */
    public int[] offscreenPixels;
    /**
     * Row width of offscreenPixels.
     */
    public int offscreenStride;
    public int[] offscreenPixels2;
    public int offscreenStride2;
    private int cursorX;
    private int cursorY;
    /**
     * Indexed by a 4-bit outcode (4 left, 1 right, 8 above, 2 below). The corner codes 3, 6, 9 and
     * 12 hold 1, which marks a combined code as a corner; the single-side codes hold offsets that
     * the clip code adds to another code while working out which corner a rejected segment wraps
     * around.
     */
    private final int[] neighborOffsets = {
        0, -3, -6, 1,
        3, 0, 1, 0,
        6, 1, 0, 0,
        1, 0, 0, 0
    };
    /**
     * Maps a corner outcode to the corner point to insert: 12 (left, above) gives 0, 9 (right,
     * above) 1, 6 (left, below) 2 and 3 (right, below) 3; every other code gives -1, which inserts
     * nothing.
     */
    private final int[] edgeIndices = {
        -1, -1, -1, 3,
        -1, -1, 2, -1,
        -1, 1, -1, -1,
        0, -1, -1, -1
    };
    /**
     * The segment left by clipLine after clipping, read by readCurve to build its band.
     */
    private int segStartX;
    private int segStartY;
    private int segEndX;
    private int segEndY;
    /**
     * Blend weight out of 256 for distance levels 0 to 32, rising slowly at both ends and fastest
     * in the middle; plotPixel and plotSoftPixel read it.
     */
    private final int[] alphaRamp = {0, 1, 2, 3, 6, 10, 15, 21, 29, 37, 47, 59, 71, 84, 98, 113, 128, 143, 158, 172, 185, 197,
            209, 219, 227, 235, 241, 246, 250, 253, 254, 255, 256};
    /**
     * Decoded characters for readGlyph, replaced by a larger array when a record holds more.
     */
    private char[] glyphChars;

    public Graphics2(GameScreen canvas)
    {
        // Only the canvas is kept; buffers, font tables and atlas are set up by reloadFromSurface.
        this.pen = canvas;
    }

    /**
     * Bind to the canvas's current draw buffer, allocate all work buffers,
     * load the font on first use and build the glyph atlas.
     */
    public final void reloadFromSurface()
    {
        // Binds to whatever buffer the canvas holds now; all later drawing writes there until the
        // next reload, resetBuffers or pushState.
        pixels = pen.getPixelBuffer();
        stride = pen.getBufferWidth();
        width = pen.getViewWidth();
        height = pen.getViewHeight();

        // The edge pools are built once and survive later reloads.
        if (activeEdges == null) {
            activeEdges = new Point[40];
            for (int i = 0; i < 40; i++) {
                activeEdges[i] = new Point(this);
            }
            edgePool = new Point[200];
            for (int i = 0; i < 200; i++) {
                edgePool[i] = new Point(this);
            }
        }
        // Point arrays sized for 1000 points, shared by glyph outlines and every path method.
        if (this.edgeX == null) {
            this.sortedIndex = new int[1000];
            this.edgeX = new int[1000];
            this.edgeY = new int[1000];
            this.edgeFlags = new byte[1000];
        }

        // The coverage row and the level rows depend on stride, so they are rebuilt on every
        // reload.
        this.coverage = null;
        this.coverage = new byte[stride + 16];
        // clipBaseX takes the right clip column and clipBaseY the left one, the inverted start
        // that the first span overwrites.
        clipBaseX = this.clipRight;
        clipBaseY = this.clipLeft;
        cursorBaseX = clipBaseX;
        cursorBaseY = clipBaseY;

        this.initialFlags = null;
        this.coverageLevel1 = null;
        this.coverageLevel2 = null;
        this.coverageLevel3 = null;
        this.coverageLevel4 = null;
        this.coverageLevel8 = null;
        this.coverageLevel12 = null;
        this.coverageLevel16 = null;
        this.initialFlags = new byte[stride];
        this.coverageLevel1 = new byte[stride];
        this.coverageLevel2 = new byte[stride];
        this.coverageLevel3 = new byte[stride];
        this.coverageLevel4 = new byte[stride];
        this.coverageLevel8 = new byte[stride];
        this.coverageLevel12 = new byte[stride];
        this.coverageLevel16 = new byte[stride];

        this.coverageLevel24 = null;
        this.coverageLevel32 = null;
        this.coverageLevel40 = null;
        this.coverageLevel48 = null;
        this.coverageLevel56 = null;
        this.coverageLevel64 = null;
        this.coverageLevel24 = new byte[stride];
        this.coverageLevel32 = new byte[stride];
        this.coverageLevel40 = new byte[stride];
        this.coverageLevel48 = new byte[stride];
        this.coverageLevel56 = new byte[stride];
        this.coverageLevel64 = new byte[stride];

        // Level rows hold their value in every column, so any slice copied into coverage is
        // uniform.
        for (int l = 0; l < stride; ++l) {
            this.initialFlags[l] = 0;
            this.coverageLevel1[l] = 1;
            this.coverageLevel2[l] = 2;
            this.coverageLevel3[l] = 3;
            this.coverageLevel4[l] = 4;
            this.coverageLevel8[l] = 8;
            this.coverageLevel12[l] = 12;
            this.coverageLevel16[l] = 16;
            this.coverageLevel24[l] = 24;
            this.coverageLevel32[l] = 32;
            this.coverageLevel40[l] = 40;
            this.coverageLevel48[l] = 48;
            this.coverageLevel56[l] = 56;
            this.coverageLevel64[l] = 64;
        }
        // Picks the 4x4 grid; it must follow the loop above because it stores a reference to
        // coverageLevel4.
        setScaleFactor(4);

        // Allocated once; every reset of edgeDistances copies this all Integer.MAX_VALUE row over
        // it.
        if (this.edgeDistances == null) {
            this.edgeDistances = new int[40];
            indexBuffer = new int[40];
            for (int ii = 0; ii < 40; ++ii)
                indexBuffer[ii] = Integer.MAX_VALUE;
        }
        // Wrap results hold at most 20 lines.
        if (this.wordBuffer == null) {
            this.wordBuffer = new int[20];
            this.yBuffer = new int[20];
        }

        // Fixed-colour source rows for the fill-region methods, one stride wide.
        backdropPixels = null;
        backdropPixels = new int[stride];
        for (int h = stride - 1; h >= 0; --h) {
            backdropPixels[h] = 0xB5D0D0;
        }
        coords = null;
        coords = new int[stride];
        for (int h = stride - 1; h >= 0; --h)
            coords[h] = 0xE5E3DF;

        backdropPixels2 = null;
        backdropPixels2 = new int[stride];
        for (int h = stride - 1; h >= 0; --h)
            backdropPixels2[h] = 0x333333;

        // 32x32 target for pushState and source for the tile copies.
        lineBuffer = new int[1024];

        // The font tables are static and load once per class. After a failed read contourXs is
        // already non-null, so later reloads keep the partial data and do not retry.
        if (contourXs == null) {
            DataInputStream stream = null;
            try {
                // Resource layout: a glyph count, then for each glyph a point count and that many
                // X, Y short pairs, then one advance per glyph, then 256 bytes mapping character
                // codes to glyph indices.
                InputStream input = getClass().getResourceAsStream("/res/LiberationSans.font");
                stream = new DataInputStream(input);
                short glyphCount = stream.readShort();
                contourXs = new short[glyphCount][];
                contourYs = new short[glyphCount][];
                glyphPointType = new byte[glyphCount][];
                advances = new short[glyphCount];
                charIndex = new byte[256];
                for (int i = 0; i < glyphCount; i++) {
                    short pointCount = stream.readShort();
                    contourXs[i] = new short[pointCount];
                    contourYs[i] = new short[pointCount];
                    glyphPointType[i] = new byte[pointCount];
                    for (int p = 0; p < pointCount; p++) {
                        // the two high bits of X carry the point kind
                        short rawX = stream.readShort();
                        // 0x9fff keeps the sign bit and the low 13 bits, dropping the two kind
                        // flags from the coordinate.
                        contourXs[i][p] = (short) (rawX & 0x9fff);
                        contourYs[i][p] = (short) -stream.readShort();
                        // Bit 0x2000 is tested first, so a point with both flags counts as a
                        // contour start.
                        if ((rawX & 0x2000) != 0) {
                            glyphPointType[i][p] = 1;
                        } else if ((rawX & 0x4000) != 0) {
                            glyphPointType[i][p] = 3;
                        } else {
                            glyphPointType[i][p] = 2;
                        }
                    }
                }
                for (int i = 0; i < glyphCount; i++) {
                    advances[i] = stream.readShort();
                }
                for (int i = 0; i < 256; i++) {
                    charIndex[i] = stream.readByte();
                }
            } catch (IOException e) {
                // font data missing or truncated; whatever was read is kept
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        // Needs the font tables, the point arrays and the metrics from updateFontSize, so it runs
        // last.
        load();
        // Fresh decode buffer for readGlyph.
        glyphChars = new char[100];
    }

    /**
     * Re-bind to the canvas's current draw buffer and re-allocate the
     * per-surface buffers, without reloading the font.
     */
    public final void resetBuffers()
    {
        // Same rebinding as reloadFromSurface; font tables and atlas are kept, so the font scale
        // stays as it was.
        pixels = pen.getPixelBuffer();
        stride = pen.getBufferWidth();
        width = pen.getViewWidth();
        height = pen.getViewHeight();

        this.coverage = null;
        // Rebuilt for the new stride; clipBaseX and clipBaseY take the current clip columns.
        this.coverage = new byte[stride + 16];
        clipBaseX = this.clipRight;
        clipBaseY = this.clipLeft;
        cursorBaseX = clipBaseX;
        cursorBaseY = clipBaseY;

        this.initialFlags = null;
        this.coverageLevel1 = null;
        this.coverageLevel2 = null;
        this.coverageLevel3 = null;
        this.coverageLevel4 = null;
        this.coverageLevel8 = null;
        this.coverageLevel12 = null;
        this.coverageLevel16 = null;
        this.initialFlags = new byte[stride];
        this.coverageLevel1 = new byte[stride];
        this.coverageLevel2 = new byte[stride];
        this.coverageLevel3 = new byte[stride];
        this.coverageLevel4 = new byte[stride];
        this.coverageLevel8 = new byte[stride];
        this.coverageLevel12 = new byte[stride];
        this.coverageLevel16 = new byte[stride];

        this.coverageLevel24 = null;
        this.coverageLevel32 = null;
        this.coverageLevel40 = null;
        this.coverageLevel48 = null;
        this.coverageLevel56 = null;
        this.coverageLevel64 = null;
        this.coverageLevel24 = new byte[stride];
        this.coverageLevel32 = new byte[stride];
        this.coverageLevel40 = new byte[stride];
        this.coverageLevel48 = new byte[stride];
        this.coverageLevel56 = new byte[stride];
        this.coverageLevel64 = new byte[stride];

        // Refills every level row, as reloadFromSurface does.
        for (int l = 0; l < stride; ++l) {
            this.initialFlags[l] = 0;
            this.coverageLevel1[l] = 1;
            this.coverageLevel2[l] = 2;
            this.coverageLevel3[l] = 3;
            this.coverageLevel4[l] = 4;
            this.coverageLevel8[l] = 8;
            this.coverageLevel12[l] = 12;
            this.coverageLevel16[l] = 16;
            this.coverageLevel24[l] = 24;
            this.coverageLevel32[l] = 32;
            this.coverageLevel40[l] = 40;
            this.coverageLevel48[l] = 48;
            this.coverageLevel56[l] = 56;
            this.coverageLevel64[l] = 64;
        }

        // Glyph span limits follow the current bounds at eight sub-samples per pixel.
        minXFixed = boundsLeft << 3;
        maxXFixed = boundsMaxX << 3;

        // Fixed-colour rows rebuilt at the new stride.
        backdropPixels = null;
        backdropPixels = new int[stride];
        for (int h = stride - 1; h >= 0; --h) {
            backdropPixels[h] = 0xB5D0D0;
        }
        coords = null;
        coords = new int[stride];
        for (int h = stride - 1; h >= 0; --h)
            coords[h] = 0xE5E3DF;

        backdropPixels2 = null;
        backdropPixels2 = new int[stride];
        for (int h = stride - 1; h >= 0; --h)
            backdropPixels2[h] = 0x333333;
    }

    /**
     * Pick the text height from the system font and the screen width,
     * then derive the ascent, descent and scale used by the rasteriser.
     */
    public final void updateFontSize()
    {
        // Starts from the height of the small bold system font and adjusts it by buffer width.
        fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
        // Up to 128 columns the height is fixed at 10.
        if (pen.getBufferWidth() <= 128) fontHeight = 10;
        else if (pen.getBufferWidth() <= 176) {
            // Up to 176 columns heights above 13 become 14 and others lose 2: 16 gives 14, 12
            // gives 10.
            if (fontHeight > 13) fontHeight = 14;
            else fontHeight -= 2;
        } else
        if ((pen.getBufferWidth() <= 240 && !pen.isLandscapeMode())
                || (pen.getBufferWidth() <= 320 && pen.isLandscapeMode())
        ) {
            if (fontHeight > 15) fontHeight = 16;
            else fontHeight -= 2;
        } else if ((pen.getBufferWidth() > 240 && !pen.isLandscapeMode())
                || (pen.getBufferWidth() > 320 && pen.isLandscapeMode())
        ) {
            if (fontHeight > 17) fontHeight = 18;
            else fontHeight -= 2;
        } else {
            if (fontHeight > 17) {
                fontHeight = 18;
            } else {
                fontHeight -= 2;
            }
        }
        // 10 pixels is the floor whichever branch ran.
        if (fontHeight < 10) fontHeight = 10;
        fontSize2 = fontHeight;
        // 16.16 scale from font units to pixels for a 2048-unit em: fontHeight << 16 >> 11, so 14
        // gives 448.
        fontScaleFixed = fontHeight << 16 >> 11;
        // Each metric is a fixed font-unit length (the constant >> 16) times the scale, rounded:
        // 121503744 is 1854 << 16, so at 14 pixels baselineOffset is 1854 * 14 / 2048 = 12.67,
        // rounded to 13; alphaLimit uses 1430 units, giving 10, and spacing 434 units, giving 3.
        baselineOffset = (int) ((121503744L * fontScaleFixed >> 16) + 32768L >> 16);
        alphaLimit = (int) ((93716480L * fontScaleFixed >> 16) + 32768L >> 16);
        spacing = (int) ((28442624L * fontScaleFixed >> 16) + 32768L >> 16);

        // Hands alphaLimit to the canvas as its scroll offset.
        pen.setScrollOffset(alphaLimit);
    }

    /**
     * Sub-samples per pixel on each axis of the current grid.
     */
    public final int getScaleFactor()
    {
        return cellSize;
    }

    /** Select sub-sampling 1, 2 or 4; other values are ignored. */
    public final void setScaleFactor(int factor)
    {
        // alphaShift is twice shiftBits, so maxCoverage equals 1 << alphaShift: 1, 4 or 16
        // samples per pixel. activeCoverage is the row filled with that count.
        if (factor == 1) {
            cellSize = 1;
            shiftBits = 0;
            cellShift = 16 + shiftBits;
            scaleFixed = cellSize << 16;
            maxCoverage = cellSize * cellSize;
            alphaShift = 0;
            activeCoverage = coverageLevel1;
            return;
        }
        if (factor == 2) {
            cellSize = 2;
            shiftBits = 1;
            cellShift = 16 + shiftBits;
            scaleFixed = cellSize << 16;
            maxCoverage = cellSize * cellSize;
            alphaShift = 2;
            activeCoverage = coverageLevel2;
            return;
        }
        if (factor == 4) {
            cellSize = 4;
            shiftBits = 2;
            cellShift = 16 + shiftBits;
            scaleFixed = cellSize << 16;
            maxCoverage = cellSize * cellSize;
            alphaShift = 4;
            activeCoverage = coverageLevel4;
        }
    }

    /**
     * Rasterise every mapped glyph into the coverage atlas, one after
     * another at eight times the font scale.
     */
    private void load()
    {
        // Sizes the atlas from the metrics and scale set by updateFontSize, then rasterises each
        // mapped character's glyph into its own slot.
        minXFixed = boundsLeft << 3;
        maxXFixed = boundsMaxX << 3;
        // Sum of advance plus 500 units over every glyph with a positive advance, in 16.16 pixels;
        // the extra 500 units per glyph leave a gap between slots.
        long totalAdvance = 0L;
        for (int i = 0; i < advances.length; i++) {
            if (advances[i] > 0) {
                totalAdvance += (advances[i] + 500 << 16) * fontScaleFixed >> 16;
            }
        }
        // Whole pixels plus 40 columns of slack.
        atlasWidth = (int) (totalAdvance >> 16) + 40;
        // Rows above the baseline, the baseline row and the rows below: 13 + 1 + 3 = 17 at 14
        // pixels.
        atlasHeight = baselineOffset + 1 + spacing;
        glyphAtlas = null;
        glyphAtlas = new byte[atlasWidth * atlasHeight];
        glyphAtlasX = null;
        glyphAtlasX = new short[advances.length];
        long pointScaleX;
        // Outlines are scaled to eight sub-samples per pixel on both axes, the grid drawRegion and
        // accumulateCoverage work in.
        long pointScaleY = pointScaleX = fontScaleFixed << 3;
        // The first slot starts 500 font units in (32768000 is 500 << 16).
        atlasCursor = pointScaleX * 32768000L >> 16;
        // Puts the baseline at atlas row baselineOffset, in eighth-pixel 16.16.
        long baseY = baselineOffset << 16 << 3;
        for (int ch = 0; ch < 256; ch++) {
            // Only codes that map to a glyph other than 0, plus code 0 itself. Each such code gets
            // its own slot, so a glyph shared by several codes is drawn again and glyphAtlasX
            // keeps the last slot.
            if ((charIndex[ch] & 0xff) != 0 || ch == 0) {
                // Resets span bounds and contour flags before the new outline.
                clearEdges();
                int glyph = charIndex[ch] & 0xff;
                glyphAtlasX[glyph] = (short) (atlasCursor >> 3 >> 16);
                short[] pointsX = contourXs[glyph];
                short[] pointsY = contourYs[glyph];
                byte[] types = glyphPointType[glyph];
                int point = 0;
                // The glyph's points sit at its own origin; drawRegion adds the slot column from
                // atlasCursor when it writes each row.
                pointCount = 0;
                sortedIndex[0] = 0;
                while (point < pointsX.length) {
                    switch (types[point]) {
                        case 1:
                            {
                                edgeFlags[pointCount] = 1;
                                edgeX[pointCount] = (int) (0L + (pointScaleX * (pointsX[point] << 16) >> 16));
                                edgeY[pointCount] = (int) (baseY + (pointScaleY * (pointsY[point] << 16) >> 16));
                                // insert into the Y-sorted index list
                                int slot;
                                // Walks past points with equal or smaller y, so points with equal
                                // y keep insertion order.
                                for (slot = 0; slot < pointCount && edgeY[pointCount] >= edgeY[sortedIndex[slot]]; slot++) {}
                                if (slot < pointCount) {
                                    System.arraycopy(sortedIndex, slot, sortedIndex, slot + 1, pointCount - slot);
                                }
                                sortedIndex[slot] = pointCount;
                                pointCount++;
                                point++;
                                continue;
                            }
                        case 2:
                            {
                                edgeX[pointCount] = (int) (0L + (pointScaleX * (pointsX[point] << 16) >> 16));
                                edgeY[pointCount] = (int) (baseY + (pointScaleY * (pointsY[point] << 16) >> 16));
                                int slot;
                                for (slot = 0; slot < pointCount && edgeY[pointCount] >= edgeY[sortedIndex[slot]]; slot++) {}
                                if (slot < pointCount) {
                                    System.arraycopy(sortedIndex, slot, sortedIndex, slot + 1, pointCount - slot);
                                }
                                sortedIndex[slot] = pointCount;
                                pointCount++;
                                point++;
                                continue;
                            }
                        case 3:
                            {
                                // control point followed by end point
                                int controlX = (int) (0L + (pointScaleX * (pointsX[point] << 16) >> 16));
                                int controlY = (int) (baseY + (pointScaleY * (pointsY[point] << 16) >> 16));
                                point++;
                                int endX = (int) (0L + (pointScaleX * (pointsX[point] << 16) >> 16));
                                int endY = (int) (baseY + (pointScaleY * (pointsY[point] << 16) >> 16));
                                point++;
                                // The curve starts at the last stored point, so a curve kind never
                                // opens a contour.
                                subdivideCurve(edgeX[pointCount - 1], edgeY[pointCount - 1], controlX, controlY, endX, endY);
                                continue;
                            }
                        default:
                            continue;
                    }
                }
                if (pointCount > 0) {
                    // Fills this outline into its atlas slot.
                    drawRegion();
                }
                // Next slot: this glyph's advance plus 500 units, at eight-times scale.
                atlasCursor += pointScaleX * (advances[glyph] + 500 << 16) >> 16;
            }
        }
    }

    /** Width in pixels of {@code text[start..end]}; characters above 255 count as zero. */
    public final int measureText(char[] text, int start, int end)
    {
        // Each glyph counts floor(advance * scale) plus one pixel, the same step drawText advances
        // by; e.g. advance 1139 at 14 pixels gives 1139 * 448 >> 16 = 7, plus 1 = 8.
        long width = 0L;
        for (int i = start; i <= end; i++) {
            char ch;
            // Characters outside 0..255 add nothing because charIndex has 256 entries.
            if ((ch = text[i]) >= '\0' && ch < '\u0100') {
                width += (long) ((int) ((advances[charIndex[text[i]] & 0xff] << 16) * fontScaleFixed >> 16 >> 16) + 1);
            }
        }
        return (int) width;
    }

    /** Draw all of {@code text} into {@link #pixels} with its baseline at {@code y}. */
    public final void drawText(char[] text, int x, int y)
    {
        // Glyphs are copied from the atlas row by row and blended in 64 levels over the existing
        // pixels, clipped to clipLeft..clipRight and clipTop..clipBottom.
        int startX = x;
        int row;
        int topRow = row = y - baselineOffset;
        int[] target = this.pixels;
        // Red and green are shifted right by 6 first so that multiplying by a coverage of 0..64
        // leaves each channel in its own byte; blue is shifted after the multiply.
        int red = (textColor & 0xff0000) >> 6;
        int green = (textColor & 0xff00) >> 6;
        int blue = textColor & 0xff;
        for (int index = 0; index < text.length; index++) {
            // Characters must be below 256, because charIndex has 256 entries and is
            // indexed here without a check.
            int glyph = charIndex[text[index]] & 0xff;
            short atlasX = glyphAtlasX[glyph];
            // Pen step for this glyph in whole pixels: floor of the scaled advance plus one, as
            // measureText counts it.
            int advance = (int) ((advances[glyph] << 16) * fontScaleFixed >> 16 >> 16) + 1;
            // Inclusive end, so each glyph writes advance + 1 columns and its last column lands on
            // the next glyph's first.
            int atlasEnd = atlasX + advance;
            // Every atlas row is walked; rows outside the clip are skipped but still move row on.
            for (int atlasRow = 0; atlasRow < atlasHeight; atlasRow++) {
                if (row >= clipTop && row <= clipBottom) {
                    for (int atlasCol = atlasX; atlasCol <= atlasEnd; atlasCol++) {
                        if (x >= clipLeft && x <= clipRight) {
                            int src = atlasCol + atlasWidth * atlasRow;
                            byte alpha = glyphAtlas[src];
                            // 64 is full coverage and overwrites the pixel without blending.
                            if (alpha > 63) {
                                target[x + stride * row] = textColor;
                            } else if (alpha > 0) {
                                // blend the text colour over the pixel in 64 steps
                                int dst = x + stride * row;
                                int inverse = 64 - alpha;
                                // Example: alpha 32 sets each channel halfway between its old
                                // value and textColor's.
                                target[dst] = red * alpha + ((target[dst] & 0xff0000) >> 6) * inverse & 0xff0000
                                        | green * alpha + ((target[dst] & 0xff00) >> 6) * inverse & 0xff00
                                        | (blue * alpha >> 6) + ((target[dst] & 0xff) * inverse >> 6);
                            }
                        }
                        x++;
                    }
                }
                // Back to the glyph's left column for the next atlas row.
                x = startX;
                row++;
            }
            // The next glyph starts advance pixels to the right, at the same top row.
            x = startX += advance;
            row = topRow;
        }
    }

    /** Draw {@code text[start..end]} into {@link #pixels} with its baseline at {@code y}. */
    public final void drawText(char[] text, int start, int end, int x, int y)
    {
        // Same row-by-row atlas blend as drawText(char[], int, int) for text[start..end]
        // inclusive; characters must be below 256 here as well.
        int startX = x;
        int row;
        int topRow = row = y - baselineOffset;
        int red = (textColor & 0xff0000) >> 6;
        int green = (textColor & 0xff00) >> 6;
        int blue = textColor & 0xff;
        for (int index = start; index <= end; index++) {
            int glyph = charIndex[text[index]] & 0xff;
            short atlasX = glyphAtlasX[glyph];
            int advance = (int) ((advances[glyph] << 16) * fontScaleFixed >> 16 >> 16) + 1;
            int atlasEnd = atlasX + advance;
            for (int atlasRow = 0; atlasRow < atlasHeight; atlasRow++) {
                if (row >= clipTop && row <= clipBottom) {
                    for (int atlasCol = atlasX; atlasCol <= atlasEnd; atlasCol++) {
                        if (x >= clipLeft && x <= clipRight) {
                            int src = atlasCol + atlasWidth * atlasRow;
                            byte alpha = glyphAtlas[src];
                            if (alpha > 63) {
                                int dst = x + stride * row;
                                pixels[dst] = textColor;
                            } else if (alpha > 0) {
                                int dst = x + stride * row;
                                int inverse = 64 - alpha;
                                pixels[dst] = red * alpha + ((pixels[dst] & 0xff0000) >> 6) * inverse & 0xff0000
                                        | green * alpha + ((pixels[dst] & 0xff00) >> 6) * inverse & 0xff00
                                        | (blue * alpha >> 6) + ((pixels[dst] & 0xff) * inverse >> 6);
                            }
                        }
                        x++;
                    }
                }
                x = startX;
                row++;
            }
            x = startX += advance;
            row = topRow;
        }
    }

    /** Draw all of {@code text} into {@link #offscreenPixels}, starting at column 14. */
    public final void drawTextToOffscreen(char[] text, int x, int y)
    {
        // Writes into offscreenPixels with offscreenStride, while the clip tests read the same
        // clipLeft..clipRight and clipTop..clipBottom the main-buffer methods use.
        int startX = 14;
        int column = 14;
        int row;
        int topRow = row = y - baselineOffset;
        int red = (textColor & 0xff0000) >> 6;
        int green = (textColor & 0xff00) >> 6;
        int blue = textColor & 0xff;
        for (int index = 0; index < text.length; index++) {
            int glyph = charIndex[text[index]] & 0xff;
            short atlasX = glyphAtlasX[glyph];
            int advance = (int) ((advances[glyph] << 16) * fontScaleFixed >> 16 >> 16) + 1;
            int atlasEnd = atlasX + advance;
            for (int atlasRow = 0; atlasRow < atlasHeight; atlasRow++) {
                if (row >= clipTop && row <= clipBottom) {
                    for (int atlasCol = atlasX; atlasCol <= atlasEnd; atlasCol++) {
                        if (column >= clipLeft && column <= clipRight) {
                            int src = atlasCol + atlasWidth * atlasRow;
                            byte alpha = glyphAtlas[src];
                            if (alpha > 63) {
                                int dst = column + offscreenStride * row;
                                offscreenPixels[dst] = textColor;
                            } else if (alpha > 0) {
                                int dst = column + offscreenStride * row;
                                int inverse = 64 - alpha;
                                offscreenPixels[dst] = red * alpha + ((offscreenPixels[dst] & 0xff0000) >> 6) * inverse & 0xff0000
                                        | green * alpha + ((offscreenPixels[dst] & 0xff00) >> 6) * inverse & 0xff00
                                        | (blue * alpha >> 6) + ((offscreenPixels[dst] & 0xff) * inverse >> 6);
                            }
                        }
                        column++;
                    }
                }
                column = startX;
                row++;
            }
            column = startX += advance;
            row = topRow;
        }
    }

    /** Draw all of {@code text} into {@link #offscreenPixels2}, starting at column 1. */
    public final void drawTextToOffscreen2(char[] text, int x, int y)
    {
        // Same as drawTextToOffscreen, into offscreenPixels2 with offscreenStride2 and starting at
        // column 1.
        int startX = 1;
        int column = 1;
        int row;
        int topRow = row = y - baselineOffset;
        int red = (textColor & 0xff0000) >> 6;
        int green = (textColor & 0xff00) >> 6;
        int blue = textColor & 0xff;
        for (int index = 0; index < text.length; index++) {
            int glyph = charIndex[text[index]] & 0xff;
            short atlasX = glyphAtlasX[glyph];
            int advance = (int) ((advances[glyph] << 16) * fontScaleFixed >> 16 >> 16) + 1;
            int atlasEnd = atlasX + advance;
            for (int atlasRow = 0; atlasRow < atlasHeight; atlasRow++) {
                if (row >= clipTop && row <= clipBottom) {
                    for (int atlasCol = atlasX; atlasCol <= atlasEnd; atlasCol++) {
                        if (column >= clipLeft && column <= clipRight) {
                            int src = atlasCol + atlasWidth * atlasRow;
                            byte alpha = glyphAtlas[src];
                            if (alpha > 63) {
                                int dst = column + offscreenStride2 * row;
                                offscreenPixels2[dst] = textColor;
                            } else if (alpha > 0) {
                                int dst = column + offscreenStride2 * row;
                                int inverse = 64 - alpha;
                                offscreenPixels2[dst] = red * alpha + ((offscreenPixels2[dst] & 0xff0000) >> 6) * inverse & 0xff0000
                                        | green * alpha + ((offscreenPixels2[dst] & 0xff00) >> 6) * inverse & 0xff00
                                        | (blue * alpha >> 6) + ((offscreenPixels2[dst] & 0xff) * inverse >> 6);
                            }
                        }
                        column++;
                    }
                }
                column = startX;
                row++;
            }
            column = startX += advance;
            row = topRow;
        }
    }

	/**
	 * Reads one text label record at chunk[cursor], culls it by size class and by position, and
	 * otherwise draws it through rasterizeGlyph; returns the index just past the record either
	 * way. Layout: a byte whose top two bits are the size class, two more bytes completing a
	 * 24-bit position word, a 16-bit rotation, a character count, then characters in one to three
	 * bytes each.
	 */
	public final int readGlyph(int x, int y, byte[] chunk, int cursor) {
		int bin;
		// Skip strings whose size class is hidden at the current scale
		if ((bin = chunk[cursor++] & 0xFF) >> 6 == 0 ||
				bin >> 6 == 1 && scaleX < 65536L ||
				bin >> 6 == 2 && scaleX < 45056L ||
				bin >> 6 == 3 && scaleX < 28672L) {
			// Class 0 is always skipped; class 1 needs scaleX of at least 1.0, class 2 at least
			// 0.6875 (45056) and class 3 at least 0.4375 (28672). Skipping steps over the rest of
			// the position and the rotation, then over each character by its lead byte.
			cursor += 4;
			int count = chunk[cursor++] & 0xFF;
			for (int i = 0; i < count; i++) {
				// Lead byte >>> 5: 6 means one continuation byte follows, 7 means two, anything
				// lower stands alone.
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
		// The class byte is the top of a 24-bit word: bits 11..21 hold X and bits 0..10 hold Y,
		// each a signed 11-bit value.
		int packed = (bin << 16) | ((chunk[cursor++] & 0xFF) << 8) | (chunk[cursor++] & 0xFF);
		int x11 = packed >> 11 & 0x7FF;
		// Sign-extends the 11-bit field and makes it 16.16: raw 0x7FF becomes -1.0, 0x3FF becomes
		// 1023.0.
		int deltaX = (x11 & 0x400) != 0 ? (x11 | 0xFFFFF800) << 16 : x11 << 16;
		int x0 = packed & 0x7FF;
		int deltaY = (x0 & 0x400) != 0 ? (x0 | 0xFFFFF800) << 16 : x0 << 16;
		// Calculate position of origin point
		int originX = (int) ((scaleX * deltaX) >> 16) + x;
		int originY = (int) ((scaleY * deltaY) >> 16) + y;
		// Signed 16-bit rotation passed to GeoUtil.cos and sin; 0 takes the unrotated path.
		int rotation = (short) ((chunk[cursor++] & 0xFF) << 8) | chunk[cursor++] & 0xFF;
		int count;
		// The buffer is replaced when count reaches its length, so it always has room for count
		// characters.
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
					// Keeps the low 7 bits of a one-byte character.
					glyphChars[i] = (char) (chunk[cursor - 1] & 0x7F);
					break;
				case 6:          // Two-byte sequence
					// 5 payload bits from the lead byte and 6 from the next byte.
					glyphChars[i] = (char) (((chunk[cursor - 1] & 0xFF & 0x1F) << 6) | (chunk[cursor++] & 0xFF & 0x3F));
					break;
				case 7:          // Three-byte sequence
					// 4 payload bits from the lead byte and 6 from each of the next two.
					glyphChars[i] = (char) (((chunk[cursor - 1] & 0xFF & 0xF) << 12) | ((chunk[cursor++] & 0xFF & 0x3F) << 6) | (chunk[cursor++] & 0xFF & 0x3F));
			}
		}
		// Get width of string
		long totalAdvance = 0;
		for (int i = 0; i < count; i++) {
			// Decoded characters index charIndex directly, so they must be below 256.
			totalAdvance += advances[charIndex[glyphChars[i]] & 0xFF];
		}
		// << 16 makes 16.16 and >> 1 halves it: half the string width in font units.
		totalAdvance <<= 15;
		// Half width in 16.16 pixels at the fontSize scale; initTimer's 384 turns 2048 units into
		// 12 pixels.
		long halfLength = (fontSize * totalAdvance) >> 16;
		// Skip strings whose extent lies wholly outside the bounds rectangle
		if (originX - halfLength > boundsMaxX || originX + halfLength < boundsLeft || originY - halfLength > boundsBottom || originY + halfLength < boundsMinY) {
			return cursor;
		}
		// totalAdvance is passed still halved and in font units so rasterizeGlyph can centre the
		// string on the origin.
		rasterizeGlyph(originX, originY, rotation, glyphChars, count, totalAdvance);
		return cursor;
	}

	/**
	 * Draws a string centred on originX, originY at the given rotation, filling each glyph outline
	 * straight into pixels with textColor through fillScanlines at eight sub-samples per pixel.
	 */
	public final void rasterizeGlyph(int originX, int originY, int rotation, char[] glyphChars, int length, long totalAdvance) {
		long cosR;
		long sinR;
		// cosR and sinR combine rotation, font scale and the eight-times sub-sample factor in
		// 16.16.
		if (rotation == 0) {
			cosR = fontSize << 3;
			sinR = 0;
		} else {
			cosR = (((long) GeoUtil.cos(rotation) * fontSize) >> 16) << 3;
			sinR = (((long) GeoUtil.sin(rotation) * fontSize) >> 16) << 3;
		}
		long negSinR = -sinR;
		// Cull limits in eighth-pixel units; the right one is one pixel (524288) further out.
		minXFixed = boundsLeft << 3;
		maxXFixed = (boundsMaxX << 3) + 524288;
		int minY = boundsMinY << 3;
		int maxY = boundsBottom << 3;

		// Start of the string: half its width before the origin, shifted to the baseline
		long startX = -totalAdvance;
		// 46858240 is 715 << 16: the pen line sits 715 font units along the rotated vertical from
		// the origin, and startX puts its left end half the width before the origin.
		long offsetX = (originX << 3) + (int) (((cosR * startX) >> 16) + ((-sinR * 46858240L) >> 16));
		long offsetY = (originY << 3) + (int) (((cosR * 46858240L) >> 16) + ((sinR * startX) >> 16));

		// Top and bottom corners of the left side of the current glyph box
		long penX = 0;
		// Each glyph box spans from 1583 font units above the pen line (-103743488 is -1583 << 16)
		// to 434 below it (28442624), turned by the rotation.
		long prevTopX = offsetX + ((negSinR * -103743488L) >> 16);
		long prevTopY = offsetY + ((cosR * -103743488L) >> 16);
		long prevBottomX = offsetX + ((negSinR * 28442624L) >> 16);
		long prevBottomY = offsetY + ((cosR * 28442624L) >> 16);
		// Each glyph point maps as x' = offsetX + cos(x + pen) - sin(y), y' = offsetY + cos(y) +
		// sin(x + pen), all at eight sub-samples per pixel.
		for (int i = 0; i < length; i++) {
			int index = charIndex[glyphChars[i]] & 0xFF;            // Get glyph index
			// Pen position after this glyph, in 16.16 font units.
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
				// A glyph whose four box corners all lie beyond the same bound is not filled, but
				// the left corners and pen for the next glyph still advance.
				prevBottomX = bottomX;
				prevBottomY = bottomY;
				prevTopX = topX;
				prevTopY = topY;
				penX += (long) (advances[index] << 16);
				continue;
			}
			// Resets span bounds and contour flags for this glyph's outline.
			clearEdges();
			short[] coordX = contourXs[index];              // Establish coordinate and point type
			short[] coordY = contourYs[index];
			byte[] pointType = glyphPointType[index];

			int pos = 0; 									// Scan through points and calculate transformations
			pointCount = 0;
			sortedIndex[0] = 0;
			while (pos < coordX.length) {
				switch (pointType[pos]) {
					case 1:     // First point of a contour
					case 2:     // Point on the outline
						edgeX[pointCount] = (int) (offsetX + ((cosR * ((coordX[pos] << 16) + penX)) >> 16) + ((negSinR * (coordY[pos] << 16)) >> 16));
						edgeY[pointCount] = (int) (offsetY + ((cosR * (coordY[pos] << 16)) >> 16) + ((sinR * ((coordX[pos] << 16) + penX)) >> 16));
						// Only the contour start gets flag 1; other entries were cleared by
						// clearEdges.
						if (pointType[pos] == 1) {
							edgeFlags[pointCount] = 1;
						}
						// Insert into the list sorted by y
						int s;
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
						// Curves start at the last stored point and are flattened into more
						// points.
						subdivideCurve(edgeX[pointCount - 1], edgeY[pointCount - 1], ctrlX, ctrlY, endX, endY);
				}
			}
			if (pointCount > 0) {
				// Fills this glyph straight into pixels.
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
			// Every edge skips its two end pixels and the interior covers x0 + 1 .. x0 + w - 2 by
			// y0 + 1 .. y0 + h - 2, so all pixels become -1 (every bit set) except the four
			// corners.
			int baseRect = y0 * stride;
			for (int px = 1; px < w - 1; px += 1) {
				int tx = px + x0;
				if (tx >= clipLeft && tx <= clipRight) {
					pixels[baseRect + tx] = -1;
				}
			}
		}
		// Bottom edge: w - 2 pixels starting at x0 + 1.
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
		// Shrinks to the interior, one pixel in from each side.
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
		// pressure1, fpressure is the curve's start, deltaX, deltaY its control point and cursorX,
		// cursorY its end. The size measure is the larger of |start + end - control| on each axis,
		// times 4, then >> 4.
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
		// Counts base-4 digits: each step quarters the value and adds one to depth. A value of
		// 65536 after the >> 4 takes nine steps to reach 0, leaving depth 10, so flattenCurve gets
		// 10 >> 1 + 1 = 6 levels.
		for (depth = 1, lengthLimit2 >>= 4; lengthLimit2 > 0; lengthLimit2 >>= 2, depth++) {
		}
		flattenCurve(pressure1, fpressure, deltaX, deltaY, cursorX, cursorY, (depth >> 1) + 1);
	}

	// Flattens a quadratic curve into edge points, halving it until the pieces are small
	private void flattenCurve(int startX, int startY, int ctrlX, int ctrlY, int endX, int endY, int depth) {
		// Each pass either ends the curve with its end point or splits it at t = 0.5; points go
		// into edgeX, edgeY and sortedIndex like any other outline point.
		while (true) {
			int fromY = startY;
			int toY = endY;
			int dy = endY - startY;
			// Depth used up: the end point is stored even when it adds no height.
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
			// 589824 is 9.0 and 524288 is 8.0 in the eighth-pixel grid, about one pixel, so a
			// piece this small is replaced by its end point.
			if ((dy < 0 ? -dy : dy) < 589824) {
				int dx;
				if ((dx = startX - endX) < 0) {
					dx = -dx;
				}
				if (dx <= 524288) {
					// Small enough: keep only the end point
					if (dy != 0) {
						// A flat piece crosses no sub-row centre, so it stores no point at all.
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
				// Short in y but wide in x: split, and keep only the halves that change y.
				shortSpan = true;
			}
			int lastX = endX;
			// Midpoint split: the two new control points halve control-end and start-control, and
			// their average is the curve point at t = 0.5.
			int ctrlEndX = ctrlX + endX >> 1;
			int ctrlEndY = ctrlY + endY >> 1;
			int startCtrlX = startX + ctrlX >> 1;
			int startCtrlY = startY + ctrlY >> 1;
			int midX = ctrlEndX + startCtrlX >> 1;
			int midY = ctrlEndY + startCtrlY >> 1;
			if (shortSpan) {
				int firstDy;
				if ((firstDy = midY - fromY) != 0) {
					flattenCurve(startX, startY, startCtrlX, startCtrlY, midX, midY, depth - 1);
				}
				int secondDy;
				if ((secondDy = toY - midY) != 0) {
					flattenCurve(midX, midY, ctrlEndX, ctrlEndY, lastX, toY, depth - 1);
				}
				// Both halves flat: the end point is still stored once so the contour reaches it.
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
			// The second half replaces the arguments and the loop goes round, instead of a second
			// recursive call.
			depth--;
			endY = toY;
			endX = lastX;
			ctrlY = ctrlEndY;
			ctrlX = ctrlEndX;
			startY = midY;
			startX = midX;
		}
	}

	/**
	 * Fills the outline in edgeX, edgeY (eighth-pixel 16.16) into pixels with textColor, eight
	 * sub-rows per pixel row. For each sub-row it activates or retires the edges meeting every
	 * point the sub-row reaches, adds coverage between edge pairs and blends the row after its
	 * eighth sub-row.
	 */
	private void fillScanlines() {
		// Converts the smallest y to pixels, floors it to a whole row and goes back to eighth
		// units: the first sub-row of the pixel row holding the top point.
		int bottom = (edgeY[sortedIndex[0]] - 32768 >> 3 & ~0xFFFF) << 3;        // first sub-scanline
		// The largest y, capped one unit above the bottom bound.
		int top = edgeY[sortedIndex[pointCount - 1]] < 0 ? -edgeY[sortedIndex[pointCount - 1]] : edgeY[sortedIndex[pointCount - 1]];
		if (top > boundsBottom << 3) {
			top = (boundsBottom << 3) - 1;
		}
		// Row of that point plus one, then its last sub-row: y of 10.5 pixels (84 << 16) is row
		// 10, so the fill ends at sub-row 95, the last of row 11.
		top = ((top / 524288 + 1 << 3) + 7) << 16; // last sub-scanline, at the end of its pixel row
		int n = 0;
		int q = 0;
		// Fresh edgeDistances and sub-row counter for this outline.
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
				// An edge is tagged with the index of its first point, the one whose next point is
				// the other end, so the edge arriving here is tagged head. If head lies at or
				// above this sub-row the edge is finished and leaves the list; if it lies below,
				// the edge starts here; within half a sub-row it is too flat to cross a sub-row
				// centre and is skipped.
				if (edgeY[head] <= dy - 32768) {                            // Edge ends here
					// With one active edge the list simply empties.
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
					// tail is head's next point, wrapping to the contour start; for this edge that
					// is s.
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
					// step is dx per unit of y in 16.16, measured from the upper end, and x is the
					// edge's position at this sub-row's centre.
					if (edgeY[head] < edgeY[tail]) {
						long expr = ((long) (edgeX[tail] - edgeX[head]) << 32) / (edgeY[tail] - edgeY[head]);
						flake.step = (int) (expr >> 16);
						flake.x = (int) (((long) flake.step * (dy + 32768 - edgeY[head])) >> 16) + edgeX[head];
						flake.index = head;
						// Insert into list according to the edge's x position
						int j;
						// Inserted before the first edge at or right of it, so the list is in x
						// order at insertion; edges are not re-sorted later as they move.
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
				// Same three cases for the edge from s to its next point, which is tagged s.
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
			// dy >> 19 is the pixel row: 16 fraction bits and 3 sub-row bits.
			if ((adjustedRow = dy >> 19) < clipTop) {
				// Row lies above the clip region: only advance the active edges
				for (int b = 0; b < q; b += 2) {
					activeEdges[b].x += activeEdges[b].step;
					activeEdges[b + 1].x += activeEdges[b + 1].step;
				}
				// The eighth sub-row still clears the row state, keeping the counter in step with
				// pixel rows.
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
				// Adds this sub-row's spans into coverage and steps each edge.
				accumulateCoverage(q);
				if (cursor == 7) {
					// Last sub-scanline of the row: blend the coverage into the pixels
					if (cursorBaseY > clipRight) {
						// Clamps the last column to the clip; cursorBaseX..cursorBaseY then covers
						// every column written.
						cursorBaseY = clipRight;
					}
					int base = adjustedRow * stride;
					int offset = cursorBaseY + base;
					// Same 64-level blend as drawText; a column above 63 is full and overwritten.
					int cg = (textColor & 0xFF0000) >> 6;
					int cb = (textColor & 0xFF00) >> 6;
					int ca = textColor & 0xFF;
					int a;
					for (int i = cursorBaseX, j = cursorBaseX + base; j <= offset; i++, j++) {
						if (coverage[i] > 63) {
							pixels[j] = textColor;
						} else if (coverage[i] > 0) {
							a = coverage[i];
							int bMsk = 64 - a;
							pixels[j] = (cg * a + (((pixels[j] & 0xff0000) >> 6) * bMsk) & 0xff0000) |
									(cb * a + (((pixels[j] & 0xff00) >> 6) * bMsk) & 0xff00) |
									((ca * a >> 6) + ((pixels[j] & 0xff) * bMsk >> 6));
						}
					}
					// Clears coverage and span bounds for the next pixel row.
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

	/**
	 * For each pair of active edges, adds one sub-row of coverage between them at eight
	 * sub-samples per pixel, then steps both edges; q is the active edge count.
	 */
	private void accumulateCoverage(int q) {
		for (int b = 0; b < q; b += 2) {
			int bt1 = activeEdges[b].x;
			int bt2 = activeEdges[b + 1].x;
			int hb0 = bt1 - 65536;          // Widen the span by an eighth of a pixel on each side
			int hb1 = bt2 + 65536;
			// Clamped to the glyph span limits in eighth-pixel units.
			if (hb0 < minXFixed) { hb0 = minXFixed; }
			if (hb1 > maxXFixed) { hb1 = maxXFixed; }
			if (hb0 < hb1) {
				// Rounds by half a sub-sample: >> 19 gives the pixel column and (>> 16) % 8 the
				// sub-sample 0..7 within it.
				int bx0 = hb0 + 32768 >> 19;                // first pixel column
				int bxy = ((hb0 + 32768) >> 16) % 8;        // sub-pixel offset within it
				int bx1 = hb1 + 32768 >> 19;				// last pixel column
				int bxh = ((hb1 + 32768) >> 16) % 8;        // sub-pixel offset within it
				int cj0 = bx1 - bx0;
				int lk = bx0;
				// Partial coverage of the end columns
				if (cj0 < 1) {
					// Both ends in one column: only the sub-samples between them count, e.g. a
					// span from sub-sample 2 to 6 adds 4.
					this.coverage[bx0] += (bxh - bxy);
				} else {
					// End columns get their partial share: 8 minus the start offset on the left,
					// the end offset on the right.
					this.coverage[bx0] += (8 - bxy);
					this.coverage[bx1] += bxh;
				}
				// Widens the touched column range that the row blend walks.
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
					// On later sub-rows inner columns gain 8 each. Spans longer than three columns
					// share a core covered on every sub-row so far, still uniform at 8 * cursor,
					// so it is raised with one setRow copy.
					if (cursor > 0) {
						int fill = (bx1 - lk);
						if (fill > 3) {
							// Narrow the span shared by all sub-scanlines of the row so far
							if (lk > edgeDistances[b]) {
								// Example: sub-row 0 covers 5..20, so setRow makes them 8 and
								// records 5 and 20. Sub-row 1 covers 6..22: the core narrows to
								// 6..20, columns 6 and 20..22 take fillCoverage, and setRow(7, 19)
								// copies 16s.
								edgeDistances[b] = lk;
							}
							if (bx1 < edgeDistances[b + 1]) {
								edgeDistances[b + 1] = bx1;
							}
							// Columns outside the shared core, plus its two edge columns, go
							// through fillCoverage. Only the columns strictly inside go to
							// setRow.
							if (edgeDistances[b + 1] - edgeDistances[b] > 2) {
								fillCoverage(lk, edgeDistances[b]);
								setRow(edgeDistances[b] + 1, edgeDistances[b + 1] - 1);
								fillCoverage(edgeDistances[b + 1], bx1);
							} else {
								fillCoverage(lk, bx1);
							}
						} else {
							// Short spans add 8 column by column and still narrow the core.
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
						setRow(lk, bx1);
						// The whole span became 8 in one copy and is the core for the rest of the
						// pixel row.
						edgeDistances[b] = lk;
						edgeDistances[b + 1] = bx1;
					}
				}
			}
			// Steps both edges to the next sub-row even when the span was empty.
			activeEdges[b].x += activeEdges[b].step;
			activeEdges[b + 1].x += activeEdges[b + 1].step;
		}
	}

	private void fillCoverage(int dramaticInt, int simpleAA) {
		// Adds one full sub-row, 8 sub-samples, to columns dramaticInt through simpleAA inclusive.
		for (int i = dramaticInt; i <= simpleAA; i++) {
			coverage[i] += 8;
		}
	}

// Scanline polygon filler that accumulates sub-pixel coverage per row before blending.
	// Replaces a span that holds one uniform coverage value with the matching preset row.
	private void setRow(int i, int j)
	{
		// Only coverage[i] is checked, so the span i..j must hold that one value throughout. A
		// value without a case leaves the span unchanged, and j below i - 1 makes the copy length
		// negative.
		switch(coverage[i])
		{
		default:
			break;
		// Each case copies the row 8 higher, the same as fillCoverage over the span: 16 becomes
		// 24, and 56 becomes 64, full coverage.
		case 0:
			System.arraycopy(coverageLevel8, i, coverage, i, (j - i) + 1);
			break;
		case 8:
			System.arraycopy(coverageLevel16, i, coverage, i, (j - i) + 1);
			break;
		case 16:
			System.arraycopy(coverageLevel24, i, coverage, i, (j - i) + 1);
			break;
		case 24:
			System.arraycopy(coverageLevel32, i, coverage, i, (j - i) + 1);
			break;
		case 32:
			System.arraycopy(coverageLevel40, i, coverage, i, (j - i) + 1);
			break;
		case 40:
			System.arraycopy(coverageLevel48, i, coverage, i, (j - i) + 1);
			break;
		case 48:
			System.arraycopy(coverageLevel56, i, coverage, i, (j - i) + 1);
			break;
		case 56:
			System.arraycopy(coverageLevel64, i, coverage, i, (j - i) + 1);
			break;
		}
	}
	
	// Adds one fully covered sub-row to a uniform span by copying from the matching preset row.
	private void clearRow(int i, int j)
	{
		// Used for inner columns in drawByScanLine. Steps of 4 stop at 16, so it matches one full
		// sub-row only when cellSize is 4.
		switch(coverage[i])
		{
		default:
			break;

		case 0:
			System.arraycopy(coverageLevel4, i, coverage, i, (j - i) + 1);
			break;

		case 4:
			System.arraycopy(coverageLevel8, i, coverage, i, (j - i) + 1);
			break;

		case 8:
			System.arraycopy(coverageLevel12, i, coverage, i, (j - i) + 1);
			break;

		case 12:
			System.arraycopy(coverageLevel16, i, coverage, i, (j - i) + 1);
			break;
		}
	}
	
	
	/**
	 * Walks the sorted vertices one sub-row (65536) at a time, keeping the edges that cross each
	 * sub-row's centre. After every eighth sub-row it copies that row's coverage into glyphAtlas,
	 * not pixels.
	 */
	private void drawRegion() {
		int firstY;
		int startY;
		// Starts at the pixel row holding the top point (524288 is one pixel at eight sub-rows),
		// and not above row 0.
		if ((startY = (firstY = edgeY[sortedIndex[0]]) - firstY % 524288) < 0) {
			startY = 0;
		}
		int lastY;
		// Ends on the last sub-row of the bottom point's pixel row. Example: lastY 3000000 leaves
		// 378560 in its row, so endY is 3145727 and the last sub-row run is 47, in row 5.
		int endY = (lastY = edgeY[sortedIndex[pointCount - 1]]) + (524288 - lastY % 524288 - 1);
		int nextVertex = 0;
		int activeCount = 0;
		// Fresh per-glyph state: edgeDistances reset and sub-row 0.
		System.arraycopy(indexBuffer, 0, edgeDistances, 0, indexBuffer.length);
		cursor = 0;
		for (int y = startY; y <= endY; y += 65536) {
			// Vertices are taken in order once they reach this sub-row's centre at y + 32768, so
			// sortedIndex must be sorted by ascending y.
			vertices: for (; nextVertex < pointCount && edgeY[sortedIndex[nextVertex]] <= y + 32768; nextVertex++) {
				int vertex = sortedIndex[nextVertex];
				int previous;
				// edgeFlags marks each contour's first vertex with 1. Vertex 0 must be marked,
				// or the backward searches for a contour start run below index 0.
				if (edgeFlags[vertex] == 1) {
					// the first vertex of a contour links back to the contour's last vertex
					for (previous = vertex + 1; previous < pointCount && edgeFlags[previous] != 1; previous++) {}
					previous--;
				} else {
					previous = vertex - 1;
				}
				// Edge from previous to this vertex: ended, started or too flat, as in
				// fillScanlines; a single active edge is simply dropped.
				if (edgeY[previous] <= y - 32768) {
					if (activeCount != 1) {
						int slot = 0;
						while (true) {
							if (slot >= activeCount) {
								break;
							}
							if (previous == activeEdges[slot].index) {
								System.arraycopy(activeEdges, slot + 1, activeEdges, slot, activeCount - slot - 1);
								activeCount--;
								break;
							}
							slot++;
						}
					} else {
						activeCount--;
					}
				} else if (edgeY[previous] > y + 32768) {
					// other is previous's next vertex, which is this vertex, wrapping at the
					// contour end.
					int other;
					if (previous != pointCount - 1 && edgeFlags[previous + 1] != 1) {
						other = previous + 1;
					} else {
						for (other = previous - 1; edgeFlags[other] != 1; other--) {}
					}
					Point edge = edgePool[poolIndex++];
					if (poolIndex == 200) {
						poolIndex = 0;
					}
					if (edgeY[previous] < edgeY[other]) {
						// Slope and x at the sub-row centre are taken from whichever end is
						// higher.
						edge.step = (int) (((long) (edgeX[other] - edgeX[previous]) << 32) / (edgeY[other] - edgeY[previous]) >> 16);
						edge.x = (int) ((long) edge.step * (y + 32768 - edgeY[previous]) >> 16) + edgeX[previous];
						edge.index = previous;
					} else {
						edge.step = (int) (((long) (edgeX[previous] - edgeX[other]) << 32) / (edgeY[previous] - edgeY[other]) >> 16);
						edge.x = (int) ((long) edge.step * (y + 32768 - edgeY[other]) >> 16) + edgeX[other];
						edge.index = previous;
					}
					int slot;
					// Inserted before the first edge at or right of it, else appended.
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
				int next;
				if (vertex != pointCount - 1 && edgeFlags[vertex + 1] != 1) {
					next = vertex + 1;
				} else {
					for (next = vertex - 1; edgeFlags[next] != 1; next--) {}
				}
				// Edge from this vertex to its next: a removal goes straight to the next vertex
				// with continue, and with one active edge the count falls to zero.
				if (edgeY[next] <= y - 32768) {
					if (activeCount != 1) {
						int slot = 0;
						while (true) {
							if (slot >= activeCount) {
								continue vertices;
							}
							if (vertex == activeEdges[slot].index) {
								System.arraycopy(activeEdges, slot + 1, activeEdges, slot, activeCount - slot - 1);
								activeCount--;
								continue vertices;
							}
							slot++;
						}
					}
					activeCount--;
				} else if (edgeY[next] > y + 32768) {
					int other;
					if (vertex != pointCount - 1 && edgeFlags[vertex + 1] != 1) {
						other = vertex + 1;
					} else {
						for (other = vertex - 1; edgeFlags[other] != 1; other--) {}
					}
					Point edge = edgePool[poolIndex++];
					if (poolIndex == 200) {
						poolIndex = 0;
					}
					if (edgeY[vertex] < edgeY[other]) {
						edge.step = (int) (((long) (edgeX[other] - edgeX[vertex]) << 32) / (edgeY[other] - edgeY[vertex]) >> 16);
						edge.x = (int) ((long) edge.step * (y + 32768 - edgeY[vertex]) >> 16) + edgeX[vertex];
						edge.index = vertex;
					} else {
						edge.step = (int) (((long) (edgeX[vertex] - edgeX[other]) << 32) / (edgeY[vertex] - edgeY[other]) >> 16);
						edge.x = (int) ((long) edge.step * (y + 32768 - edgeY[other]) >> 16) + edgeX[other];
						edge.index = vertex;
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
			// Adds one sub-row of spans clamped to minXFixed..maxXFixed and steps the edges.
			accumulateCoverage(activeCount);
			if (cursor == 7) {
				// every eighth sub-row the accumulated coverage is written to the mask buffer
				int maskRow = y >> 19;
				// Writes only when the touched span lies inside the clip columns and the row falls
				// inside the atlas.
				if (cursorBaseX >= this.clipLeft && this.cursorBaseY <= this.clipRight && maskRow >= 0 && maskRow < this.atlasHeight) {
					int base;
					// atlasCursor drops 16 fraction bits and 3 sub-sample bits, the same >> 19 used
					// for y, to give a whole-pixel start in glyphAtlas.
					int rowStart = (base = (int) (this.atlasCursor >> 3 >> 16)) + maskRow * this.atlasWidth;
					int rowEnd = this.cursorBaseY + rowStart;
					int source = this.cursorBaseX;
					for (int offset = this.cursorBaseX + rowStart; offset <= rowEnd; offset++) {
						// coverage holds bytes, so sums above 127 wrap negative. Anything
						// outside 0..63 is written as full coverage, 64.
						if (this.coverage[source] <= 63 && this.coverage[source] >= 0) {
							this.glyphAtlas[offset] = this.coverage[source];
						} else {
							this.glyphAtlas[offset] = 64;
						}
						source++;
					}
					// Clears coverage and span bounds for the next pixel row.
					System.arraycopy(this.initialFlags, 0, this.coverage, 0, this.stride);
					this.cursorBaseX = this.clipBaseX;
					this.cursorBaseY = this.clipBaseY;
				}
				// Counter and core ranges restart every eighth sub-row.
				cursor = 0;
				System.arraycopy(indexBuffer, 0, edgeDistances, 0, indexBuffer.length);
			} else {
				cursor++;
			}
		}
	}
	
	/**
	 * Fills the outline in edgeX, edgeY on the current cellSize grid into pixels with textColor,
	 * blending through blendRow after every cellSize sub-rows. Edge handling follows drawRegion,
	 * with edge x shifted by half a sub-sample and ties broken by position on the next sub-row.
	 */
	private void drawByScanLine() {      
		int firstY;
		int startY;
		// Aligned to whole pixel rows: scaleFixed is one row of cellSize sub-rows.
		if ((startY = (firstY = edgeY[sortedIndex[0]]) - firstY % scaleFixed) < 0) {
			startY = 0;
		}
		int lastY;
		int endY = (lastY = edgeY[sortedIndex[pointCount - 1]]) + (scaleFixed - lastY % scaleFixed - 1);
		int nextVertex = 0;
		int activeCount = 0;
		System.arraycopy(indexBuffer, 0, edgeDistances, 0, indexBuffer.length);
		cursor = 0;
		// Any exception ends the fill; rows blended before it stay drawn.
		try {
			for (int y = startY; y <= endY; y += 65536) {
				vertices: for (; nextVertex < pointCount && edgeY[sortedIndex[nextVertex]] <= y + 32768; nextVertex++) {
					int vertex = sortedIndex[nextVertex];
					int previous;
					if (edgeFlags[vertex] == 1) {
						// the first vertex of a contour links back to the contour's last vertex
						for (previous = vertex + 1; previous < pointCount && edgeFlags[previous] != 1; previous++) {}
						previous--;
					} else {
						previous = vertex - 1;
					}
					if (edgeY[previous] <= y - 32768) {
						if (activeCount != 1) {
							int slot = 0;
							while (true) {
								if (slot >= activeCount) {
									break;
								}
								if (previous == activeEdges[slot].index) {
									System.arraycopy(activeEdges, slot + 1, activeEdges, slot, activeCount - slot - 1);
									activeCount--;
									break;
								}
								slot++;
							}
						} else {
							activeCount--;
						}
					} else if (edgeY[previous] > y + 32768) {
						int other;
						if (previous != pointCount - 1 && edgeFlags[previous + 1] != 1) {
							other = previous + 1;
						} else {
							for (other = previous - 1; edgeFlags[other] != 1; other--) {}
						}
						Point edge = edgePool[poolIndex++];
						if (poolIndex == 200) {
							poolIndex = 0;
						}
						if (edgeY[previous] < edgeY[other]) {
							edge.step = (int) (((long) (edgeX[other] - edgeX[previous]) << 32) / (edgeY[other] - edgeY[previous]) >> 16);
							// + 32768 shifts the edge half a sub-sample so the >> 16 below rounds.
							edge.x = (int) ((long) edge.step * (y + 32768 - edgeY[previous]) >> 16) + edgeX[previous] + 32768;
							edge.index = previous;
						} else {
							edge.step = (int) (((long) (edgeX[previous] - edgeX[other]) << 32) / (edgeY[previous] - edgeY[other]) >> 16);
							edge.x = (int) ((long) edge.step * (y + 32768 - edgeY[other]) >> 16) + edgeX[other] + 32768;
							edge.index = previous;
						}
						int slot;
						for (slot = 0; slot < activeCount; slot++) {
							if (edge.x == activeEdges[slot].x) {
								// equal positions are ordered by where the edges will be on the next row
								if (edge.x + edge.step < activeEdges[slot].x + activeEdges[slot].step) {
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
						// Appended when no earlier slot took it, including a tie with the last
						// edge where the new one does not move further left.
						if (slot == activeCount) {
							activeEdges[activeCount++] = edge;
						}
					}
					int next;
					if (vertex != pointCount - 1 && edgeFlags[vertex + 1] != 1) {
						next = vertex + 1;
					} else {
						for (next = vertex - 1; edgeFlags[next] != 1; next--) {}
					}
					if (edgeY[next] <= y - 32768) {
						if (activeCount != 1) {
							int slot = 0;
							while (true) {
								if (slot >= activeCount) {
									continue vertices;
								}
								if (vertex == activeEdges[slot].index) {
									System.arraycopy(activeEdges, slot + 1, activeEdges, slot, activeCount - slot - 1);
									activeCount--;
									continue vertices;
								}
								slot++;
							}
						}
						activeCount--;
					} else if (edgeY[next] > y + 32768) {
						int other;
						if (vertex != pointCount - 1 && edgeFlags[vertex + 1] != 1) {
							other = vertex + 1;
						} else {
							for (other = vertex - 1; edgeFlags[other] != 1; other--) {}
						}
						Point edge = edgePool[poolIndex++];
						if (poolIndex == 200) {
							poolIndex = 0;
						}
						if (edgeY[vertex] < edgeY[other]) {
							edge.step = (int) (((long) (edgeX[other] - edgeX[vertex]) << 32) / (edgeY[other] - edgeY[vertex]) >> 16);
							edge.x = (int) ((long) edge.step * (y + 32768 - edgeY[vertex]) >> 16) + edgeX[vertex] + 32768;
							edge.index = vertex;
						} else {
							edge.step = (int) (((long) (edgeX[vertex] - edgeX[other]) << 32) / (edgeY[vertex] - edgeY[other]) >> 16);
							edge.x = (int) ((long) edge.step * (y + 32768 - edgeY[other]) >> 16) + edgeX[other] + 32768;
							edge.index = vertex;
						}
						int slot;
						for (slot = 0; slot < activeCount; slot++) {
							if (edge.x == activeEdges[slot].x) {
								if (edge.x + edge.step < activeEdges[slot].x + activeEdges[slot].step) {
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
				// edgeDistances slots across the eight sub-rows.
				for (int edgeIndex = 0; edgeIndex < activeCount; edgeIndex += 2) {
					int pairIndex = edgeIndex + 1;
					Point leftEdge = activeEdges[edgeIndex];
					Point rightEdge = activeEdges[pairIndex];
					int leftX = leftEdge.x;
					int rightX = rightEdge.x;
					if (leftX < rightX) {
						// Pixel column by >> cellShift, sub-sample offset by subtracting the
						// column's first sub-sample. Example at cellSize 4: sub-sample 13 is
						// column 3, offset 1.
						int startPixel = leftX >> cellShift;
						int startSub;
						int startFraction = (startSub = leftX >> 16) - (startSub >> shiftBits << shiftBits);
						int endPixel = rightX >> cellShift;
						int endSub;
						int endFraction = (endSub = rightX >> 16) - (endSub >> shiftBits << shiftBits);
						// One column: only the sub-samples between the ends count.
						if (startPixel == endPixel) {
							coverage[startPixel] += endFraction - startFraction;
						} else {
							coverage[startPixel] += cellSize - startFraction;
							coverage[endPixel] += endFraction;
						}
						if (startPixel < cursorBaseX) {
							cursorBaseX = startPixel;
						}
						if (endPixel > cursorBaseY) {
							cursorBaseY = endPixel;
						}
						// Inner columns between the two end columns.
						startPixel++;
						if (startPixel <= --endPixel) {
							// edgeDistances holds, per pair, the interior columns covered on every
							// sub-row so far in this pixel row. It is narrowed here and reset
							// after each flush.
							if (cursor > 0) {
								if (endPixel - startPixel > 3) {
									if (startPixel > edgeDistances[edgeIndex]) {
										edgeDistances[edgeIndex] = startPixel;
									}
									if (endPixel < edgeDistances[pairIndex]) {
										edgeDistances[pairIndex] = endPixel;
									}
									if (edgeDistances[pairIndex] - edgeDistances[edgeIndex] > 2) {
										// the part shared with all earlier sub-rows is still uniform and filled in one copy
										int innerStart = edgeDistances[edgeIndex];
										// Columns up to and including the core's left end take
										// cellSize one by one.
										for (int pixel = startPixel; pixel <= innerStart; pixel++) {
											coverage[pixel] += cellSize;
										}
										// The core, still uniform, is raised by clearRow's single
										// copy.
										clearRow(edgeDistances[edgeIndex] + 1, edgeDistances[pairIndex] - 1);
										for (int pixel = edgeDistances[pairIndex]; pixel <= endPixel; pixel++) {
											coverage[pixel] += cellSize;
										}
									} else {
										for (int pixel = startPixel; pixel <= endPixel; pixel++) {
											coverage[pixel] += cellSize;
										}
									}
								} else {
									for (int pixel = startPixel; pixel <= endPixel; pixel++) {
										coverage[pixel] += cellSize;
									}
									if (startPixel > edgeDistances[edgeIndex]) {
										edgeDistances[edgeIndex] = startPixel;
									}
									if (endPixel < edgeDistances[pairIndex]) {
										edgeDistances[pairIndex] = endPixel;
									}
								}
							} else {
								// First sub-row of the pixel row: the whole inner span is uniform
								// and gets one copy.
								clearRow(startPixel, endPixel);
								edgeDistances[edgeIndex] = startPixel;
								edgeDistances[pairIndex] = endPixel;
							}
						}
					}
					// Both edges move to the next sub-row.
					leftEdge.x += leftEdge.step;
					rightEdge.x += rightEdge.step;
				}
				// Eight sub-rows make one pixel row. After the eighth (cursor 7) the row at y
				// >> 19 is blended and the bounds start over.
				if (cursor == cellSize - 1) {
					// Pixel row index by dropping the fraction and sub-row bits.
					blendRow(y >> cellShift);
					cursor = 0;
					System.arraycopy(indexBuffer, 0, edgeDistances, 0, indexBuffer.length);
				} else {
					cursor++;
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	// Blends the accumulated coverage of one pixel row into the pixels with the current color.
	private void blendRow(int y) {
		// Clamps the right end to the clip column.
		if (cursorBaseY > clipRight) {
			cursorBaseY = clipRight;
		}
		int rowOffset = y * stride;
		int end = cursorBaseY + rowOffset;
		// Blends in maxCoverage levels, alphaShift being log2 of maxCoverage: at cellSize 4 a
		// coverage of 8 out of 16 moves each channel halfway to textColor.
		int red = (textColor & 0xff0000) >> alphaShift;
		int green = (textColor & 0xff00) >> alphaShift;
		int blue = textColor & 0xff;
		int source = cursorBaseX;
		int full = maxCoverage - 1;
		for (int offset = cursorBaseX + rowOffset; offset <= end; offset++) {
			// Coverage above maxCoverage - 1 is full and overwrites the pixel.
			if (coverage[source] > full) {
				pixels[offset] = textColor;
			} else if (coverage[source] > 0) {
				byte cov = coverage[source];
				int remaining = maxCoverage - cov;
				pixels[offset] = red * cov + ((pixels[offset] & 0xff0000) >> alphaShift) * remaining & 0xff0000
						| green * cov + ((pixels[offset] & 0xff00) >> alphaShift) * remaining & 0xff00
						| (blue * cov >> alphaShift) + ((pixels[offset] & 0xff) * remaining >> alphaShift);
			}
			source++;
		}
		// Leaves coverage and span bounds clear for the next row.
		System.arraycopy(initialFlags, 0, coverage, 0, stride);
		cursorBaseX = clipBaseX;
		cursorBaseY = clipBaseY;
	}

    /**
     * Fills the outline in edgeX, edgeY into pixels with fillColor on the cellSize grid. It tracks
     * at most three edges in local variables, a left and right pair (c1) and a spare (c2), and
     * fills a span only while exactly two are active, so each sub-row fills at most one span.
     */
    private void rasterizeScanlines() {
        // Find the starting and ending scan lines
        int scanStartY = edgeY[sortedIndex[0]];
        int scanEndY = edgeY[sortedIndex[pointCount - 1]];
        // Align the starting and ending scan lines
        scanStartY -= scanStartY % scaleFixed;
        // Aligned to whole pixel rows of cellSize sub-rows, and not above 0.
        if (scanStartY < 0) scanStartY = 0;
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
                        // Removing the left edge shifts the right edge and the spare up one slot.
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
                        // Removing the right edge pulls the spare into its place; an edge in
                        // neither slot is taken to be the spare.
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
                        // Slope dx per y in 16.16 from the upper end; + 0x8000 shifts x half a
                        // sub-sample so the later >> 16 rounds.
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
                    // Next point of the current one, wrapping back to the contour start; the same
                    // remove and add cases follow for the edge from current to next, tagged
                    // currentEdge.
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
            if (activeEdgeCount == 2 && c1x1 < c1x2) {
                // Adds coverage only for a real span with both edges active and in order.
                addCoverageSpan(c1x1, c1x2);
            }
            // Adjust current X values of the active edges
            c1x1 += c1dx1;
            c1x2 += c1dx2;
            // Blend once all sub-scan lines of a pixel row are done
            if (subScanCounter == subScanMax) {
                // After cellSize sub-rows, blends the row currentY >> cellShift and clears
                // coverage.
                blendCoverage4((currentY >> shift) * stride);
                subScanCounter = 0;
            } else subScanCounter++;
        }
    }
    
    // Add the coverage for the specified X positions
    private final void addCoverageSpan(int xleft, int xright) {
        // Start and end cells
        int scx = xleft >> cellShift;
        // Pixel column and sub-sample within it for each end. Example at cellSize 8: xleft at
        // sub-sample 43 is column 5 offset 3, xright at sub-sample 62 is column 7 offset 6, so
        // column 5 gains 5, column 7 gains 6 and column 6 gains 8.
        int scxfine = (xleft >> 16) - (((xleft >> 16) >> shiftBits) << shiftBits);
        int ecx = xright >> cellShift;
        int ecxfine = (xright >> 16) - (((xright >> 16) >> shiftBits) << shiftBits);
        // Correct any -ve coords
        if (scx < 0) scx = 0;
        // Add coverage
        byte[] cov = coverage;
        if (scx == ecx) cov[scx] += ecxfine - scxfine;
        else {
            cov[scx] += cellSize - scxfine;
            cov[ecx] += ecxfine;
        }
        // Adjust the clip cells for the current scan line
        if (scx < cursorBaseX) cursorBaseX = scx;
        if (ecx > cursorBaseY) cursorBaseY = ecx;
        
        // Inner columns each gain one full sub-row, cellSize.
        for (int i = scx + 1, c = cellSize; i < ecx; i++) cov[i] += c;
    }
    
    // Blend the fill color to the specified pixel row
    private final void blendCoverage4(int yrow) {
        // Blends the coverage row into the pixel row starting at yrow with fillColor in
        // maxCoverage levels, then clears coverage and span bounds.
        if (cursorBaseY > clipRight)
            cursorBaseY = clipRight;
        // Start blending using coverage from specified clip column
        int right = cursorBaseY + yrow;

        int cc = cursorBaseX;
        // Subtract 1 for cov check
        int mc = maxCoverage - 1;
        // Shift value for alpha blending
        int alpha = alphaShift;
        
        int cr = (fillColor & 0xff0000) >> alpha;
        int cg = (fillColor & 0xff00) >> alpha;
        int cb = (fillColor & 0xff) >> 0;

        byte[] cov = coverage;
        int[] px = pixels;

        // Render the blended color in the specified color to the pixel points
        for (int i = cursorBaseX + yrow; i <= right; i++) {
            if (cov[cc] > mc)
                px[i] = fillColor;
            else if (cov[cc] > 0) {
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
        cursorBaseX = clipBaseX;
        cursorBaseY = clipBaseY;
    }

    /**
     * Same three-slot fill as rasterizeScanlines at a fixed two sub-rows per pixel row, adding
     * coverage through addCoverageSpanFine and blending with blendCoverageFine; readCurve uses it
     * when cellSize is 2.
     */
    private void rasterizeFineScanlines() {
        // Two sub-rows, 2.0 in 16.16, make one pixel row.
        final int _cScaleY = 0x20000;
        
        int scanStartY = edgeY[sortedIndex[0]];
        int scanEndY = edgeY[sortedIndex[pointCount - 1]];
        
        // Align the starting and ending scan lines
        scanStartY -= scanStartY % _cScaleY;
        if (scanStartY < 0) scanStartY = 0;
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

        
        for(int currentY = scanStartY; currentY <= scanEndY; currentY += 0x10000) {
            // Add new edges visible in the current scan line
            while (currentEdgeIndex < pointCount && edgeY[sortedIndex[currentEdgeIndex]] <= currentY + 0x8000) {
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
                    addCoverageSpanFine(c1x1, c1x2);
                }
            }
            // Adjust current X values of the active edges
            c1x1 += c1dx1;
            c1x2 += c1dx2;
            // Update the small line counters
            if (slineCounter == smlines) {
                // currentY >> 17 is the pixel row at two sub-rows per row.
                blendCoverageFine((currentY >> 17) * stride);
                slineCounter = 0;
            } else slineCounter++;
            
        }
    }

    private final void addCoverageSpanFine(int xleft, int xright) {
        // Start and end cells
        int scx = xleft >> 17;
        // >> 17 is the pixel column and bit 16 the sub-sample 0 or 1 within it. The first column
        // adds cellSize - offset, which is 2 - offset when cellSize is 2, as readCurve requires
        // for this path.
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
        if (ecx > cursorBaseY) cursorBaseY = ecx;
        // Inner columns gain 2, one full sub-row at two sub-samples.
        for(int i = scx + 1, c = 2; i < ecx; i++) cov[i] += c;
    }

/**
 * Software renderer over an int pixel array, row-major with stride ints per row, with colours as
 * RGB in the low 24 bits.
 */
	// Blends the 4-level coverage row into the pixels starting at offset, then clears the coverage row.
	private final void blendCoverageFine(int offset) {
		if (this.cursorBaseY > clipRight) {
			this.cursorBaseY = clipRight;
		}

		int end = this.cursorBaseY + offset;
		int colI = this.cursorBaseX;
		// Channel products are shifted by 2 so coverage 0..4 blends in quarters, and 4 or more is
		// full; e.g. coverage 1 moves each channel a quarter of the way to fillColor.
		int cr = (this.fillColor & 16711680) >> 2;
		int cg = (this.fillColor & '\uff00') >> 2;
		int cb = this.fillColor & 255;
		byte[] covPtr = this.coverage;
      int[] pixels = this.pixels;

      for (int async = this.cursorBaseX + offset; async <= end; ++async) {
         if (covPtr[colI] > 3) {
            pixels[async] = this.fillColor;
         } else if (covPtr[colI] > 0) {
            byte alpha = covPtr[colI];
            int inv = 4 - alpha;
            pixels[async] = cr * alpha + ((pixels[async] & 16711680) >> 2) * inv & 16711680 | cg * alpha + ((pixels[async] & '\uff00') >> 2) * inv & '\uff00' | (cb * alpha >> 2) + ((pixels[async] & 255) * inv >> 2);
         }

			++colI;
		}

      // Clears coverage and span bounds for the next row.
      System.arraycopy(this.initialFlags, 0, covPtr, 0, this.stride);
      this.cursorBaseX = this.clipBaseX;
      this.cursorBaseY = this.clipBaseY;
   }

	// Fills the polygon held in sortedIndex, edgeX and edgeY (16.16 fixed point),
	// stepping four sub-rows per pixel row and blending after every fourth one.
	private void scanConvert() {
		// Polygon coordinates are 16.16 fixed point in quarter-pixel units on both axes. 262144
		// (4.0) is one pixel row of four sub-rows, and 65536 (1.0) is one sub-row. sortedIndex
		// lists vertex indices by ascending y, so its first and last entries give the top and the
		// bottom.
		int minRow = this.sortedIndex[0];
		minRow = this.edgeY[minRow];
		minRow -= minRow % 262144;
		if (minRow < 0) {
			minRow = 0;
		}

		int maxScan = this.sortedIndex[this.pointCount - 1];
		maxScan = this.edgeY[maxScan];
		maxScan += 262144 - maxScan % 262144 - 1;
		// edgePtr walks sortedIndex; the primary, secondary and pending slots hold the left edge,
		// the right edge and a spare, as the c1 and c2 variables do in rasterizeScanlines.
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
         while (edgePtr < this.pointCount) {
            int edgeIndex = this.sortedIndex[edgePtr];
            if (this.edgeY[edgeIndex] > discreteY + '耀') {
               break;
            }

            ++edgePtr;
            int yFrom;
            // An edgeFlags value of 1 marks the first vertex of a contour. For a contour start,
            // the previous vertex wraps to the last vertex before the next start, or before
            // pointCount.
            if (this.edgeFlags[edgeIndex] == 1) {
               for (yFrom = edgeIndex + 1; yFrom < this.pointCount && this.edgeFlags[yFrom] != 1; ++yFrom) {
               }

               --yFrom;
            } else {
               yFrom = edgeIndex - 1;
            }

            // Edge from yFrom to this vertex: ended above, started below, or too flat. Removing
            // the primary shifts secondary and pending up; removing the secondary pulls pending
            // in; any other edge is taken to be the pending one.
            if (this.edgeY[yFrom] <= discreteY - '耀') {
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
            } else if (this.edgeY[yFrom] > discreteY + '耀') {
               int previousEdgeIndex;
               if (yFrom != this.pointCount - 1 && this.edgeFlags[yFrom + 1] != 1) {
                  previousEdgeIndex = yFrom + 1;
               } else {
                  for (previousEdgeIndex = yFrom - 1; this.edgeFlags[previousEdgeIndex] != 1; --previousEdgeIndex) {
                  }
               }

               int slope;
               int edgeX;
               int newEdge;
               if (this.edgeY[yFrom] < this.edgeY[previousEdgeIndex]) {
                  // Slope and x at the sub-row centre from the upper end, plus half a sub-sample
                  // so later shifts round.
                  slope = (int) (((long) (this.edgeX[previousEdgeIndex] - this.edgeX[yFrom]) << 32) / (this.edgeY[previousEdgeIndex] - this.edgeY[yFrom]) >> 16);
                  edgeX = (int) ((long) slope * (discreteY + 32768 - this.edgeY[yFrom]) >> 16) + this.edgeX[yFrom] + 32768;
                  newEdge = yFrom;
               } else {
                  slope = (int) (((long) (this.edgeX[yFrom] - this.edgeX[previousEdgeIndex]) << 32) / (this.edgeY[yFrom] - this.edgeY[previousEdgeIndex]) >> 16);
                  edgeX = (int) ((long) slope * (discreteY + 32768 - this.edgeY[previousEdgeIndex]) >> 16) + this.edgeX[previousEdgeIndex] + 32768;
                  newEdge = yFrom;
               }

               // Insertion keeps primary left of secondary: ties go by position on the next
               // sub-row, and with two active the edge that ends up third moves to pending.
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

            // Same cases for the edge from this vertex to its next one.
            int nextVertex;
            if (edgeIndex != this.pointCount - 1 && this.edgeFlags[edgeIndex + 1] != 1) {
               nextVertex = edgeIndex + 1;
            } else {
               for (nextVertex = edgeIndex - 1; this.edgeFlags[nextVertex] != 1; --nextVertex) {
               }
            }

            if (this.edgeY[nextVertex] <= discreteY - '耀') {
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
            } else if (this.edgeY[nextVertex] > discreteY + '耀') {
               int neighbor;
               if (edgeIndex != this.pointCount - 1 && this.edgeFlags[edgeIndex + 1] != 1) {
                  neighbor = edgeIndex + 1;
               } else {
                  for (neighbor = edgeIndex - 1; this.edgeFlags[neighbor] != 1; --neighbor) {
                  }
               }

               int slope;
               int edgeX;
               int newEdge;
               if (this.edgeY[edgeIndex] < this.edgeY[neighbor]) {
                  slope = (int) (((long) (this.edgeX[neighbor] - this.edgeX[edgeIndex]) << 32) / (this.edgeY[neighbor] - this.edgeY[edgeIndex]) >> 16);
                  edgeX = (int) ((long) slope * (discreteY + 32768 - this.edgeY[edgeIndex]) >> 16) + this.edgeX[edgeIndex] + 32768;
                  newEdge = edgeIndex;
               } else {
                  slope = (int) (((long) (this.edgeX[edgeIndex] - this.edgeX[neighbor]) << 32) / (this.edgeY[edgeIndex] - this.edgeY[neighbor]) >> 16);
                  edgeX = (int) ((long) slope * (discreteY + 32768 - this.edgeY[neighbor]) >> 16) + this.edgeX[neighbor] + 32768;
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

         // One span per sub-row, only with exactly two active edges in order.
         if (activeCount == 2 && xLeftPrimary < xLeftSecondary) {
            this.addCoverageSpan2(xLeftPrimary, xLeftSecondary);
         }

         xLeftPrimary += dxLeftPrimary;
         xLeftSecondary += dxLeftSecondary;
         // Every fourth sub-row completes a pixel row; discreteY >> 18 is its index.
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
      // Coordinates are 16.16 sub-samples at four per pixel: >> 2 gives the column and the low two
      // bits the offset within it.
      xStart >>= 16;
      int startR = xStart >> 2;
      int startL = xStart - (startR << 2);
      xEnd >>= 16;
      int endR = xEnd >> 2;
      int endL = xEnd - (endR << 2);
      if (startR < 0) {
         startR = 0;
      }

      byte[] fields2 = this.coverage;
      // Same column: only the sub-samples between the ends.
      if (startR == endR) {
         fields2[startR] = (byte)(fields2[startR] + (endL - startL));
      } else {
         fields2[startR] = (byte)(fields2[startR] + (4 - startL));
         fields2[endR] = (byte)(fields2[endR] + endL);
      }

      if (startR < this.cursorBaseX) {
         this.cursorBaseX = startR;
      }

      if (endR > this.cursorBaseY) {
         this.cursorBaseY = endR;
      }

      // startR is now the first inner column and endR - startR the inner count; a span inside one
      // column gives -1, which the default branch handles with no work.
      ++startR;
      // Unrolled: case k adds 4 to k - 1 columns by falling through, and the add after the switch
      // covers the last. Example: inner columns 4..6 give case 3, which adds to 4 and 5, then the
      // final add covers 6. Counts above 20 take the loop in default.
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
		// Shifted by 4 so coverage 0..16 blends in sixteenths; above 15 is full.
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
    * Writes fillColor from x1 to x2 inclusive on row y with no clipping.
    */
   public final void drawHLine(int x1, int x2, int y) {
      int[] dstPixels = this.pixels;
      y *= this.stride;

      for (int i = x1; i <= x2; ++i) {
         dstPixels[i + y] = this.fillColor;
      }

   }

   /**
    * The vertical twin of drawHLine: no clipping, both ends inclusive.
    */
   public final void drawVLine(int x, int y1, int y2) {
      int[] dstPixels = this.pixels;
      int dstWidth = this.stride;
      int end = x + dstWidth * y2;

      for (int i = x + dstWidth * y1; i <= end; i += dstWidth) {
         dstPixels[i] = this.fillColor;
      }

   }

   public final void drawHLineClipped(int x1, int x2, int y) {
      // Rejects lines outside the clip, then clamps only x; y has already been checked.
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

   public final void drawVLineClipped(int x, int y1, int y2) {
      // Rejects lines outside the clip, then clamps only y; x has already been checked.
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
      // The 16.16 scale for fontSize2 pixels over 2048 font units.
      long maxWidth = this.fontSize2 << 16 >> 11;
      long totalWidth = 0L;

      for (int i = 0; i < text.length; ++i) {
         char c = text[i];
         if (c >= 0 && c < 256) {
            totalWidth += (long)advances[charIndex[text[i]] & 255];
         }
      }

      // Sums raw advances, scales once and rounds up: 5000 units at 14 pixels is 5000 * 448 /
      // 65536 = 34.2, returned as 35. Unlike measureText(char[], int, int) it adds no per-glyph
      // pixel.
      totalWidth = totalWidth << 16;
      totalWidth = (maxWidth * totalWidth >> 16) + 65535L >> 16;
      return (int)totalWidth;
   }

   public final void fillGradientV(int color1, int color2, int x, int y, int width, int height) {
      // Skipped when the box lies wholly outside the clip; each pixel is still tested.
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
            // Row i takes i / height of the way from color1, truncated, so the last row stops
            // short of color2; e.g. height 4 and red 0 to 255 gives 0, 63, 127, 191.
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

         for (int i = 0; i < width; ++i) {
            // Column i takes i / width of the way from color1, truncated, the same rule as
            // fillGradientV across.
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
         // steps is twice the longer side, so the far corner gets (height - 1 + width - 1) / steps
         // of the change at most.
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
               // Row share and column share are divided separately and added; e.g. a 10-wide,
               // 4-high box has steps 20, so row 3, column 9 reaches 3/20 + 9/20 = 12/20.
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
      // halfSize is size / 2 rounded up.
      int halfSize = size >> 1;
      if (size % 2 != 0) {
         halfSize += 1;
      }

      // Rows start at x and grow one pixel wider, then shrink; the left side is straight, so the
      // shape is a triangle pointing right. Example size 5: widths 1, 2, 3, 2, 1 on five rows, in
      // textColor.
      int width = 1;

      for (int i = 0; i < halfSize; ++i) {
         int rowY = y + i;
         if (rowY >= clipTop && rowY <= clipBottom) {
            for (int j = 0; j < width; ++j) {
               int colX = x + j;
               if (colX >= clipLeft && colX <= clipRight) {
                  dstPixels[colX + rowY * dstWidth] = this.textColor;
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
                  dstPixels[colX + rowY * dstWidth] = this.textColor;
               }
            }
         }

         --width;
      }

   }

  public final void drawTriangle(int xPosition, int yPosition, int size) {
    int rowOffset = stride;
    int buffer[] = pixels;
    // Same row widths as fillDiamond, but each row runs leftwards from x + half, so the straight
    // side is on the right and the point faces left. Example size 5: half 3, and row 2 covers x +
    // 1 .. x + 3.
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
          if ((x = (xPosition + half) - col) >= clipLeft && x <= clipRight) buffer[x + rowOffset * y] = textColor;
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
          if ((x = (xPosition + half) - col) >= clipLeft && x <= clipRight) buffer[x + rowOffset * y] = textColor;
        }

      }
      rowWidth--;
    }
  }

  public final void fillRect(int xPosition, int yPosition, int width, int height) {
    // Fills with textColor, not fillColor, after clamping to the clip; any exception during the
    // fill is swallowed.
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
    try {
      for (int yi = y1; yi <= y2; yi++)
        if (yi >= clipTop && yi <= clipBottom) {
          int k = xip * yi;
          for (int xi = x1; xi <= x2; xi++)
            if (xi >= clipLeft && xi <= clipRight) buffer[xi + k] = textColor;

        }

    } catch (Exception _ex) {
    }
  }

  public final void drawRect(int x, int y, int width, int height) {
    int buffer[] = pixels;
    // Outline in fillColor with no clipping, so the box must lie inside the buffer; a height of 1
    // writes the same row twice.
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

  public final void drawClippedRect(int x, int y, int width, int height) {
    int x2 = (x + width) - 1,
        y2 = (y + height) - 1;
    // Rejects boxes outside the clip; each side is drawn only if its line lies inside the clip,
    // along the clamped span, so corners are written twice.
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

  public final void drawCircle(int cx, int cy, int radius) {
    int buffer[] = pixels;
    int rowOffset = stride;
    // Draws a check mark in textColor: two diagonal strokes, three pixels tall, meeting at a tip
    // below and right of centre. Example radius 8: quarter 2, tip at (cx + 3, cy + 5), a 3-step
    // stroke up-left to (cx + 1, cy + 3) and a 4-step stroke up-right to (cx + 6, cy + 2).
    int quarter = radius >> 2;
    int tipX = cx + quarter + 1,
        tipY = cy + radius - quarter - 1;
    int shortStroke = quarter + 1,
        longStroke = radius - quarter - 2;
    // three-pixel-thick stroke going up-left from the tip
    for (int step = 0; step < shortStroke; step++) {
      if (tipX - step >= clipLeft && tipX - step <= clipRight && tipY - 1 - step >= clipTop
          && tipY - 1 - step <= clipBottom) buffer[(tipX - step) + rowOffset * (tipY - 1 - step)] = textColor;
      if (tipX - step >= clipLeft && tipX - step <= clipRight && tipY - step >= clipTop && tipY - step <= clipBottom)
        buffer[(tipX - step) + rowOffset * (tipY - step)] = textColor;
      if (tipX - step >= clipLeft && tipX - step <= clipRight && tipY + 1 - step >= clipTop
          && tipY + 1 - step <= clipBottom) buffer[(tipX - step) + rowOffset * (tipY + 1 - step)] = textColor;
    }

    // three-pixel-thick stroke going up-right from the tip
    for (int step = 0; step < longStroke; step++) {
      if (tipX + step >= clipLeft && tipX + step <= clipRight && tipY - 1 - step >= clipTop
          && tipY - 1 - step <= clipBottom) buffer[(tipX + step) + rowOffset * (tipY - 1 - step)] = textColor;
      if (tipX + step >= clipLeft && tipX + step <= clipRight && tipY - step >= clipTop
          && tipY - step <= clipBottom) buffer[(tipX + step) + rowOffset * (tipY - step)] = textColor;
      if (tipX + step >= clipLeft && tipX + step <= clipRight && tipY + 1 - step >= clipTop
          && tipY + 1 - step <= clipBottom) buffer[(tipX + step) + rowOffset * (tipY + 1 - step)] = textColor;
    }

  }

  public final boolean wrapText(char characters[], int maxWidth, int maxLines) {
    // Greedy line breaking into wordBuffer (first index) and yBuffer (last index, inclusive) with
    // the per-glyph widths drawText uses; returns false when maxLines cut the text short.
    int done = 0;
    int lineStart = 0;
    lineCount = 0;
    boolean flag = true;
    while (done == 0) {
      long width = 0L;
      int end;
      // 16.16 fixed-point glyph advance plus one pixel of spacing
      for (end = lineStart; end < characters.length; end++) {
        // On overflow end steps back to the last character that fits.
        if ((width += (long) ((int) ((advances[charIndex[characters[end]] & 0xff] << 16) * fontScaleFixed >> 16 >> 16) + 1)) > maxWidth) {
          end--;
          break;
        }
      }
      int lastFit = end;
      // All remaining characters fit: the last line runs to the end of the array.
      if (end == characters.length) {
        wordBuffer[lineCount] = lineStart;
        yBuffer[lineCount] = lastFit - 1;
        lineCount++;
        done = 1;
      } else {
        // Last allowed line: cut at the last fitting character and report truncation.
        if (lineCount + 1 == maxLines) {
          wordBuffer[lineCount] = lineStart;
          yBuffer[lineCount] = lastFit;
          lineCount++;
          flag = false;
          done = 1;
          continue;
        }
        // Backs up to a space; a space after lineStart ends the line with the space included.
        for (; end >= lineStart && characters[end] != ' '; end--)
          ;
        if (end > lineStart) {
          wordBuffer[lineCount] = lineStart;
          yBuffer[lineCount] = end;
          lineStart = end + 1;
          lineCount++;
          continue;
        }
        // No usable space: break inside the word after the last fitting character.
        wordBuffer[lineCount] = lineStart;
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
          for (; end >= lineStart && characters[end] != ' ' && flags == 1 && characters[end] != '-'; end--)
            ;
        }
        // Any other flags value skips the search, so end stays at the last fitting character and
        // the line breaks inside the word; a hyphen break keeps the hyphen on the line.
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

  public final boolean wrapTextInRange(char characters[], int startIndex, int endIndex,
      int maxWidth, int maxLines, int flags) {
    int flushed = 0;
    int lineStart = startIndex;
    lineCount = 0;
    boolean flag = true;
    // endIndex is inclusive on entry and exclusive from here on; only spaces break lines.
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

  public final void fillRegionWithBlank(int x, int y, int x2, int y2) {
    int rowStride = stride;
    int end = x + rowStride * y2;
    // Copies the backdrop row into each row from y to y2, columns x..x2, with no clipping; the
    // width must not exceed stride.
    int length = x2 - x + 1;
    for (int offset = x + rowStride * y; offset <= end; offset += rowStride)
      System.arraycopy(backdropPixels, 0, pixels, offset, length);

  }

  public final void fillRegionWithRow(int x, int y, int x2, int y2) {
    int end = x + stride * y2;
    // Same as fillRegionWithBlank with the coords colour row.
    int length = x2 - x + 1;
    for (int offset = x + stride * y; offset <= end; offset += stride)
      System.arraycopy(coords, 0, pixels, offset, length);

  }

  public final void fillClippedRegion(int x1, int y1, int x2, int y2) {
    // Clamps to the clip, then copies the coords colour row into each row.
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
   * Corners are inclusive and clamped to the clip; backdropPixels2 must cover the clamped width.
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
      System.arraycopy(backdropPixels2, 0, pixels, i, w);
  }

  public final void setBounds(int left, int top, int right, int bottom) {
    // kept inside the pixel buffer (view and soft-key bar)
    clipLeft = left < 0 ? 0 : left;
    clipTop = top < 0 ? 0 : top;
    clipRight = right >= stride ? stride - 1 : right;
    clipBottom = bottom >= pixels.length / stride ? pixels.length / stride - 1 : bottom;
    // 16.16 copies of the clip; the path rectangle extends one pixel further right and down, e.g.
    // clipBottom 319 gives bottomPadding 320.0.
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
    if (clipRight + 32 < width) clipRight += 32;
    else clipRight = width - 1;
    // The right edge is capped at width - 1 and the bottom at height - 1.
    if (clipBottom + 32 < height) clipBottom += 32;
    else clipBottom = height - 1;
    // Bounds follow the widened clip, and the widened values are saved for restoreClip.
    boundsLeft = clipLeft << 16;
    boundsMinY = clipTop << 16;
    boundsMaxX = clipRight << 16;
    boundsBottom = clipBottom << 16;
    accumY = boundsLeft;
    boundMaxY = boundsMinY;
    accumX = boundsMaxX + 65536;
    bottomPadding = boundsBottom + 65536;
    columnCursor = clipLeft;
    savedTop = clipTop;
    savedRight = clipRight;
    savedBottom = clipBottom;
  }

  public final void restoreClip() {
    // Restores the clip saved by the last expandClip and rebuilds the 16.16 bounds as setBounds
    // does.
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

  private void clearEdges() {
    // Span bounds start inverted, at the right clip column for the minimum and the left one for
    // the maximum, and the first stride contour flags are cleared.
    clipBaseX = boundsMaxX >> 16;
    clipBaseY = boundsLeft >> 16;
    cursorBaseX = clipBaseX;
    cursorBaseY = clipBaseY;
    System.arraycopy(initialFlags, 0, edgeFlags, 0, stride);
  }

  public final void setScale(int scale) {
    // Widths below one pixel are raised to one.
    if (scale < 65536) scale = 65536;
    savedStride = scale;
    // half of the 16.16 fixed-point scale
    extent = (int) (((long) savedStride << 32) / 131072L >> 16);
    // Example: scale 3.0 gives extent 1.5, so the line clip reaches 2.5 pixels beyond each bound.
    clipMinX = boundsLeft - extent - 65536;
    clipMinY = boundsMinY - extent - 65536;
    clipMaxX = boundsMaxX + extent + 65536;
    clipMaxY = boundsBottom + extent + 65536;
  }

  public final void setScaleForLevel(int scale, int lvl) {
    if (scale < 65536) scale = 65536;
    // With scaleX above 1.0 and lvl below 16 the width grows with scaleX: scale 2.0 at scaleX 1.5
    // gives 3.0 and extent 1.5.
    if (scaleX > 65536L && lvl < 16) savedStride = (int) (scale * scaleX >> 16);
    else savedStride = scale;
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
    extent = (int) (((long) savedStride << 32) / 131072L >> 16);
    // adjust takes one pixel off the half-width.
    if (adjust) extent -= 65536;
    clipMinX = boundsLeft - extent - 65536;
    clipMinY = boundsMinY - extent - 65536;
    clipMaxX = boundsMaxX + extent + 65536;
    clipMaxY = boundsBottom + extent + 65536;
  }

  public final void setScaleAndInset(int scale, boolean inset) {
    if (scale < 65536) scale = 65536;
    // Always multiplied by scaleX, also below 1.0; inset takes one pixel off the half-width.
    savedStride = (int) (scale * scaleX >> 16);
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
    extent = (int) (((long) savedStride << 32) / 131072L >> 16);
    clipMinX = boundsLeft - extent - 65536;
    clipMinY = boundsMinY - extent - 65536;
    clipMaxX = boundsMaxX + extent + 65536;
    clipMaxY = boundsBottom + extent + 65536;
  }

  public final void initTimer(int scale) {
    lineGap = 786432;
    // fontSize is lineGap >> 11: 786432 (12.0) gives 384, the 16.16 scale that turns 2048 font
    // units into 12 pixels.
    fontSize = lineGap >> 11;
  }

  public final int decodeAndRefresh(int startIndex, int verticesCount, byte data[],
      int longIndex) {
    // startIndex and verticesCount are passed on as the origin x and y and longIndex as the read
    // position; returns the position after the record.
    int i = decodeOutline(startIndex, verticesCount, data, longIndex);
    // Fewer than three points leave nothing to fill.
    if (pointCount > 2) {
      clipBaseX = boundsMaxX >> 16;
      clipBaseY = boundsLeft >> 16;
      cursorBaseX = clipBaseX;
      cursorBaseY = clipBaseY;
      drawByScanLine();
    }
    return i;
  }

   /**
    * Strokes a polyline record as a thick line in fillColor: each segment is clipped to the
    * widened line rectangle, turned into a band of half-width extent with round caps, clipped to
    * the path rectangle through clipToPoint and filled at the current cellSize. Returns the read
    * position after the record.
    */
   public final int readCurve(int originX, int originY, byte[] data, int pos) {
      // each record is 24 bits: a 2-bit opcode and two signed 11-bit coordinates
      int header = (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
      int rawCtrlX;
      int ctrlX = ((rawCtrlX = header >> 11 & 2047) & 1024) != 0?(-2048 | rawCtrlX) << 16:rawCtrlX << 16;
      int rawCtrlY;
      int ctrlY = ((rawCtrlY = header & 2047) & 1024) != 0?(-2048 | rawCtrlY) << 16:rawCtrlY << 16;
      // + 32768 moves the point to the pixel centre.
      int curX = (int)(this.scaleX * (long)ctrlX >> 16) + originX + 32768;
      int curY = (int)(this.scaleY * (long)ctrlY >> 16) + originY + 32768;
      boolean done = false;
      boolean moveFlag = false;

      while(!done) {
         // Each segment starts a fresh polygon: flags cleared, no points, first point a contour
         // start, duplicate check reset.
         System.arraycopy(this.initialFlags, 0, this.edgeFlags, 0, this.stride);
         this.pointCount = 0;
         this.edgeFlags[0] = 1;
         this.lastPointX = Integer.MAX_VALUE;
         this.curDistance = 0;
         int startX = curX;
         int startY = curY;
         int nextWord;
         int op = (nextWord = (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255) >> 22;
         int rawX;
         int dx = ((rawX = nextWord >> 11 & 2047) & 1024) != 0?(-2048 | rawX) << 16:rawX << 16;
         int rawY;
         int dy = ((rawY = nextWord & 2047) & 1024) != 0?(-2048 | rawY) << 16:rawY << 16;
         // Opcode 0: line to the point.
         if(op == 0) {
            curX = (int)(this.scaleX * (long)dx >> 16) + originX + 32768;
            curY = (int)(this.scaleY * (long)dy >> 16) + originY + 32768;
            int nextOp;
            // Reads the next record's opcode from the top two bits of its first byte; when a move
            // follows, this is the last segment of its run and gets caps at both ends.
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

         // Segments wholly outside the widened rectangle draw nothing.
         if(this.clipLine(startX, startY, curX, curY)) {
            boolean flip = false;
            // Orders the ends left to right; flip remembers that the original start is now the
            // end.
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
            // Vertical: the band corners sit extent to either side, ordered from the upper end.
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
               // slope is dy / dx in 16.16; up to 127 (8323072 is 127 << 16) the reciprocal of
               // GeoUtil.sqrt(1 + slope²) is used, past that GeoUtil.sqrtFine of the sum shifted
               // right 8, with the root shifted left 8. 281474976710656 is 1 << 48, so the
               // quotient >> 16 is a 16.16 reciprocal.
               if((slope = ((long)segDy << 32) / (long)segDx >> 16) <= 8323072L && slope >= -8323072L) {
                  invLength = 281474976710656L / GeoUtil.sqrt((slope * slope >> 16) + 65536L) >> 16;
               } else {
                  invLength = 281474976710656L / (GeoUtil.sqrtFine((slope * slope >> 16) + 65536L >> 8) << 8) >> 16;
               }

               // offsetY is extent times that reciprocal and offsetX is slope times offsetY, so
               // (offsetX, -offsetY) is a perpendicular of length extent and ptx1, ptx3 lie on the
               // opposite side from ptx2, ptx4.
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
            // Not the last of its run: one cap only, at the segment's start as read, around ptx2
            // to ptx1 when not flipped and around ptx4 to ptx3 when flipped.
            if(!moveFlag) {
               if(!flip) {
                  // The first corner is stored only if it lies inside the path rectangle; its
                  // outcode seeds the clip chain.
                  if((outcode = this.computeOutcode(ptx2, pty2)) == 0) {
                     this.addPoint(ptx2, pty2);
                  }

                  // Each clipToPoint call takes the previous point's outcode and returns the new
                  // one, so the order of these calls is the polygon's order.
                  state = this.subdividePathPos(ptx2, pty2, ptx1, pty1, (long)this.extent, outcode);
                  state = this.clipToPoint(ptx1, pty1, ptx3, pty3, state);
                  state = this.clipToPoint(ptx3, pty3, ptx4, pty4, state);
                  this.clipToPoint(ptx4, pty4, ptx2, pty2, state);
               } else {
                  if((outcode = this.computeOutcode(ptx1, pty1)) == 0) {
                     this.addPoint(ptx1, pty1);
                  }

                  state = this.clipToPoint(ptx1, pty1, ptx2, pty2, outcode);
                  state = this.clipToPoint(ptx2, pty2, ptx4, pty4, state);
                  state = this.subdividePathNeg(ptx4, pty4, ptx3, pty3, (long)this.extent, state);
                  this.clipToPoint(ptx3, pty3, ptx1, pty1, state);
               }
            } else {
               // Last segment of a run: caps at both ends.
               if((outcode = this.computeOutcode(ptx2, pty2)) == 0) {
                  this.addPoint(ptx2, pty2);
               }

               state = this.subdividePathPos(ptx2, pty2, ptx1, pty1, (long)this.extent, outcode);
               state = this.clipToPoint(ptx1, pty1, ptx3, pty3, state);
               state = this.subdividePathPosAlt(ptx3, pty3, ptx4, pty4, (long)this.extent, state);
               this.clipToPoint(ptx4, pty4, ptx2, pty2, state);
            }

            // clipBaseX and clipBaseY take the path rectangle's right and left columns before
            // filling.
            if(this.pointCount > 2) {
               this.clipBaseX = this.accumX >> 16;
               this.clipBaseY = this.accumY >> 16;
               this.cursorBaseX = this.clipBaseX;
               this.cursorBaseY = this.clipBaseY;
               // scanConvert and rasterizeFineScanlines each assume a fixed grid, so each runs
               // only for its own cellSize; any other size takes rasterizeScanlines.
               if(this.cellSize == 4) {
                  this.scanConvert();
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
    * Fills one thick segment from (x0, y0) to (x1, y1), in 16.16, with round caps at both ends, in
    * fillColor through rasterizeScanlines.
    */
   public final void drawLine(long x0, long y0, long x1, long y1) {
      System.arraycopy(this.initialFlags, 0, this.edgeFlags, 0, this.stride);
      this.pointCount = 0;
      this.edgeFlags[0] = 1;
      this.lastPointX = Integer.MAX_VALUE;
      this.curDistance = 0;
      // Orders the ends left to right.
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
         // Steep rising slopes (above 1.0) work from the inverse slope, keeping the products in
         // range; shallow slopes use the slope; steep falling slopes use the inverse slope and
         // start the corners from the right end.
         if((slope = (dy << 32) / dx >> 16) > 65536L) {
            long invSlope;
            long invLength;
            if((invSlope = (dx << 32) / dy >> 16) <= 8323072L && invSlope >= -8323072L) {
               invLength = 281474976710656L / GeoUtil.sqrt((invSlope * invSlope >> 16) + 65536L) >> 16;
            } else {
               invLength = 281474976710656L / (GeoUtil.sqrtFine((invSlope * invSlope >> 16) + 65536L >> 8) << 8) >> 16;
            }

            // Here offsetX is extent over sqrt(1 + invSlope²) and offsetY is invSlope times it.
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
      // Corner order ptx2, ptx1, ptx3, ptx4 with a cap on each short side, as readCurve builds the
      // last segment of a run.
      if((outcode = this.computeOutcode((int)ptx2, (int)pty2)) == 0) {
         this.addPoint((int)ptx2, (int)pty2);
      }

      outcode = this.subdividePathPos((int)ptx2, (int)pty2, (int)ptx1, (int)pty1, (long)this.extent, outcode);
      outcode = this.clipToPoint((int)ptx1, (int)pty1, (int)ptx3, (int)pty3, outcode);
      outcode = this.subdividePathPosAlt((int)ptx3, (int)pty3, (int)ptx4, (int)pty4, (long)this.extent, outcode);
      this.clipToPoint((int)ptx4, (int)pty4, (int)ptx2, (int)pty2, outcode);
      if(this.pointCount > 2) {
         this.clipBaseX = this.accumX >> 16;
         this.clipBaseY = this.accumY >> 16;
         this.cursorBaseX = this.clipBaseX;
         this.cursorBaseY = this.clipBaseY;
         this.rasterizeScanlines();
      }

   }

   /**
    * Draws a polyline record as a thin anti-aliased line in fillColor by stamping 3x3 pixel blocks
    * every three pixels along each segment; returns the position after the record.
    */
   public final int readEdges(int originX, int originY, byte[] data, int pos) {
      int header = (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
      int rawCtrlX;
      int ctrlX = ((rawCtrlX = header >> 11 & 2047) & 1024) != 0?(-2048 | rawCtrlX) << 16:rawCtrlX << 16;
      int rawCtrlY;
      int ctrlY = ((rawCtrlY = header & 2047) & 1024) != 0?(-2048 | rawCtrlY) << 16:rawCtrlY << 16;
      int curX = (int)(this.scaleX * (long)ctrlX >> 16) + originX;
      int curY = (int)(this.scaleY * (long)ctrlY >> 16) + originY;
      boolean done = false;
      int firstLine = 0;
      // Segments are tested against the bounds widened by two pixels (131072).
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
         // Opcode 0 lines to the point, 1 moves and restarts the run, 2 lines to the last point.
         if(op == 0) {
            curX = (int)(this.scaleX * (long)dx >> 16) + originX;
            curY = (int)(this.scaleY * (long)dy >> 16) + originY;
         } else if(op == 1) {
            startX = (int)(this.scaleX * (long)dx >> 16) + originX;
            startY = (int)(this.scaleY * (long)dy >> 16) + originY;
            curX = startX;
            curY = startY;
            firstLine = 0;
         } else if(op == 2) {
            curX = (int)(this.scaleX * (long)dx >> 16) + originX;
            curY = (int)(this.scaleY * (long)dy >> 16) + originY;
            done = true;
         }

         // Cohen-Sutherland outcodes: 4 left, 1 right, 8 above, 2 below; a segment is skipped only
         // when both ends share an outside side.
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

         if((startCode & endCode) == 0) {
            this.segStartX = startX;
            this.segStartY = startY;
            this.segEndX = curX;
            this.segEndY = curY;
            // deltas are quartered so their squares stay in range
            long quarterDx = (long)this.segEndX - (long)this.segStartX >> 2;
            long quarterDy = (long)this.segEndY - (long)this.segStartY >> 2;
            long length;
            if((length = GeoUtil.sqrt((quarterDx * quarterDx >> 16) + (quarterDy * quarterDy >> 16)) << 2) > 0L) {
               long fullDx = quarterDx << 2;
               long fullDy = quarterDy << 2;
               // walk the segment three pixels at a time, blending a 3x3 block at each stop
               long stepX = ((fullDx << 32) / length >> 16) * 196608L >> 16;
               long stepY = ((fullDy << 32) / length >> 16) * 196608L >> 16;
               long px = (long)this.segStartX;
               long py = (long)this.segStartY;
               // Number of three-pixel steps; stops run 0..steps inclusive. Example: length 10
               // pixels gives 3 steps and stops at 0, 3, 6 and 9.
               long steps = (length << 32) / 196608L >> 16 >> 16;
               int step = 0;
               // After the first drawn segment of a run, the start point is the previous segment's
               // end, so its stop is stamped at half strength.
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
                     // Nine pixels around the stop, each weighted by its distance from it.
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

               // Marks that the next segment's first stop meets this one's last.
               firstLine = 1;
            }
         }
      }

      return pos;
   }

   private void plotPixel(long px, long py, int ox, int oy) {
      // Offset from the stop to the pixel at ox, oy: the offset point rounded to whole pixels,
      // minus the stop.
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
         // Level 31 at distance 0 and 16 fewer per pixel of distance: 0.5 pixels gives level 23
         // and alpha 219; at about 1.94 pixels it reaches 0 and nothing is drawn.
         if((level = 31 - (distance << 4 >> 16)) <= 0) {
            return;
         }

         int alpha;
         if(level > 32) {
            alpha = 256;
         } else {
            alpha = this.alphaRamp[level];
         }

         // 256-step blend toward fillColor.
         int inverse = 256 - alpha;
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

   private void addPoint(int x, int y) {
      // Equal consecutive points are stored once; the comparison uses coordinates before the
      // shift.
      if(x != this.lastPointX || y != this.curDistance) {
         this.lastPointX = x;
         this.curDistance = y;
         // Shifted into the sub-sample grid of the current cellSize, e.g. by 2 at cellSize 4.
         y <<= this.shiftBits;
         this.edgeX[this.pointCount] = x << this.shiftBits;
         this.edgeY[this.pointCount] = y;

         // keep sortedIndex ordered by ascending y
         int slot;
         // Insertion after equal y keeps sortedIndex ordered and stable.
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

   private void removeLastPoint() {
      // Drops the last point and rebuilds sortedIndex from scratch by insertion over the remaining
      // points.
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

   private boolean isInsidePolygon(int x, int y) {
      // Even-odd crossing test over all pointCount points as one ring, wrapping from the last to
      // the first, whatever edgeFlags say.
      boolean inside = false;
      int prev = this.pointCount - 1;
      int current = 0;
      boolean prevAbove = this.edgeY[prev] >= y;

      for(int remaining = this.pointCount; remaining > 0; --remaining) {
         boolean above = this.edgeY[current] >= y;
         // When the edge crosses the horizontal line through y, the 16.16 cross-product comparison
         // equals above exactly when the crossing lies right of x, and each such crossing toggles
         // inside.
         if(prevAbove != above && ((long)(this.edgeY[current] - y) * (long)(this.edgeX[prev] - this.edgeX[current]) >> 16 >= (long)(this.edgeX[current] - x) * (long)(this.edgeY[prev] - this.edgeY[current]) >> 16) == above) {
            inside = !inside;
         }

         prevAbove = above;
         prev = current;
         ++current;
      }

      return inside;
   }

// Software renderer that draws into an RGB int pixel buffer and works with 16.16 fixed-point
// coordinates.
    /// Clips a path decoded from packed point data against the bounds into the edge buffers
    /// and tests whether the given point lies inside the resulting polygon.
    public final int renderCompressedPath(int mode, int cursorY, byte[] data, int dataOffset,
                                          int hitX, int hitY, int[] hitResult) {
        // mode is the origin x and cursorY the origin y; both are reused below as the segment
        // start, so the origin y is kept in originY.
        int xShift = mode;
        int originY = cursorY;

        // Read the initial starting coordinate pair.
        int word = (data[dataOffset++] & 0xFF) << 16
                      | (data[dataOffset++] & 0xFF) << 8
                      | (data[dataOffset++] & 0xFF);
        int rawX = word >> 11 & 0x7FF;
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
        // Clears contour flags; point 0 starts the first contour.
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
            // The first pass reads nothing: its segment runs from the start point to itself, which
            // stores the start point when it lies inside the rectangle.
            if (firstSegment) {
                firstSegment = false;
            } else {
                word = (data[dataOffset++] & 0xFF) << 16
                          | (data[dataOffset++] & 0xFF) << 8
                          | (data[dataOffset++] & 0xFF);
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
                    xShift = targetX;
                    cursorY = targetY;

                } else if (pointType == 2) {
                    if (segmentStartIndex == pointCount - 1) {
                        // Only one point in the current segment — undo the last vertex.
                        pointCount--;
                        edgeFlags[pointCount] = 0;
                        int removeIdx = 0;
                        int maxIdx = pointCount;
                        int i = 0;
                        // Finds the dropped index in sortedIndex and closes the gap; no final
                        // point is stored.
                        while (i <= pointCount) {
                            if (sortedIndex[i] == maxIdx) {
                                removeIdx = i;
                                break;
                            }
                            i++;
                        }
                        System.arraycopy(sortedIndex, removeIdx + 1, sortedIndex, removeIdx, pointCount - removeIdx);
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
                tAxisX = (int)(((long)(lowX - xShift) << 32) / deltaX >> 16);
            } else {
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
            if (tAxisX < tAxisY) {
                tEnterMin = tAxisX;
                tExitMax = tAxisY;
            } else {
                tEnterMin = tAxisY;
                tExitMax = tAxisX;
            }

            if (65536 >= tEnterMin) {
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

                    if (tExitMax > 0 || tExitLast > 0) {
                        if (tExitMax <= tExitLast) {
                            if (tExitMax > 0) {
                                int t0Idx;
                                if (tAxisX > tAxisY) {
                                    t0Idx = pointCount;
                                    edgeX[t0Idx] = lowX;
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
                                int idx2 = pointCount;
                                edgeX[idx2] = targetX;
                                edgeY[idx2] = targetY;
                                pointCount++;
                            }
                        } else {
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
        if (pointCount > 2 && hitResult[0] == 0) {
            hitResult[0] = isInsidePolygon(hitX, hitY) ? 1 : 0;
        }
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
                long line = ((long) dy << 32) / dx >> 16;
                long perp;
                if (line <= 8323072L && line >= -8323072L) {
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
        rawX = rawX + 32768 >> 16 << 16;
        rawY = rawY + 32768 >> 16 << 16;

        dataOffset += 1;  // skip the record's fourth byte

        int boundsW;
        int boundsH;

        if (hitRadiusPacked > 15) {
            boundsW = 786432;
            boundsH = 786432;
        } else {
            boundsW = 1048576;
            boundsH = 1048576;
        }

        if (hitX >= rawX - boundsW && hitX <= rawX + boundsW
            && hitY >= rawY - boundsH && hitY <= rawY + boundsH) {
            hitResult[0] = 1;
        }

        return dataOffset;
    }

    /// Draws a single bordered digit-badge at position (bx, by); 10 shows "*" and 11 shows "#".
    public final void drawLabel(int bx, int by, int digit) {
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
        int totalW = (boxW - textW >> 1) + textW + (boxW - textW >> 1);
        int startX = boxW - textW >> 1;

        // Solid black border fill.
        fillColor = 0;
        drawClippedRect(bx, by, totalW, boxH);

        // Gray gradient that darkens downwards and to the right.
        int fillX = bx + 1;
        int fillY = by + 1;
        int fillW = totalW - 2;
        int fillH = boxH - 2;
        for (int row = 0; row < fillH; row++) {
            int rGray = 255 + row * -255 / 64;
            int gGray = 255 + row * -255 / 64;
            int bGray = 255 + row * -255 / 64;
            for (int col = 0; col < fillW; col++) {
                int rPixel = rGray + col * -255 / 64;
                int gPixel = gGray + col * -255 / 64;
                int bPixel = bGray + col * -255 / 64;
                if (fillX + col >= clipLeft && fillX + col <= clipRight) {
                    if (fillY + row >= clipTop && fillY + row <= clipBottom) {
                        pixels[fillX + col + stride * (fillY + row)]
                            = (rPixel << 16) + (gPixel << 8) + bPixel;
                    }
                }
            }
        }

        // Draw the label text centred inside the badge.
        textColor = 0;
        drawText(label, bx + startX, fillY + 2 + alphaLimit);
    }

    /// Dims the region from (x0,y0) to (x1,y1) by multiplying every pixel’s channels by 76/256.
    public final void dimRegion(int x0, int y0, int x1, int y1) {
        for (int row = y0; row <= y1; row++) {
            for (int col = x0; col <= x1; col++) {
                int idx = col + stride * row;

                // Multiply each 8-bit channel of the 24-bit RGB int by 76/256.
                int rChannel = ((pixels[idx] & 0xFF0000) >> 8) * 76 & 0xFF0000;
                int gChannel = (pixels[idx] >> 8 & 0xFF) * 76 & 0xFF00;
                int bChannel = (pixels[idx] & 0xFF) * 76 >> 8;

                pixels[idx] = rChannel | gChannel | bChannel;
            }
        }
    }

    /// Approximates a curve from start to end by recursive midpoint displacement: the midpoint
    /// is pushed sideways by controlX (to the “negative” side), which shrinks to a quarter per
    /// level until it is at most half a unit and the segment is passed to clipToPoint.
    private int subdividePathNeg(int startX, int startY, int endX, int endY,
                                 long controlX, int state) {
        if ((controlX < 0L ? -controlX : controlX) <= 32768L) {
            int result = clipToPoint(startX, startY, endX, endY, state);
            return result;
        }

        long dx = endX - startX;
        long dy = endY - startY;
        long midX = (long) startX + (dx >> 1);
        long midY = (long) startY + (dy >> 1);
        long halfCtrl = controlX >> 2;

        // Segment length by eight Newton steps on sqrt(dx^2+dy^2).
        long dist2 = (dx * dx >> 16) + (dy * dy >> 16);
        long sqrtApprox = (dist2 + 65536L) >> 1;
        for (int i = 0; i < 8; i++) {
            sqrtApprox = (sqrtApprox + ((dist2 << 32) / sqrtApprox >> 16)) >> 1;
        }

        // Scale the direction vector to the displacement length.
        if (sqrtApprox != 0L) {
            long offsetLen = (controlX << 32) / sqrtApprox >> 16;
            dx = offsetLen * dx >> 16;
            dy = offsetLen * dy >> 16;
        }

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
            int result = clipToPoint(startX, startY, endX, endY, state);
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

        int inner = subdividePathPos(startX, startY, perpX, perpY, halfCtrl, state);
        return subdividePathPos(perpX, perpY, endX, endY, halfCtrl, inner);
    }

    /// Same subdivision as subdividePathPos, recursing into itself.
    private int subdividePathPosAlt(int startX, int startY, int endX, int endY,
                                    long controlX, int state) {
        if ((controlX < 0L ? -controlX : controlX) <= 32768L) {
            int result = clipToPoint(startX, startY, endX, endY, state);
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

// Routines that decode packed outline coordinates and clip points and line segments against a
// rectangle. addPoint(int, int), removeLastPoint() and applyBlur(int, int, int) are declared in
// the other parts of this class.
    private int decodeOutline(int originX, int originY, byte[] data, int cursor) {
        int header = (data[cursor++] & 0xFF) << 16 | (data[cursor++] & 0xFF) << 8 | (data[cursor++] & 0xFF);
        int opcode = 0;
        int deltaX;
        int signedX;
        signedX = deltaX = (header >> 11) & 0x7FF;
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
        int pointX = originX + (int)(scaleX * signedX >> 16);
        int pointY = originY + (int)(scaleY * signedY >> 16);

        System.arraycopy(initialFlags, 0, edgeFlags, 0, stride);

        boolean running = true;
        pointCount = 0;
        edgeFlags[0] = 1;
        lastPointX = 0x7FFFFFFF;
        int closeIndex = 0;
        int curX = pointX;
        int curY = pointY;

        int curCode = computeOutcode(curX, curY);
        if (curCode == 0) {
            addPoint(curX, curY);
        }

        int contourCount = 0;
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

                while ((prevMask | codeMask) != 0) {
                    if ((prevMask & codeMask) != 0) {
                        clipResult = 0;
                        break;
                    }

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

            if (clipResult == 0) {
                if ((code & 0x100) != 0) {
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
        return cursor;
    }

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
        int z = (data[cursor++] & 0xFF) << 16;
        z += 16384;
        applyBlur(dx + originX, dy + originY, z);
        return cursor;
    }

    public final void applyBlur(int cx, int cy, int radius) {
        if (cx - radius <= boundsMaxX && cx + radius >= boundsLeft) {
            if (cy - radius <= boundsBottom && cy + radius >= boundsMinY) {
                cursor = 0;
                System.arraycopy(indexBuffer, 0, edgeDistances, 0, indexBuffer.length);
                System.arraycopy(initialFlags, 0, coverage, 0, initialFlags.length);
                cursorBaseX = clipBaseX;
                cursorBaseY = clipBaseY;
                int scaledRadius = radius << 2;
                int scaledX = cx << 2;
                int scaledY = cy << 2;
                int spanX = scaledRadius;
                int spanY = 0;
                int error = 81920 - scaledRadius;

                // first pass over the circle outline, one span per step
                while (spanX > spanY - 262144) {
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

                cursor = 0;
                System.arraycopy(indexBuffer, 0, edgeDistances, 0, indexBuffer.length);
                System.arraycopy(initialFlags, 0, coverage, 0, initialFlags.length);
                cursorBaseX = clipBaseX;
                cursorBaseY = clipBaseY;
                int spanX2 = scaledRadius;
                int spanY2 = 0;
                int error2 = 81920 - scaledRadius;

                // second pass with the span axes swapped
                while (spanX2 >= spanY2) {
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

    /**
     * Fills the disc inscribed in the box x, y, w by h (pixels) through applyBlur; w is taken
     * as the diameter. applyBlur's disc sits about one pixel right of and below its centre, so
     * the centre passed is one pixel up and left of the box centre.
     */
    public final void fillOval(int x, int y, int w, int h) {
        applyBlur((x << 16) + (w << 15) - 65536, (y << 16) + (h << 15) - 65536, w << 15);
    }

    // Adds the span's sub-pixel coverage to the coverage row; every fourth call blends it into the target rows.
    private void accumulateSpan(int cx, int cy, int halfW, int offset) {
        int left = cx + 131072 - halfW + 262144;
        int right = cx + 131072 + halfW;
        int rowIdx = cy + 131072 >> 18;
        int prevRow;
        if (offset < 262144) {
            prevRow = Integer.MIN_VALUE;
        } else {
            prevRow = rowIdx - (offset >> 18);
        }

        int nextRow = rowIdx + (offset >> 18);
        if (left < boundsLeft << 2) {
            left = boundsLeft << 2;
        }

        if (right > boundsMaxX + 65536 << 2) {
            right = boundsMaxX + 65536 << 2;
        }

        int rightEnd = right;
        int leftStart = left;
        if (leftStart < rightEnd) {
            int rowA = leftStart >> 18;
            int subLeft = leftStart >> 16;
            int fracLeft = subLeft - (subLeft >> 2 << 2);
            int rowB = rightEnd >> 18;
            int subRight = rightEnd >> 16;
            int fracRight = subRight - (subRight >> 2 << 2);
            if (rowA == rowB) {
                this.coverage[rowA] += fracRight - fracLeft;
            } else {
                this.coverage[rowA] += 4 - fracLeft;
                this.coverage[rowB] += fracRight;
            }

            if (rowA < this.cursorBaseX) {
                this.cursorBaseX = rowA;
            }

            if (rowB > this.cursorBaseY) {
                this.cursorBaseY = rowB;
            }

            ++rowA;
            --rowB;
            if (rowA <= rowB) {
                int k;
                if (this.cursor <= 0) {
                    switch (this.coverage[rowA]) {
                        case 0:
                            System.arraycopy(this.coverageLevel4, rowA, this.coverage, rowA, rowB - rowA + 1);
                            break;
                        case 4:
                            System.arraycopy(this.coverageLevel8, rowA, this.coverage, rowA, rowB - rowA + 1);
                            break;
                        case 8:
                            System.arraycopy(this.coverageLevel12, rowA, this.coverage, rowA, rowB - rowA + 1);
                            break;
                        case 12:
                            System.arraycopy(this.coverageLevel16, rowA, this.coverage, rowA, rowB - rowA + 1);
                    }

                    this.edgeDistances[0] = rowA;
                    this.edgeDistances[1] = rowB;
                } else if (rowB - rowA > 3) {
                    if (rowA > this.edgeDistances[0]) {
                        this.edgeDistances[0] = rowA;
                    }

                    if (rowB < this.edgeDistances[1]) {
                        this.edgeDistances[1] = rowB;
                    }

                    if (this.edgeDistances[1] - this.edgeDistances[0] > 2) {
                        for (k = rowA; k <= this.edgeDistances[0]; ++k) {
                            this.coverage[k] += 4;
                        }

                        switch (this.coverage[this.edgeDistances[0] + 1]) {
                            case 0:
                                System.arraycopy(
                                        this.coverageLevel4,
                                        this.edgeDistances[0] + 1,
                                        this.coverage,
                                        this.edgeDistances[0] + 1,
                                        1 + this.edgeDistances[1] - 1 - (this.edgeDistances[0] + 1)
                                );
                                break;
                            case 4:
                                System.arraycopy(
                                        this.coverageLevel8,
                                        this.edgeDistances[0] + 1,
                                        this.coverage,
                                        this.edgeDistances[0] + 1,
                                        1 + this.edgeDistances[1] - 1 - (this.edgeDistances[0] + 1)
                                );
                                break;
                            case 8:
                                System.arraycopy(
                                        this.coverageLevel12,
                                        this.edgeDistances[0] + 1,
                                        this.coverage,
                                        this.edgeDistances[0] + 1,
                                        1 + this.edgeDistances[1] - 1 - (this.edgeDistances[0] + 1)
                                );
                                break;
                            case 12:
                                System.arraycopy(
                                        this.coverageLevel16,
                                        this.edgeDistances[0] + 1,
                                        this.coverage,
                                        this.edgeDistances[0] + 1,
                                        1 + this.edgeDistances[1] - 1 - (this.edgeDistances[0] + 1)
                                );
                        }

                        for (k = this.edgeDistances[1]; k <= rowB; ++k) {
                            this.coverage[k] += 4;
                        }
                    } else {
                        for (k = rowA; k <= rowB; ++k) {
                            this.coverage[k] += 4;
                        }
                    }
                } else {
                    for (k = rowA; k <= rowB; ++k) {
                        this.coverage[k] += 4;
                    }

                    if (rowA > this.edgeDistances[0]) {
                        this.edgeDistances[0] = rowA;
                    }

                    if (rowB < this.edgeDistances[1]) {
                        this.edgeDistances[1] = rowB;
                    }
                }
            }
        }

        if (this.cursor == 3) {
            if (nextRow >= clipTop && nextRow <= clipBottom) {
                this.blendRow2(nextRow);
            }

            if (prevRow >= clipTop && prevRow <= clipBottom) {
                this.blendRow2(prevRow);
            }

            this.cursor = 0;
            System.arraycopy(this.indexBuffer, 0, this.edgeDistances, 0, this.indexBuffer.length);
            System.arraycopy(this.initialFlags, 0, this.coverage, 0, this.initialFlags.length);
            this.cursorBaseX = clipBaseX;
            this.cursorBaseY = clipBaseY;
        } else {
            ++this.cursor;
        }
    }

    // Blends the color into one pixel row, weighted by the accumulated coverage (0..16).
    private void blendRow2(int row) {
        int rowStride = this.stride;
        int[] dst = this.pixels;
        if (cursorBaseY > clipRight) {
            cursorBaseY = clipRight;
        }

        int offset = row * rowStride;
        int end = cursorBaseY + offset;
        int rr = (textColor & 0xff0000) >> 4;
        int gg = (textColor & 0xff00) >> 4;
        int bb = textColor & 0xff;
        int src = cursorBaseX;
        int dstIdx = cursorBaseX + offset;

        while (dstIdx <= end) {
            byte cov = coverage[src];
            int inv = 16 - cov;
            dst[dstIdx] = rr * cov + ((dst[dstIdx] & 0xff0000) >> 4) * inv & 0xff0000
                    | gg * cov + ((dst[dstIdx] & 0xff00) >> 4) * inv & 0xff00
                    | (bb * cov >> 4) + ((dst[dstIdx] & 0xff) * inv >> 4);
            ++dstIdx;
            ++src;
        }
    }

    /**
     * Redirects drawing into lineBuffer as a 32x32 target, saving the current pixels, width and
     * stride in edgeRecords, outlineWidth and outlineHeight. Bounds are in 16.16: 2097152 is 32.0
     * and 2162688 is 33.0. Calling this again before popState overwrites the saved target.
     */
    public final void pushState() {
        edgeRecords = pixels;
        outlineWidth = width;
        outlineHeight = stride;
        pixels = lineBuffer;
        width = 32;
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
     * Restores only the target array, width and stride; the clip and bounds keep the 32x32 values
     * set by pushState.
     */
    public final void popState() {
        pixels = edgeRecords;
        width = outlineWidth;
        stride = outlineHeight;
    }

    public final void drawTile(int x, int y, int minX, int minY, int maxX, int maxY) {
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
            System.arraycopy(lineBuffer, 737, pixels, offset + 1, 22);
            return;
        } else {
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
