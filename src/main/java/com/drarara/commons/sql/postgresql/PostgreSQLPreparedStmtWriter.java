/*
 * Overrides setValue to bind a parameter through setObject alone, leaving pType unused so the
 * driver chooses the SQL type.
 */
package com.drarara.commons.sql.postgresql;

import com.drarara.commons.sql.std.PassThroughWriter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PostgreSQLPreparedStmtWriter extends PassThroughWriter {

	@Override
	public void setValue(PreparedStatement pStmt, int pPos, Object pValue, int pType) throws SQLException {
		pStmt.setObject(pPos, pValue);
	}

}
