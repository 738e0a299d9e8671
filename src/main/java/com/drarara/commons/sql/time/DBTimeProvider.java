package com.drarara.commons.sql.time;

import com.drarara.commons.sql.ITransactionCallback;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.util.time.AbstractTimeProvider;

import java.sql.Connection;

import javax.sql.DataSource;

/**
 * DB Time provider.
 * To compute the time it retrieves the db time as UTC millis since epoch.
 */
public class DBTimeProvider extends AbstractTimeProvider {

	private final DataSource mDataSource;
	/**
	 * Only stored and exposed here; currentTimeMillis never reads it.
	 */
	private boolean mFailOnComputeOffsetErrors = false; 

	/**
	 * @return the failOnComputeOffsetErrors
	 */
	public boolean isFailOnComputeOffsetErrors() {
		return mFailOnComputeOffsetErrors;
	}
	/**
	 * @param failOnComputeOffsetErrors the failOnComputeOffsetErrors to set
	 */
	public void setFailOnComputeOffsetErrors(boolean failOnComputeOffsetErrors) {
		mFailOnComputeOffsetErrors = failOnComputeOffsetErrors;
	}
	
	public DBTimeProvider(DataSource ds) {
		mDataSource = ds;
	}

	private long getTimeMillisFromUTC(DataSource pDataSource) {
		// Each call runs its own transaction through SQLUtils, so every time read costs one
		// database round trip.
		return SQLUtils.execute(pDataSource, new ITransactionCallback<Long>() {

			@Override
			public Long doInTransaction(Connection pConnection) {
				// The dialect is resolved from this connection on every call.
				return DBMeta.getDialect(pConnection).getTime(pConnection);
			}
		});
	}

	@Override
	public long currentTimeMillis() {
		try {
			// Retrieve time in UTC format
			return getTimeMillisFromUTC(mDataSource);
		} catch (Exception e) {
			// Any failure in getting or running the dialect's time query is rethrown unchecked, so
			// callers of currentTimeMillis never get a checked exception.
			throw new RuntimeException("Error retrieving DB Time", e);
		}
	}
	
}
