package net.mivorio.dev710560.app826327;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;

        seconds %= 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
