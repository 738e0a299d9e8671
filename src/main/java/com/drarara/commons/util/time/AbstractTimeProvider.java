package com.drarara.commons.util.time;

/**
 * A source of the current time.
 */
public abstract class AbstractTimeProvider {

    /**
     * Milliseconds since January 1, 1970, 00:00:00 UTC.
     */
    public abstract long currentTimeMillis();
}
