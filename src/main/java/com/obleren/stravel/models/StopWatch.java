/*
 * Times with SystemClock.elapsedRealtime, so changes to the wall clock do not affect it. start
 * overwrites only the start time, so calling start after stop begins a new count rather than
 * resuming the old one.
 */
package com.obleren.stravel.models;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Measures a journey's time on the clock that keeps counting while the device sleeps.
 */
public class StopWatch {
    private long startTime = 0;
    private long stopTime = 0;
    private boolean running = false;

    public void start() {
        startTime = SystemClock.elapsedRealtime();
        running = true;
    }

    public void stop() {
        stopTime = SystemClock.elapsedRealtime();
        running = false;
    }

    /** Milliseconds since start, up to the stop once stopped. */
    private long elapsed() {
        // Before start both fields are 0 and running is false, so the result is 0.
        return (running ? SystemClock.elapsedRealtime() : stopTime) - startTime;
    }

    public long getElapsedTimeSecs() {
        // Integer division truncates, e.g. 1999 ms gives 1 second.
        return elapsed() / 1000;
    }

    /** The elapsed time in a SimpleDateFormat pattern, e.g. "HH : mm : ss" gives "01 : 02 : 03". */
    public String getElapsedTime(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.UK);
        // The duration is formatted as a date at UTC, so no time zone offset is added. Hours wrap
        // past a day, e.g. 25 hours with "HH" shows "01".
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(elapsed()));
    }
}
