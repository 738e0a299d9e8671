/*
 * Binds statement parameters for Oracle. InputStream values are bound with setBinaryStream, and
 * every other value goes to the PassThroughWriter default together with its requested JDBC type.
 */
package com.drarara.commons.sql.oracle;

import com.drarara.commons.sql.std.PassThroughWriter;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class OraclePreparedStmtWriter extends PassThroughWriter {

	@Override
	public void setValue(final PreparedStatement pStmt, final int pPos, final Object pValue, final int pType) throws SQLException {
		if (pValue instanceof InputStream) {
			pStmt.setBinaryStream(pPos, (InputStream) pValue);
		} else {
			super.setValue(pStmt, pPos, pValue, pType);
		}
	}

}
