package com.drarara.commons.sql;

/**
 * Callback that processes the rows of an {@link SQLResultSet}.
 */
public interface SQLResultSetProcessor {
	void processResultSet(final SQLResultSet pResultSet);
}
