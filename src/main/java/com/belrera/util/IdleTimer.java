package com.belrera.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Supplies the local time shown in the tracker panel's clock box.
 */
public final class IdleTimer {
    private Calendar calendar;
    private final char[] clock = new char[5];

    public IdleTimer() {
    }

    /** Takes the phone's calendar in its default time zone; readClock uses it from then on. */
    public final void start() {
        calendar = Calendar.getInstance();
    }

    /** Returns the current local time as "HH:MM". */
    public final char[] readClock() {
        if (calendar == null) {
            start();
        }
        // The one calendar is reused; setTime moves it to the current instant on each call.
        calendar.setTime(new Date());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        clock[0] = (char) ('0' + hour / 10);
        clock[1] = (char) ('0' + hour % 10);
        clock[2] = ':';
        clock[3] = (char) ('0' + minute / 10);
        clock[4] = (char) ('0' + minute % 10);
        // The same five-char array comes back every time and the next call overwrites it, so keep
        // a copy if it must last.
        return clock;
    }
}
