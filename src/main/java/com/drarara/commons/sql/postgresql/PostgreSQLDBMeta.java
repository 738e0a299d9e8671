package com.drarara.commons.sql.postgresql;

import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.meta.DBType;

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
		// The dialect, result set reader and prepared statement writer are created per instance
		// here, so each PostgreSQL meta carries its own set rather than a shared one.
		super(DBType.POSTGRESQL, pDbProductName, pProductVersion,
				new PostgreSQLDialect(), new PostreSQLResultSetReader(),
				new PostgreSQLPreparedStmtWriter());
	}

}
