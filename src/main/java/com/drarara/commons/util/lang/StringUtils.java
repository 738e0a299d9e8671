package com.drarara.commons.util.lang;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Puts the prefix at the start of every line: indent("a\nb", "  ") gives "  a\n  b".
     */
    public static String indent(String text, String prefix) {
        // A trailing newline also gets the prefix after it; a lone "\r" is not a line break.
        return prefix + text.replace("\n", "\n" + prefix);
    }

    /**
     * True when the text holds at least one character that is not white space.
     */
    public static boolean hasText(String text) {
        return text != null && !text.isBlank();
    }
}
