package com.drarara.commons.sql.postgresql;

import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.meta.DBType;
import com.drarara.commons.sql.std.PassThroughReader;

/**
 * Specialization of {@link DBMeta} for PostgreSQL
 * 
 */
public class PostgreSQLDBMeta extends DBMeta {
	/**
	 * Instantiates a new PostgreSQL database meta.
	 *
	 * @param pDbProductName
	 *            the database product name
	 * @param pProductVersion
	 *            the database product version
	 */
	public PostgreSQLDBMeta(String pDbProductName, String pProductVersion) {
		// The result set reader and prepared statement writer are created per instance here; the
		// dialect is the one DBType.POSTGRESQL holds.
		super(DBType.POSTGRESQL, pDbProductName, pProductVersion,
				new PassThroughReader(),
				new PostgreSQLPreparedStmtWriter());
	}

}
