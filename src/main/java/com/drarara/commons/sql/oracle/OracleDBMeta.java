/*
 * Describes an Oracle database for the shared metadata model, pairing the reported product name
 * and version with Oracle-specific result-set reading and parameter writing.
 */
package com.drarara.commons.sql.oracle;

import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.meta.DBType;

public class OracleDBMeta extends DBMeta {

	public OracleDBMeta(final String pProductName, final String pProductVersion) {
		super(DBType.ORACLE, pProductName, pProductVersion, new OracleResultSetReader(), new OraclePreparedStmtWriter());
	}

}
