/*
 * Shows a full-screen, scrollable list of log lines read from a record store, and can post the
 * newest of them over HTTP. The constructor first sets static font offsets from the device
 * platform string. It then takes the line height from those offsets and loads the stored lines
 * into a fixed array, which paint draws. Keys and pointer drags change the scroll offsets and
 * repaint. The 0 key, or a tap on the blue square in the top-right corner, starts a thread whose
 * run sends the report, and a green status bar then shows the outcome.
 */
package com.belrera.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DebugConsole extends GameCanvas implements Runnable {

    private int screenWidth;
    private int screenHeight;
    private int lastPointerX;
    private int lastPointerY;
    /**
     * Vertical nudge added to each line's baseline in paint; it is static, so the value
     * detectPlatform picks for the device applies to every instance.
     */
    private static int topOffset = -2;
    /**
     * Added to each font's own height in detectPlatform; for example, a 15-pixel font with an
     * adjust of -3 gives a 12-pixel line.
     */
    private static int heightAdjust = 0;
    private static Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font fontUnderlined = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    private static Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font fontBoldUnderlined = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    /**
     * Set only by detectPlatform, so it stays 0 until that method has run.
     */
    private static int normalFontHeight;
    private static int boldFontHeight;
    private String platform;
    private int scrollX;
    private int scrollY;
    private static int baseline;
    private int screenArea;
    private Font currentFont;
    private int lineHeight;
    /**
     * Holds at most 500 entries; logCount is the number filled, and stored records beyond that
     * capacity are skipped.
     */
    private String[] logLines;
    private int logCount;
    /**
     * Once true, sendReport returns immediately, so at most one successful report is sent per
     * console.
     */
    private boolean reportSent;
    /**
     * An empty string means no status bar is painted.
     */
    private String statusMessage = "";

    static {
        fontPlain.charWidth('x');
        fontUnderlined.charWidth('x');
        fontBold.charWidth('x');
        fontBoldUnderlined.charWidth('x');
    }

    public DebugConsole() {
        super(false);

        // Full-screen mode is set before the size is read, so the dimensions taken next reflect
        // it.
        this.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        int w = this.screenWidth;
        int h = this.screenHeight;
        this.screenArea = w * this.screenHeight;

        // Must come before the next lines: it sets normalFontHeight, which would otherwise still
        // be 0 and stack every log line on the same baseline.
        detectPlatform();

        this.currentFont = fontPlain;
        this.lineHeight = normalFontHeight;
        baseline = this.currentFont.getBaselinePosition();
        int x = this.currentFont.getHeight();
        int y = baseline;

        this.logLines = new String[500];
        this.loadLogs();
    }

    private void loadLogs() {
        try {
            // Opening with createIfNecessary false throws RecordStoreNotFoundException when no log
            // exists yet; the handler below absorbs it and leaves the console empty.
            RecordStore store = RecordStore.openRecordStore("Debug08", false);
            int total = store.getNumRecords();
            int i = 1;
            // Record IDs are walked from 1 up to the record count; an ID that does not exist
            // raises a RecordStoreException, which ends loading with the lines read so far.
            while (i <= total) {
                DataInputStream in;
                ByteArrayInputStream baIn;
                byte[] record = store.getRecord(i);
                if (record != null) {
                    baIn = new ByteArrayInputStream(record);
                    in = new DataInputStream(baIn);
                    if (this.logCount < this.logLines.length) {
                        // Only the first UTF string of each record is read; any further bytes in
                        // the record are ignored.
                        this.logLines[this.logCount++] = in.readUTF();
                    }
                    in.close();
                }
                ++i;
            }
            store.closeRecordStore();
            this.repaint();
        } catch (IOException e) {
            // log store unreadable
        } catch (RecordStoreException e) {
            // log store missing
        }
    }

    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0, 0, 0);
        g.setFont(fontPlain);
        int cx = scrollX + 10;
        // The first baseline sits 30 pixels down, plus one line height and the device offset; with
        // scroll 0, lineHeight 13 and topOffset -2 it lands at 41, and the next at 56, because
        // lines are spaced lineHeight plus 2.
        int cy = scrollY + 30 + lineHeight + topOffset;
        int i = 0;
        while (i < logCount) {
            // Anchor 68 is Graphics.BASELINE | Graphics.LEFT (64 + 4), so cy is the text baseline
            // and cx its left edge.
            g.drawString(new StringBuffer().append("> ").append(logLines[i]).toString(), cx, cy, 68);
            cy += lineHeight + 2;
            ++i;
        }
        // The green strip is drawn after the log lines, so it covers whatever has scrolled under
        // the top 20 pixels.
        if (!statusMessage.equals("")) {
            g.setColor(100, 255, 100);
            g.fillRect(0, 0, screenWidth, 20);
            g.setColor(0, 0, 0);
            g.drawString(statusMessage, 10, 15, 68);
        }
        // This 20-pixel blue square is the send button; pointerPressed tests the same corner.
        g.setColor(0, 0, 255);
        g.fillRect(getWidth() - 20, 0, 20, 20);
    }

    protected final void keyPressed(int k) {
        // Game action codes are Canvas constants: 1 is UP, 2 LEFT, 5 RIGHT and 6 DOWN.
        int adjKey = this.getGameAction(k);
        // Key code 48 is Canvas.KEY_NUM0, the send key.
        if (k == 48) {
            new Thread(this).start();
        } else if (!(k == 49 || k == 50 || k == 51 || k == 52 || k == 53 || k == 54 || k == 55 || k == 56 || k == 57)) {
            if (adjKey == 2) {
                // Scrolling moves the content, not the view: LEFT adds 30 to scrollX and shifts
                // lines right, and UP adds 30 to scrollY and shifts them down.
                this.scrollX += 30;
            } else if (adjKey == 5) {
                this.scrollX -= 30;
            } else if (adjKey == 1) {
                this.scrollY += 30;
            } else if (adjKey == 6) {
                this.scrollY -= 30;
            }
            this.repaint();
        }
    }

    protected final void pointerPressed(int x, int y) {
        // The press point seeds pointerDragged's deltas; without it, the first drag step would
        // jump by the distance from the previous gesture.
        this.lastPointerX = x;
        this.lastPointerY = y;
        // The hit test matches the blue square in paint, with y equal to 20 also counting; on a
        // 240-pixel-wide screen it starts at x 220.
        if (x >= this.getWidth() - 20 && y <= 20) {
            new Thread(this).start();
        }
    }

    protected final void pointerDragged(int x, int y) {
        // Deltas are taken from the last point seen, so the content follows the finger: moving
        // from (100, 50) to (110, 45) adds 10 to scrollX and subtracts 5 from scrollY.
        int dx = x - this.lastPointerX;
        int dy = y - this.lastPointerY;
        this.lastPointerX = x;
        this.lastPointerY = y;
        // Events with no movement are skipped, so they cause no repaint.
        if (dx != 0 || dy != 0) {
            this.scrollX += dx;
            this.scrollY += dy;
            this.repaint();
        }
    }

    // Picks per-device font offsets from the platform string.
    private void detectPlatform() {
        // A null property falls through to the defaults at the end: topOffset -2 and heightAdjust
        // -3.
        this.platform = System.getProperty("microedition.platform");
        String[] keys = null;
        byte[][] widths = null;
        byte[][] startBits = null;
        if (this.platform != null) {
            // Each prefix test checks the length first, so substring cannot throw
            // StringIndexOutOfBoundsException on a short platform string.
            if (this.platform.length() >= 12 && this.platform.substring(0, 12).equals("SonyEricsson")) {
                keys = new String[]{"0123456789#*", new StringBuffer().append("+0.,-?!'@:;/()1abc\ufffd\ufffd\ufffd\ufffd\ufffd").append("2def\ufffd\ufffd3ghi").append("4jkl5mno\ufffd\ufffd\ufffd\ufffd\ufffd").append("6pqrs?7tuv\ufffd8wxyz9").append(" #*").toString(), "+123456789#p"};
                widths = new byte[][]{new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new byte[]{2, 13, 9, 6, 4, 4, 9, 6, 5, 5, 2, 1}};
                startBits = new byte[][]{new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, new byte[]{0, 2, 15, 24, 30, 34, 38, 47, 53, 58, 63, 65}};
                // This tests the character right after the 12-character prefix; the model chain
                // below runs whichever branch of this chain matched, and any match there
                // overwrites these values.
                if (this.platform.length() >= 13 && this.platform.substring(12, 13).equals("-")) {
                    topOffset = -4;
                    heightAdjust = -1;
                } else if (this.platform.length() >= 16 && this.platform.substring(12, 16).equals("Z520") || this.platform.length() >= 16 && this.platform.substring(12, 16).equals("Z525")) {
                    topOffset = -3;
                    heightAdjust = -1;
                } else if (this.platform.length() >= 16 && this.platform.substring(12, 16).equals("Z530")) {
                    topOffset = -2;
                    heightAdjust = -2;
                }
                // When neither chain matches, this branch assigns no offsets, so the current
                // static values remain; these are -2 and 0 unless an earlier instance changed
                // them.
                if (this.platform.length() >= 16 && this.platform.substring(12, 16).equals("K700")) {
                    topOffset = -5;
                    heightAdjust = 2;
                } else if (this.platform.length() >= 16 && this.platform.substring(12, 16).equals("K750") || this.platform.length() >= 16 && this.platform.substring(12, 16).equals("W800") || this.platform.length() >= 16 && this.platform.substring(12, 16).equals("K600") || this.platform.length() >= 16 && this.platform.substring(12, 16).equals("V600") || this.platform.length() >= 16 && this.platform.substring(12, 16).equals("W700")) {
                    topOffset = -5;
                    heightAdjust = 2;
                } else if (this.platform.length() >= 16 && this.platform.substring(12, 16).equals("W810")) {
                    topOffset = -5;
                    heightAdjust = 2;
                } else if (this.platform.length() >= 16 && this.platform.substring(12, 16).equals("W900")) {
                    topOffset = -5;
                    heightAdjust = 2;
                } else if (this.platform.length() >= 16 && this.platform.substring(12, 16).equals("K610") || this.platform.length() >= 16 && this.platform.substring(12, 16).equals("W710")) {
                    topOffset = -4;
                    heightAdjust = -1;
                } else if (this.platform.length() >= 16 && this.platform.substring(12, 16).equals("K790") || this.platform.length() >= 16 && this.platform.substring(12, 16).equals("K800") || this.platform.length() >= 16 && this.platform.substring(12, 16).equals("W850")) {
                    topOffset = -6;
                    heightAdjust = 2;
                } else if (this.platform.length() >= 24 && this.platform.substring(12, 24).equals("_JP7_240x320")) {
                    topOffset = -3;
                    heightAdjust = -2;
                } else if (this.platform.length() >= 24 && this.platform.substring(12, 24).equals("_JP7_176x220")) {
                    topOffset = -4;
                    heightAdjust = -1;
                } else if (this.platform.length() >= 24 && this.platform.substring(12, 24).equals("_JP7_128x160")) {
                    topOffset = -2;
                    heightAdjust = -2;
                } else if (this.platform.length() >= 24 && this.platform.substring(12, 24).equals("_JP7_128x128")) {
                    topOffset = -2;
                    heightAdjust = -1;
                }
            } else if (this.platform.length() >= 5 && this.platform.substring(0, 5).equals("Nokia")) {
                keys = new String[]{"0123456789#*", new StringBuffer().append(" 0.;?!1@'-_():;&/%*#+<=>$\ufffd\ufffdabc").append("2\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffddef3\ufffd\ufffd\ufffdghi4").append("\ufffd\ufffd\ufffd\ufffdjkl5\ufffdmno6").append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdpqrs7")
                    .append("$tuv8\ufffduu").append("\ufffdwxyz9").append("\ufffd#+*")
                    .toString(), "0123456789#+"};
                widths = new byte[][]{new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new byte[]{2, 25, 11, 8, 8, 5, 11, 6, 8, 6, 1, 2}};
                startBits = new byte[][]{new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, new byte[]{0, 2, 27, 38, 46, 54, 59, 70, 76, 84, 90, 91}};
                // This 5-character code is tested before the later 4-character branch that matches
                // its first four characters; that branch would otherwise give -3 and -3 instead of
                // -5 and -2.
                if (this.platform.length() >= 10 && this.platform.substring(5, 10).equals("6230i")) {
                    topOffset = -5;
                    heightAdjust = -2;
                } else if (this.platform.length() >= 10 && this.platform.substring(5, 8).equals("N91")) {
                    topOffset = -2;
                    heightAdjust = -1;
                } else if (this.platform.length() >= 9 && this.platform.substring(5, 9).equals("3250")) {
                    topOffset = -2;
                    heightAdjust = -1;
                } else if (this.platform.length() >= 9 && this.platform.substring(5, 9).equals("5500")) {
                    topOffset = -2;
                    heightAdjust = -2;
                } else if (this.platform.length() >= 9 && (this.platform.substring(5, 9).equals("6270") || this.platform.substring(5, 9).equals("6280") || this.platform.substring(5, 9).equals("7370") || this.platform.substring(5, 9).equals("6233") || this.platform.substring(5, 9).equals("6234") || this.platform.substring(5, 9).equals("6131"))) {
                    topOffset = -7;
                    heightAdjust = 2;
                } else if (this.platform.length() >= 17 && this.platform.substring(5, 17).equals("6630/S60_3_0")) {
                    topOffset = -5;
                    heightAdjust = -5;
                } else if (this.platform.length() >= 9 && (this.platform.substring(5, 9).equals("6600") || this.platform.substring(5, 9).equals("7610") || this.platform.substring(5, 9).equals("6260") || this.platform.substring(5, 9).equals("6630") || this.platform.substring(5, 9).equals("6680") || this.platform.substring(5, 9).equals("6681") || this.platform.substring(5, 9).equals("6670") || this.platform.substring(5, 9).equals("3230"))) {
                    topOffset = -2;
                    heightAdjust = -3;
                } else if (this.platform.length() >= 9 && this.platform.substring(5, 9).equals("6230")) {
                    topOffset = -3;
                    heightAdjust = -3;
                } else if (this.platform.length() >= 9 && (this.platform.substring(5, 9).equals("6111") || this.platform.substring(5, 9).equals("6136") || this.platform.substring(5, 9).equals("5200"))) {
                    topOffset = -3;
                    heightAdjust = 0;
                } else if (this.platform.length() >= 8 && (this.platform.substring(5, 8).equals("N71") || this.platform.substring(5, 8).equals("N73") || this.platform.substring(5, 8).equals("N92") || this.platform.substring(5, 8).equals("N93") || this.platform.substring(5, 8).equals("N95") || this.platform.substring(5, 8).equals("E50"))) {
                    topOffset = -5;
                    heightAdjust = 3;
                } else if (this.platform.length() >= 8 && (this.platform.substring(5, 8).equals("E60") || this.platform.substring(5, 8).equals("E70") || this.platform.substring(5, 8).equals("N80") || this.platform.substring(5, 8).equals("N90"))) {
                    topOffset = -5;
                    heightAdjust = 2;
                } else if (this.platform.length() >= 8 && (this.platform.substring(5, 8).equals("N70") || this.platform.substring(5, 8).equals("N72"))) {
                    topOffset = -2;
                    heightAdjust = -1;
                }
            } else if (this.platform.length() >= 10 && this.platform.substring(0, 10).equals("intent JTE")) {
                keys = new String[]{"0123456789#*", new StringBuffer().append(" 0.;?!1@'-_():;&/%*#+<=>$\ufffd\ufffdabc").append("2\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffddef3\ufffd\ufffd\ufffdghi4").append("\ufffd\ufffd\ufffd\ufffdjkl5\ufffdmno6").append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdpqrs7")
                    .append("$tuv8\ufffduu").append("\ufffdwxyz9").append("\ufffd#+*")
                    .toString(), "0123456789#+"};
                widths = new byte[][]{new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new byte[]{2, 25, 11, 8, 8, 5, 11, 6, 8, 6, 1, 2}};
                startBits = new byte[][]{new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, new byte[]{0, 2, 27, 38, 46, 54, 59, 70, 76, 84, 90, 91}};
            } else if (this.platform.length() >= 2 && this.platform.substring(0, 2).equals("LG") || this.platform.length() == 4 && this.platform.equals("Jbed")) {
                topOffset = -2;
                heightAdjust = 0;
                keys = new String[]{"0123456789#*", new StringBuffer().append(" 0.;?!1@'-_():;&/%*#+<=>$\ufffd\ufffdabc").append("2\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffddef3\ufffd\ufffd\ufffdghi4").append("\ufffd\ufffd\ufffd\ufffdjkl5\ufffdmno6").append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdpqrs7")
                    .append("$tuv8\ufffduu").append("\ufffdwxyz9").append("\ufffd#+*")
                    .toString()};
                widths = new byte[][]{new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new byte[]{2, 25, 11, 8, 8, 5, 11, 6, 8, 6, 1, 2}};
                startBits = new byte[][]{new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, new byte[]{0, 2, 27, 38, 46, 54, 59, 70, 76, 84, 90, 91}};
                if (this.platform.length() == 4 && this.platform.equals("Jbed")) {
                }
            } else if (this.platform.length() >= 21 && this.platform.substring(0, 21).equals("RIM Wireless Handheld")) {
                topOffset = -3;
                heightAdjust = -3;
                keys = new String[]{"0123456789#*", new StringBuffer().append(" 0.;?!1@'-_():;&/%*#+<=>$\ufffd\ufffdabc").append("2\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffddef3\ufffd\ufffd\ufffdghi4").append("\ufffd\ufffd\ufffd\ufffdjkl5\ufffdmno6").append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdpqrs7")
                    .append("$tuv8\ufffduu").append("\ufffdwxyz9").append("\ufffd#+*")
                    .toString(), "0123456789#+"};
                widths = new byte[][]{new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new byte[]{2, 25, 11, 8, 8, 5, 11, 6, 8, 6, 1, 2}};
                startBits = new byte[][]{new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, new byte[]{0, 2, 27, 38, 46, 54, 59, 70, 76, 84, 90, 91}};
            } else {
                topOffset = -2;
                heightAdjust = -3;
                keys = new String[]{"0123456789#*", new StringBuffer().append(" 0.;?!1@'-_():;&/%*#+<=>$\ufffd\ufffdabc").append("2\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffddef3\ufffd\ufffd\ufffdghi4").append("\ufffd\ufffd\ufffd\ufffdjkl5\ufffdmno6").append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdpqrs7")
                    .append("$tuv8\ufffduu").append("\ufffdwxyz9").append("\ufffd#+*")
                    .toString(), "0123456789#+"};
                widths = new byte[][]{new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new byte[]{2, 25, 11, 8, 8, 5, 11, 6, 8, 6, 1, 2}};
                startBits = new byte[][]{new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, new byte[]{0, 2, 27, 38, 46, 54, 59, 70, 76, 84, 90, 91}};
            }
        } else {
            topOffset = -2;
            heightAdjust = -3;
            keys = new String[]{"0123456789#*", new StringBuffer().append(" 0.;?!1@'-_():;&/%*#+<=>$\ufffd\ufffdabc").append("2\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffddef3\ufffd\ufffd\ufffdghi4").append("\ufffd\ufffd\ufffd\ufffdjkl5\ufffdmno6").append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdpqrs7")
                .append("$tuv8\ufffduu").append("\ufffdwxyz9").append("\ufffd#+*")
                .toString(), "0123456789#+"};
            widths = new byte[][]{new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new byte[]{2, 25, 11, 8, 8, 5, 11, 6, 8, 6, 1, 2}};
            startBits = new byte[][]{new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, new byte[]{0, 2, 27, 38, 46, 54, 59, 70, 76, 84, 90, 91}};
        }
        // Plain and bold heights take the same adjust; for example, a 14-pixel bold font with
        // heightAdjust 2 gives boldFontHeight 16.
        normalFontHeight = fontPlain.getHeight() + heightAdjust;
        int tempU = fontUnderlined.getHeight() + heightAdjust;
        boldFontHeight = fontBold.getHeight() + heightAdjust;
        int tempB = fontBoldUnderlined.getHeight() + heightAdjust;
        if (this.platform != null && this.platform.length() >= 21 && this.platform.substring(0, 21).equals("RIM Wireless Handheld")) {
        }
        int normalHeightCopy = normalFontHeight;
    }

    // The report is sent on its own thread, so the key and pointer handlers return at once.
    public final void run() {
        this.sendReport();
    }

    // Synchronized so that a second press waits for the first report and then sees reportSent.
    private synchronized void sendReport() {
        // Only a 200 response sets this flag, so a failed attempt can be retried by pressing
        // again.
        if (this.reportSent) {
            return;
        }
        HttpConnection httpConn = null;
        DataOutputStream out = null;
        int responseCode = 0;
        // An IOException anywhere in this block skips the status update and repaint and leaves
        // reportSent false, so a later press tries again.
        try {
            httpConn = (HttpConnection)Connector.open("http://reports.example/pro/DebugReport");
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/octet-stream");
            httpConn.setRequestProperty("Accept", "application/octet-stream");
            httpConn.setRequestProperty("Cache-Control", "no-transform");
            httpConn.setRequestProperty("Connection", "Keep-Alive");
            // The body is a big-endian short count, followed by that many strings written by
            // writeUTF, each with its own 2-byte length prefix.
            out = httpConn.openDataOutputStream();
            // only the last 50 lines are sent
            int start = 0;
            int end = this.logCount;
            if (end > 50) {
                start = end - 50;
                out.writeShort(50);
            } else {
                out.writeShort(this.logCount);
            }
            int i = start;
            while (i < end) {
                String str = this.logLines[i];
                // A null entry is sent as an empty string, so the number of strings matches the
                // header count and writeUTF never receives null.
                if (str == null) {
                    str = "";
                }
                out.writeUTF(str);
                ++i;
            }
            out.flush();
            out.close();
            // Called after the body is closed; it blocks until the server replies with a status.
            responseCode = httpConn.getResponseCode();
            if (responseCode == 200) {
                this.reportSent = true;
                this.statusMessage = "Log sent.";
            }
            if (responseCode != 200) {
                // Any code other than 200 is shown, for example "Log not sent : 500", and
                // reportSent stays false.
                this.statusMessage = new StringBuffer().append("Log not sent : ").append(responseCode).toString();
            }
            this.repaint();
        }
        catch (IOException ioe) {
        }
        finally {
            try {
                // The connection is closed on every path, including after an IOException; a
                // failure while closing is ignored.
                if (httpConn != null) {
                    httpConn.close();
                }
            }
            catch (IOException ioe) {
            }
        }
    }
}
