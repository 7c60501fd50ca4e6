package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * Software glyph rasteriser and text renderer.
 *
 * Loads outline font data, rasterises every glyph into an anti-aliased
 * coverage atlas and blends text from that atlas into pixel buffers.
 */
public final class Graphics2
{
    private GameScreen pen;

    /** Current draw buffer, taken from the canvas. */
    public int[] pixels;

    private int[] backdropPixels;
    private int[] coords;
    private int[] backdropPixels2;
    public int[] scanlineBuffer;
    private int[] workBuffer;
    private int workValue;
    private int workCount;

    /** Row stride of {@link #pixels}. */
    public int stride;
    public int height;
    private int clipOffset;

    /** Inclusive clip bounds used by the text drawing methods. */
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;

    public int regionLeft;
    public int regionTop;
    public int regionRight;
    public int regionBottom;
    private int spanStart;
    private int spanEnd;
    private int spanRow;
    private int spanCount;
    private int edgeCount;
    private int edgeIndex;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    private int lastX;
    private int lastY;
    private int scaledLeft;
    private int scaledRight;
    /**
     * 65536 is 1.0 in 16.16 fixed point.
     */
    public long scaleX = 65536L;
    public long scaleY = 65536L;
    private int fontHeight;

    /** Font scale in 16.16 fixed point. */
    private long fontScaleFixed;

    /** Maps a character code to its glyph index. */
    private static byte[] glyphIndexByChar;
    private static short[] glyphAdvance;
    private static short[][] glyphPointsX;
    private static short[][] glyphPointsY;

    /** Outline point kinds: 1 starts a contour, 2 is a line point, 3 begins a curve. */
    private static byte[][] glyphPointTypes;

    private int baselineOffset;
    public int alphaLimit;
    public int spacing;
    public int lineSpacing;
    public long textScaleFixed;

    /** Coverage atlas of all glyphs, {@link #atlasWidth} by {@link #atlasHeight}, values 0..64. */
    private byte[] glyphAtlas;
    private int atlasWidth;
    private int atlasHeight;

    /** Column of each glyph inside the atlas. */
    private static short[] glyphAtlasX;
    private long atlasCursor;

    /** Outline point indices, kept sorted by Y. */
    private int[] sortedIndex;
    private int[] edgeX;
    private int[] edgeY;
    private byte[] edgeFlags;
    private int flushCounter;

    /**
     * These defaults describe an 8x grid; reloadFromSurface switches to 4 before building the
     * atlas.
     */
    private int scaleFactor = 8;
    private int scaleShift = 3;
    private int fixedShift = 16 + scaleShift;
    private int scaleFixed = scaleFactor << 16;
    private int scaleArea = scaleFactor * scaleFactor;
    private int coverageShift = 6;
    private int clipBaseX;
    private int clipBaseY;
    private int cursorBaseX = clipBaseX;
    private int cursorBaseY = clipBaseY;
    private Point[] activeEdges;
    private Point[] edgePool;
    private int poolIndex;
    private int[] activeCoverageCount;
    private int[] indexBuffer;
    private int curActivePos;
    private byte[] coverage;
    private byte[] initialFlags;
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
    public int fillColor;
    private int lastPointX;
    private int curDistance;

    /** Colour used when drawing text. */
    public int textColor;
    public int fontSize2;
    public int[] coverageStrings;
    public int[] colCenters2;
    public int textCursor;

    /** Secondary pixel buffers with their own strides. */
    public int[] offscreenPixels;
    public int offscreenStride;
    public int[] offscreenPixels2;
    public int offscreenStride2;
    private int cursorX;
    private int cursorY;
    private final int[] matrixOffsets = {0, -3, -6, 1, 3, 0, 1, 0, 6, 1, 0, 0, 1, 0, 0, 0};
    private final int[] matrixIndices = {-1, -1, -1, 3, -1, -1, 2, -1, -1, 1, -1, -1, 0, -1, -1, -1};
    private int rowStart;
    private int rowEnd;
    private int colStart;
    private int colEnd;
    /**
     * This table has 33 entries rising from 0 to 256, and entries i and 32 - i always sum to 256.
     */
    private final int[] smoothTable = {0, 1, 2, 3, 6, 10, 15, 21, 29, 37, 47, 59, 71, 84, 98, 113, 128, 143, 158, 172, 185, 197,
            209, 219, 227, 235, 241, 246, 250, 253, 254, 255, 256};
    private char[] glyphChars;

