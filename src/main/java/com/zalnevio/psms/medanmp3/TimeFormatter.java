/*
 * Turns milliseconds into minutes and two-digit seconds text.
 */
package com.zalnevio.psms.medanmp3;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    // Milliseconds as "m:ss"
    public static String format(int ms) {
        // Negative input clamps to 0, and any leftover milliseconds are dropped, so 61500 becomes
        // 61 seconds and prints as 1:01.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
