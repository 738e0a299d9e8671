package com.drarara.commons.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Stream helpers.
 */
public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Reads the whole stream as text in the given charset, then closes it.
     */
    public static String toString(InputStream stream, String charset) {
        // The try closes the given stream even when reading fails.
        try (InputStream in = stream) {
            // An unknown charset name throws UnsupportedEncodingException, an IOException, so it
            // comes out unchecked.
            return new String(in.readAllBytes(), charset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Closes the stream, if any, ignoring a failure to close.
     */
    public static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
