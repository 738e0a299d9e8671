package com.drarara.commons.util.time;

/**
 * An elapsed time, written for logs: 3723004 milliseconds give "1h 2min 3s 4ms".
 */
public final class Duration {

    private final long milliseconds;

    private Duration(long milliseconds) {
        this.milliseconds = milliseconds;
    }

    public static Duration fromMilliseconds(long milliseconds) {
        return new Duration(milliseconds);
    }

    /**
     * Units that are zero are left out, except a zero duration which gives "0ms".
     */
    @Override
    public String toString() {
        // Hours are not capped at 24, so 90000000 ms gives "25h"; negative values give negative
        // parts, -1500 ms being "-1s -500ms".
        final long[] amounts = {milliseconds / 3_600_000, milliseconds / 60_000 % 60, milliseconds / 1000 % 60,
                milliseconds % 1000};
        final String[] units = {"h", "min", "s", "ms"};
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] != 0) {
                text.append(text.length() == 0 ? "" : " ").append(amounts[i]).append(units[i]);
            }
        }
        return text.length() == 0 ? "0ms" : text.toString();
    }
}
