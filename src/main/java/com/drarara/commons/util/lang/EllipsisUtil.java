package com.drarara.commons.util.lang;

/**
 * Shortens text for display.
 */
public final class EllipsisUtil {

    private static final String ELLIPSIS = "...";

    private EllipsisUtil() {
    }

    /**
     * Text longer than maxLength is cut and ends with "...", the whole being maxLength long.
     */
    public static String ellipsisEnd(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        // With maxLength 10, 7 characters are kept before "...". A null text throws.
        return text.substring(0, Math.max(0, maxLength - ELLIPSIS.length())) + ELLIPSIS;
    }
}