    public Graphics2(GameScreen canvas)
    {
        this.pen = canvas;
    }

    /**
     * Bind to the canvas's current draw buffer, allocate all work buffers,
     * load the font on first use and build the glyph atlas.
     */
    public final void reloadFromSurface()
    {
        pixels = pen.getPixelBuffer();
        stride = pen.getBufferWidth();
        height = pen.getViewWidth();
        clipOffset = pen.getViewHeight();

        if (activeEdges == null) {
            // The slot pools are created once and survive later reloads; each slot holds a
            // reference back to this renderer.
            activeEdges = new Point[40];
            for (int i = 0; i < 40; i++) {
                activeEdges[i] = new Point(this);
            }
            edgePool = new Point[200];
            for (int i = 0; i < 200; i++) {
                edgePool[i] = new Point(this);
            }
        }
        if (this.edgeX == null) {
            // These arrays are reused for every glyph, so one glyph's stored points must fit in
            // 1000 entries.
            this.sortedIndex = new int[1000];
            this.edgeX = new int[1000];
            this.edgeY = new int[1000];
            this.edgeFlags = new byte[1000];
        }

        // Dropping the old array before allocating lets it be collected if the new allocation
        // needs the memory. The rows below follow the same pattern.
        this.coverage = null;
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
        // This must follow the fills above, because it stores a reference to coverageLevel4 as
        // activeCoverage.
        setScaleFactor(4);

        if (this.activeCoverageCount == null) {
            this.activeCoverageCount = new int[40];
            indexBuffer = new int[40];
            for (int ii = 0; ii < 40; ++ii)
                indexBuffer[ii] = Integer.MAX_VALUE;
        }
        if (this.coverageStrings == null) {
            this.coverageStrings = new int[20];
            this.colCenters2 = new int[20];
        }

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

        scanlineBuffer = new int[1024];

        // The font tables are static and load once per class. After a failed read glyphPointsX is
        // already non-null, so later reloads keep the partial data and do not retry.
        if (glyphPointsX == null) {
            DataInputStream stream = null;
            try {
                InputStream input = getClass().getResourceAsStream("/res/LiberationSans.font");
                stream = new DataInputStream(input);
                // The stream holds, in order: a glyph count, each glyph's point list, one advance
                // per glyph, then 256 glyph-index bytes. The reads must keep this order.
                short glyphCount = stream.readShort();
                glyphPointsX = new short[glyphCount][];
                glyphPointsY = new short[glyphCount][];
                glyphPointTypes = new byte[glyphCount][];
                glyphAdvance = new short[glyphCount];
                glyphIndexByChar = new byte[256];
                for (int i = 0; i < glyphCount; i++) {
                    short pointCount = stream.readShort();
                    glyphPointsX[i] = new short[pointCount];
                    glyphPointsY[i] = new short[pointCount];
                    glyphPointTypes[i] = new byte[pointCount];
                    for (int p = 0; p < pointCount; p++) {
                        // the two high bits of X carry the point kind
                        short rawX = stream.readShort();
                        // The mask keeps the sign bit and the low 13 bits and drops the flag bits
                        // 0x2000 and 0x4000. Because 0x2000 is tested first, a point with both
                        // flags counts as a contour start.
                        glyphPointsX[i][p] = (short) (rawX & 0x9fff);
                        // Y is negated so outline coordinates that grow upward become rows that
                        // grow downward.
                        glyphPointsY[i][p] = (short) -stream.readShort();
                        if ((rawX & 0x2000) != 0) {
                            glyphPointTypes[i][p] = 1;
                        } else if ((rawX & 0x4000) != 0) {
                            glyphPointTypes[i][p] = 3;
                        } else {
                            glyphPointTypes[i][p] = 2;
                        }
                    }
                }
                for (int i = 0; i < glyphCount; i++) {
                    glyphAdvance[i] = stream.readShort();
                }
                for (int i = 0; i < 256; i++) {
                    glyphIndexByChar[i] = stream.readByte();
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

        // load() reads fontScaleFixed, baselineOffset and spacing, so updateFontSize must run
        // first. If they are still zero, the atlas is 40 columns by 1 row.
        load();
        glyphChars = new char[100];
    }

    /**
     * Re-bind to the canvas's current draw buffer and re-allocate the
     * per-surface buffers, without reloading the font.
     */
    public final void resetBuffers()
    {
        pixels = pen.getPixelBuffer();
        stride = pen.getBufferWidth();
        height = pen.getViewWidth();
        clipOffset = pen.getViewHeight();

        this.coverage = null;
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

        // Region edges are placed on the same 8x grid that load() uses. The atlas is not rebuilt
        // here, so a new font size still needs reloadFromSurface.
        scaledLeft = regionLeft << 3;
        scaledRight = regionRight << 3;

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
        fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
        // Each screen class has a cap. Heights at or above the cap become the cap, smaller ones
        // lose 2, and the result is never below 10.
        if (pen.getBufferWidth() <= 128) fontHeight = 10;
        else if (pen.getBufferWidth() <= 176) {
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
        if (fontHeight < 10) fontHeight = 10;
        fontSize2 = fontHeight;
        // This is fontHeight / 2048 in 16.16; a height of 14 gives 448.
        fontScaleFixed = fontHeight << 16 >> 11;
        // Each constant is a length in font units, scaled by fontScaleFixed and rounded to whole
        // pixels. At height 14 this gives baselineOffset 13, alphaLimit 10 and spacing 3, so the
        // atlas is 13 + 1 + 3 = 17 rows tall.
        baselineOffset = (int) ((121503744L * fontScaleFixed >> 16) + 32768L >> 16);
        alphaLimit = (int) ((93716480L * fontScaleFixed >> 16) + 32768L >> 16);
        spacing = (int) ((28442624L * fontScaleFixed >> 16) + 32768L >> 16);

        int l = spacing;
        int h = alphaLimit;
        int l1 = spacing;
        pen.setScrollOffset(alphaLimit);
    }

    public final int getScaleFactor()
    {
        return scaleFactor;
    }

    /** Select sub-sampling 1, 2 or 4; other values are ignored. */
    public final void setScaleFactor(int factor)
    {
        // coverageShift is twice scaleShift, so scaleArea equals 1 << coverageShift: 1, 4 or 16
        // samples per pixel. activeCoverage is the row filled with that count.
        if (factor == 1) {
            scaleFactor = 1;
            scaleShift = 0;
            fixedShift = 16 + scaleShift;
            scaleFixed = scaleFactor << 16;
            scaleArea = scaleFactor * scaleFactor;
            coverageShift = 0;
            activeCoverage = coverageLevel1;
            return;
        }
        if (factor == 2) {
            scaleFactor = 2;
            scaleShift = 1;
            fixedShift = 16 + scaleShift;
            scaleFixed = scaleFactor << 16;
            scaleArea = scaleFactor * scaleFactor;
            coverageShift = 2;
            activeCoverage = coverageLevel2;
            return;
        }
        if (factor == 4) {
            scaleFactor = 4;
            scaleShift = 2;
            fixedShift = 16 + scaleShift;
            scaleFixed = scaleFactor << 16;
            scaleArea = scaleFactor * scaleFactor;
            coverageShift = 4;
            activeCoverage = coverageLevel4;
        }
    }

    /**
     * Rasterise every mapped glyph into the coverage atlas, one after
     * another at eight times the font scale.
     */
    private void load()
    {
        scaledLeft = regionLeft << 3;
        scaledRight = regionRight << 3;
        long totalAdvance = 0L;
        for (int i = 0; i < glyphAdvance.length; i++) {
            if (glyphAdvance[i] > 0) {
                // Every glyph with a positive advance reserves its advance plus 500 units, and 40
                // spare columns are added below.
                totalAdvance += (glyphAdvance[i] + 500 << 16) * fontScaleFixed >> 16;
            }
        }
        atlasWidth = (int) (totalAdvance >> 16) + 40;
        atlasHeight = baselineOffset + 1 + spacing;
        glyphAtlas = null;
        glyphAtlas = new byte[atlasWidth * atlasHeight];
        glyphAtlasX = null;
        glyphAtlasX = new short[glyphAdvance.length];
        long pointScaleX;
        // Outline points are placed at eight times the font scale, in 16.16, so glyphs are
        // rasterised on an 8x sub-pixel grid. Atlas columns are recovered by shifting right by 3
        // and then by 16.
        long pointScaleY = pointScaleX = fontScaleFixed << 3;
        // 32768000 is 500 << 16, so the first glyph starts 500 font units into the atlas. Each
        // glyph also adds the same 500-unit pad to its advance.
        atlasCursor = pointScaleX * 32768000L >> 16;
        long baseY = baselineOffset << 16 << 3;
        for (int ch = 0; ch < 256; ch++) {
            if ((glyphIndexByChar[ch] & 0xff) != 0 || ch == 0) {
                resetGlyph();
                int glyph = glyphIndexByChar[ch] & 0xff;
                // This is stored as a short, so atlas columns must stay below 32768.
                glyphAtlasX[glyph] = (short) (atlasCursor >> 3 >> 16);
                short[] pointsX = glyphPointsX[glyph];
                short[] pointsY = glyphPointsY[glyph];
                byte[] types = glyphPointTypes[glyph];
                int point = 0;
                flushCounter = 0;
                sortedIndex[0] = 0;
                while (point < pointsX.length) {
                    switch (types[point]) {
                        case 1:
                            {
                                edgeFlags[flushCounter] = 1;
                                edgeX[flushCounter] = (int) (0L + (pointScaleX * (pointsX[point] << 16) >> 16));
                                edgeY[flushCounter] = (int) (baseY + (pointScaleY * (pointsY[point] << 16) >> 16));
                                // insert into the Y-sorted index list
                                int slot;
                                // This is an insertion by Y. Using >= places a point after earlier
                                // points of equal Y, so their order is kept.
                                for (slot = 0; slot < flushCounter && edgeY[flushCounter] >= edgeY[sortedIndex[slot]]; slot++) {}
                                if (slot < flushCounter) {
                                    System.arraycopy(sortedIndex, slot, sortedIndex, slot + 1, flushCounter - slot);
                                }
                                sortedIndex[slot] = flushCounter;
                                flushCounter++;
                                point++;
                                continue;
                            }
                        case 2:
                            {
                                edgeX[flushCounter] = (int) (0L + (pointScaleX * (pointsX[point] << 16) >> 16));
                                edgeY[flushCounter] = (int) (baseY + (pointScaleY * (pointsY[point] << 16) >> 16));
                                int slot;
                                for (slot = 0; slot < flushCounter && edgeY[flushCounter] >= edgeY[sortedIndex[slot]]; slot++) {}
                                if (slot < flushCounter) {
                                    System.arraycopy(sortedIndex, slot, sortedIndex, slot + 1, flushCounter - slot);
                                }
                                sortedIndex[slot] = flushCounter;
                                flushCounter++;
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
                                // A curve starts at the previously stored point, so kind 3 is
                                // never the first point of a glyph. It consumes two points: the
                                // control point and the end point.
                                addQuadCurve(edgeX[flushCounter - 1], edgeY[flushCounter - 1], controlX, controlY, endX, endY);
                                continue;
                            }
                        default:
                            // The loader stores only kinds 1 to 3, so this branch is not reached.
                            continue;
                    }
                }
                // A glyph with no points leaves its atlas columns blank but still moves the cursor
                // on.
                if (flushCounter > 0) {
                    rasterizeSpans();
                }
                atlasCursor += pointScaleX * (glyphAdvance[glyph] + 500 << 16) >> 16;
            }
        }
    }

    /** Width in pixels of {@code text[start..end]}; characters above 255 count as zero. */
    public final int getTextWidth(char[] text, int start, int end)
    {
        long width = 0L;
        for (int i = start; i <= end; i++) {
            char ch;
            if ((ch = text[i]) >= '\0' && ch < '\u0100') {
                // This is the same per-glyph step the draw methods use: the advance truncated to
                // whole pixels plus one. An advance of 1139 at height 14 gives 1139 * 448 / 65536
                // = 7.78, which becomes 7 + 1 = 8 pixels.
                width += (long) ((int) ((glyphAdvance[glyphIndexByChar[text[i]] & 0xff] << 16) * fontScaleFixed >> 16 >> 16) + 1);
            }
        }
        return (int) width;
    }

    /** Draw all of {@code text} into {@link #pixels} with its baseline at {@code y}. */
    public final void drawText(char[] text, int x, int y)
    {
        int startX = x;
        int row;
        int topRow = row = y - baselineOffset;
        int[] target = this.pixels;
        int red = (textColor & 0xff0000) >> 6;
        int green = (textColor & 0xff00) >> 6;
        int blue = textColor & 0xff;
        for (int index = 0; index < text.length; index++) {
            // Characters must be below 256, because glyphIndexByChar has 256 entries and is
            // indexed here without a check.
            int glyph = glyphIndexByChar[text[index]] & 0xff;
            short atlasX = glyphAtlasX[glyph];
            int advance = (int) ((glyphAdvance[glyph] << 16) * fontScaleFixed >> 16 >> 16) + 1;
            int atlasEnd = atlasX + advance;
            for (int atlasRow = 0; atlasRow < atlasHeight; atlasRow++) {
                // Rows and columns outside the inclusive clip are skipped but still counted, so
                // each glyph keeps its place. The clip must lie inside the target buffer, since
                // the destination index is not otherwise checked.
                if (row >= clipTop && row <= clipBottom) {
                    // This loop runs advance + 1 columns, so each glyph's last column overlaps the
                    // next glyph's first.
                    for (int atlasCol = atlasX; atlasCol <= atlasEnd; atlasCol++) {
                        if (x >= clipLeft && x <= clipRight) {
                            int src = atlasCol + atlasWidth * atlasRow;
                            byte alpha = glyphAtlas[src];
                            // Atlas coverage tops out at 64, and a value of 64 copies textColor
                            // without blending.
                            if (alpha > 63) {
                                target[x + stride * row] = textColor;
                            } else if (alpha > 0) {
                                // blend the text colour over the pixel in 64 steps
                                int dst = x + stride * row;
                                int inverse = 64 - alpha;
                                // Each channel becomes (text * alpha + dst * (64 - alpha)) / 64.
                                // Red and green are pre-shifted right by 6 so each sum lands in
                                // its own byte before masking. For example, white at alpha 32 over
                                // black gives 0x7F7F7F. The masks clear the top byte of blended
                                // pixels, while full-coverage pixels take textColor with its top
                                // byte.
                                target[dst] = red * alpha + ((target[dst] & 0xff0000) >> 6) * inverse & 0xff0000
                                        | green * alpha + ((target[dst] & 0xff00) >> 6) * inverse & 0xff00
                                        | (blue * alpha >> 6) + ((target[dst] & 0xff) * inverse >> 6);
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

    /** Draw {@code text[start..end]} into {@link #pixels} with its baseline at {@code y}. */
    public final void drawText(char[] text, int start, int end, int x, int y)
    {
        int startX = x;
        int row;
        int topRow = row = y - baselineOffset;
        int red = (textColor & 0xff0000) >> 6;
        int green = (textColor & 0xff00) >> 6;
        int blue = textColor & 0xff;
        for (int index = start; index <= end; index++) {
            int glyph = glyphIndexByChar[text[index]] & 0xff;
            short atlasX = glyphAtlasX[glyph];
            int advance = (int) ((glyphAdvance[glyph] << 16) * fontScaleFixed >> 16 >> 16) + 1;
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
        // Text always starts at column 14 here, and the main clip bounds are applied to offscreen
        // columns and rows.
        int startX = 14;
        int column = 14;
        int row;
        int topRow = row = y - baselineOffset;
        int red = (textColor & 0xff0000) >> 6;
        int green = (textColor & 0xff00) >> 6;
        int blue = textColor & 0xff;
        for (int index = 0; index < text.length; index++) {
            int glyph = glyphIndexByChar[text[index]] & 0xff;
            short atlasX = glyphAtlasX[glyph];
            int advance = (int) ((glyphAdvance[glyph] << 16) * fontScaleFixed >> 16 >> 16) + 1;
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
        // This works like drawTextToOffscreen, but starts at column 1 in offscreenPixels2.
        int startX = 1;
        int column = 1;
        int row;
        int topRow = row = y - baselineOffset;
        int red = (textColor & 0xff0000) >> 6;
        int green = (textColor & 0xff00) >> 6;
        int blue = textColor & 0xff;
        for (int index = 0; index < text.length; index++) {
            int glyph = glyphIndexByChar[text[index]] & 0xff;
            short atlasX = glyphAtlasX[glyph];
            int advance = (int) ((glyphAdvance[glyph] << 16) * fontScaleFixed >> 16 >> 16) + 1;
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
}
