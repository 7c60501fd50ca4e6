/*
 * Checks GeoUtil's fixed-point helpers, where 65536 is 1.0, as formatDecimal's results show.
 */
package com.belrera.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoUtilTest {

    @Test
    public void sineTableCoversTheFullTurnWithSigns() {
        assertEquals(0, GeoUtil.sin(0));
        // A quarter turn is 23040 angle units, so 46080 is half a turn, 69120 three quarters and
        // 92160 a full turn.
        assertEquals(65536, GeoUtil.sin(23040));
        assertEquals(65536, GeoUtil.cos(0));
        assertEquals(0, GeoUtil.sin(46080));
        assertEquals(-65536, GeoUtil.sin(69120));
        assertEquals(-GeoUtil.sin(5000), GeoUtil.sin(-5000));
        assertEquals(GeoUtil.sin(5000), GeoUtil.sin(5000 + 92160));
    }

    @Test
    public void distanceIsScaledAndRefusesFarPoints() {
        // 3-4-5 triangle: 5 map units times the fixed factor, in 16.16.
        assertEquals((int) (5 * 0.5643463134765625d * 65536.0d), GeoUtil.distance(0, 0, 3, 4));
        assertEquals(0, GeoUtil.distance(7, 7, 7, 7));
        // Points 10001 units apart along x give -1 instead of a distance.
        assertEquals(-1, GeoUtil.distance(0, 0, 10001, 0));
    }

    @Test
    public void fixedPointSquareRootAndDecimalText() {
        assertEquals(2 * 65536, GeoUtil.sqrt(4 * 65536), 2);
        // 98304 is 1.5 times 65536, and 16384 is a quarter of it.
        assertEquals("1.5", GeoUtil.formatDecimal(98304));
        assertEquals("-2", GeoUtil.formatDecimal(-2 * 65536));
        assertEquals("0.25", GeoUtil.formatDecimal(16384));
    }
}
