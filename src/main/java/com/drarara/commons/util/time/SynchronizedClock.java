package com.drarara.commons.util.time;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;

/**
 * A clock that lets one thread at a time read the clock it wraps.
 */
public final class SynchronizedClock extends Clock {

    private final Clock clock;

    private SynchronizedClock(Clock clock) {
        this.clock = clock;
    }

    public static Clock create(Clock clock) {
        return new SynchronizedClock(clock);
    }

    @Override
    public synchronized ZoneId getZone() {
        return clock.getZone();
    }

    @Override
    public synchronized Clock withZone(ZoneId zone) {
        // The zoned clock is wrapped again so it stays synchronized too.
        return create(clock.withZone(zone));
    }

    @Override
    public synchronized Instant instant() {
        // The lock is this wrapper, so reads through different wrappers of one clock can still
        // overlap.
        return clock.instant();
    }
}
