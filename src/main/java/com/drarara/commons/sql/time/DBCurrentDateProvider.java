package com.drarara.commons.sql.time;

import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.util.lang.Assert;
import com.drarara.commons.util.time.CurrentDateProvider;

import java.util.Date;

import javax.sql.DataSource;

/**
 * This class provides the current time with the database's server time
 */
public class DBCurrentDateProvider implements CurrentDateProvider {

    private final DataSource dataSource;

    /**
     * Fails fast on a null data source so later calls never see one.
     */
    public DBCurrentDateProvider(final DataSource dataSource) {
        this.dataSource = Assert.assertArgumentNotNull(dataSource);
    }

    /**
     * Server Time in Milliseconds based on UTC Timezone
     */
    private long getTimeMillisFromUTC(final DataSource dataSource) {
        return DBMeta.getDialect(dataSource).getTime(dataSource);
    }

    /**
     * Each call queries the database through the dialect; any failure, including a checked one, is
     * rethrown unchecked.
     */
    @Override
    public Date getCurrentDate() {
        try {
            return new Date(getTimeMillisFromUTC(this.dataSource));
        } catch (Exception e) {
            throw new RuntimeException("Error retrieving DB Time", e);
        }
    }

}
