package com.drarara.commons.sql.time;

import com.google.common.base.Preconditions;
import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.meta.SQLDialect;
import com.drarara.commons.util.time.SynchronizedClock;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

import javax.sql.DataSource;

/**
 * A clock fixed to UTC whose every instant comes from a database round trip via the data source's
 * dialect.
 */
public class UtcDbClock extends Clock {

    private final DataSource dataSource;

    private UtcDbClock(final DataSource dataSource) {
        this.dataSource = Preconditions.checkNotNull(dataSource);
    }

    /**
     * Create a DataBase {@link Clock}.
     *
     * @param dataSource The data source from which to read the current time
     * @return The database clock
     */
    public static Clock createDbClock(final DataSource dataSource) {
        return new UtcDbClock(dataSource);
    }

    /**
     * Create a DataBase {@link Clock}.<br>
     * This clock is synchronized.
     *
     * @param dataSource The data source from which to read the current time
     * @return The database clock
     */
    public static Clock createDbSyncrhonizedClock(final DataSource dataSource) {
        return SynchronizedClock.create(new UtcDbClock(dataSource));
    }

    @Override
    public ZoneId getZone() {
        return ZoneOffset.UTC;
    }

    /**
     * @throws UnsupportedOperationException If the target Zone is different from {@link #getZone()}
     */
    @Override
    public Clock withZone(final ZoneId zone) {
        if (zone.equals(getZone())) {
            return this;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Database time is taken as milliseconds since the epoch in UTC, so sub-millisecond precision
     * is never available.
     */
    @Override
    public Instant instant() {
        return Instant.ofEpochMilli(getTimeMillisFromUTC());
    }

    private long getTimeMillisFromUTC() {
        return dialect().getTime(dataSource);
    }

    private SQLDialect dialect() {
        return DBMeta.getDialect(dataSource);
    }

}
