package com.drarara.commons.sql.sqlserver;

import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.meta.DBType;
import com.drarara.commons.sql.std.PassThroughReader;

/**
 * Same pass-through reader as the Snowflake meta; only the type and the writer differ.
 */
public class SQLServerDBMeta extends DBMeta {

	public SQLServerDBMeta(final String pProductName, final String pProductVersion) {
		// Values are read as the driver gives them; the writer binds empty strings and null
		// binaries the way SQL Server needs.
		super(DBType.SQLSERVER, pProductName, pProductVersion, new PassThroughReader(), new SQLServerPreparedStmtWriter());
	}

}
