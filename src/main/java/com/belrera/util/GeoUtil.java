/*
 * Fixed-point helpers for distance, square roots, sine and cosine, plus decimal and elapsed-time
 * text. sin and cos share SINE_TABLE, formatDecimal reuses three static buffers on every call, and
 * the other methods keep no state.
 */
package com.belrera.util;

public final class GeoUtil {

    /**
     * Quarter-wave lookup of 91 rising entries ending at 65536; sin folds every angle into
     * 0..23040 and shifts right by 8, giving indexes 0 to 90.
     */
    private static final int[] SINE_TABLE = {
        0, 1143, 2287, 3429, 4571, 5711, 6850, 7986,
        9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961,
        18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606,
        26655, 27696, 28729, 29752, 30767, 31772, 32767, 33753,
        34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243,
        42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929,
        48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683,
        54331, 54963, 55577, 56175, 56755, 57319, 57864, 58393,
        58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965,
        62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331,
        64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446,
        65496, 65526, 65536
    };

    /**
     * Digit scratch for formatDecimal: indexes 0 to 4 hold integer digits and 5 to 20 the
     * fraction; every call overwrites them, so calls must not overlap.
     */
    private static byte[] digitsA = new byte[21];
    private static byte[] digitsB = new byte[21];

    /**
     * Capacity 23 fits the longest output: sign, five integer digits, point and sixteen fraction
     * digits.
     */
    private static StringBuffer textBuffer = new StringBuffer(23);

    public static int distance(final int x1, final int y1, final int x2, final int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;

        if ( dx < -10000 || dx > 10000 || dy < -10000 || dy > 10000 ) {
            return -1;
        }

        double distance = 0.0d;
        if ( dx != 0 || dy != 0 ) {
            distance = Math.sqrt(dx * dx + dy * dy);
        }

        // This scale and the 65536 below multiply to exactly 36985, so offsets 3 and 4 give 5 *
        // 36985 = 184925.
        distance *= 0.5643463134765625d;

        return (int)(distance * 65536.0d);
    }

    /**
     * Newton iteration on values with 16 fraction bits: each step averages x with n*65536/x, so x
     * settles where x*x equals n*65536; n = 65536 starts at 65536 and stays there. It always runs
     * ten steps, with no convergence test.
     */
    public static long sqrt(long n) {
        long x = n + 65536 >> 1;

        for ( int i = 10; i != 0; --i ) {
            x = x + ((n << 32) / x >> 16) >> 1;
        }

        return x;
    }

    /**
     * Same iteration with eight fraction bits, settling where x*x equals n*256; n = 256 returns
     * 256.
     */
    public static long sqrtFine(long n) {
        long x = n + 256 >> 1;

        for ( int i = 10; i != 0; --i ) {
            x = x + ((n << 16) / x >> 8) >> 1;
        }

        return x;
    }

    /**
     * A full period is 92160; the sign is split off, the second half is folded onto the first with
     * the sign flipped, and the second quarter is mirrored, then the table is read with no
     * interpolation. Example: 50000 becomes 42160 negated, then 3920, index 15, result -16961.
     */
    public static int sin(int v) {
        boolean neg = false;
        if ( v < 0 ) {
            v = -v;
            neg = true;
        }

        while ( v > 92160 ) {
            v -= 92160;
        }

        if ( v > 46080 ) {
            v = 92160 - v;
            neg = !neg;
        }

        if ( v > 23040 ) {
            v = 46080 - v;
        }

        v = SINE_TABLE[v >> 8];

        return neg ? -v : v;
    }
    
    /**
     * Shifting by a quarter period turns sine into cosine, so cos(0) reads the last table entry,
     * 65536.
     */
    public static int cos(int v) {
        return GeoUtil.sin(23040 - v);
    }

    /**
     * Binary long multiplication in decimal digits: for each bit of value, lowest first, a set bit
     * adds digitsA into digitsB, then digitsA is doubled. value 1 prints "0.0000152587890625",
     * 65536 prints "1" and 0 prints "0", since the do-while still runs once.
     */
    public static String formatDecimal(int value) {
        // cache for fast access
        final byte[] digitsA   = GeoUtil.digitsA;
        final byte[] digitsB   = GeoUtil.digitsB;
        final StringBuffer sb = GeoUtil.textBuffer;

        int i = 0;
        do {
            digitsB[i] = 0;
            digitsA[i] = 0;
        } while ( ++i != 21 );
        digitsA[9] = 1; digitsA[10] = 5; digitsA[11] = 2; digitsA[12] = 5;
        digitsA[13] = 8; digitsA[14] = 7; digitsA[15] = 8; digitsA[16] = 9;
        digitsA[17] = 0; digitsA[18] = 6; digitsA[19] = 2; digitsA[20] = 5;
        int carry;
        final boolean neg = value < 0;
        if ( neg ) {
            value = -value;
        }
        do {
            if ( (value & 1) != 0 ) {
                i = 20;
                carry = 0;
                do {
                    digitsB[i] += digitsA[i] + carry;
                    if ( digitsB[i] > 9 ) {
                        digitsB[i] -= 10;
                        carry = 1;
                    } else {
                        carry = 0;
                    }
                } while ( --i >= 0 );
            }
            // The unsigned shift lets Integer.MIN_VALUE, which stays negative after negation,
            // still reach zero after 32 shifts.
            value >>>= 1;

            i = 20;
            carry = 0;
            do {
                digitsA[i] += digitsA[i] + carry;
                if ( digitsA[i] > 9 ) {
                    digitsA[i] -= 10;
                    carry = 1;
                } else {
                    carry = 0;
                }
            } while ( --i >= 0 );
        } while ( value != 0 );

        sb.setLength(0);

        if ( neg ) {
            sb.append('-');
        }

        // Leading zeros are skipped; if the first nonzero digit lies in the fraction, or there is
        // none, a single "0" stands for the integer part.
        for ( i = 0; i < 21 && digitsB[i] == 0; ++i );
        if ( i > 4 ) {
            sb.append('0');
        }
        while ( i < 5 ) {
            sb.append(digitsB[i++]);
        }

        // Trailing zeros are trimmed, and the point is written only when a nonzero fraction digit
        // remains.
        int n = 20;
        while ( n >= 0 && digitsB[n] == 0 ) {
            --n;
        }
        if ( n > 4 ) {
            sb.append('.');
        }
        for ( i = 5; i <= n; ++i ) {
            sb.append(digitsB[i]);
        }

        return sb.toString();
    }

    /**
     * Splits the elapsed milliseconds into days, hours, minutes and seconds; 90061000 ms gives "1d
     * 1h 1m ago", dropping seconds once days are shown. A future timestamp makes every part zero
     * or negative, so it yields "0s ago".
     */
    public static String timeAgo(long ts) {
        long delta = System.currentTimeMillis() - ts;

        long time = delta / 1000;
        long days = time / 86400;
        time -= days * 86400;
        long hours = time / 3600;
        time -= hours * 3600;
        long minutes = time / 60;
        time -= minutes * 60;
        long seconds = time;

        if ( days > 30 ) {
            return "more than 30 days ago";
        } else if ( days > 0 ) {
            return days + "d " + hours + "h " + minutes + "m ago";
        } else if ( hours > 0 ) {
            return hours + "h " + minutes + "m " + seconds + "s ago";
        } else if ( minutes > 0 ) {
            return minutes + "m " + seconds + "s ago";
        } else if ( seconds > 0 ) {
            return seconds + "s ago";
        } else {
            return "0s ago";
        }
    }
}
