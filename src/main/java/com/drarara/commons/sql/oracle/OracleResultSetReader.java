package com.drarara.commons.sql.oracle;

import com.drarara.commons.sql.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class OracleResultSetReader implements IResultSetReader {

	@Override
	public Object getValue(final ResultSet pRs, final int pPos, final int pRsMetaType, final int pRequestedJDBCType) throws SQLException {
		int typeToUse = pRequestedJDBCType;
		// GUESS_TYPE means no type was requested, so the result set's own column type is used.
		if (typeToUse == GUESS_TYPE) {
			typeToUse = pRsMetaType;
		}
		switch (typeToUse) {
		// These negative codes are treated as timestamp variants here.
		case -100:
		case -101:
		case -102:
			return pRs.getTimestamp(pPos);
		// These codes are read as strings rather than as interval objects.
		case -103:
		case -104:
			// Note : we do not use the interval but default to string value.
			return pRs.getString(pPos);
		case Types.DATE:
			return pRs.getDate(pPos);
		case Types.TIMESTAMP:
			// No timezones, date and timestamp types are equivalent.
			return pRs.getTimestamp(pPos);
		}
		return pRs.getObject(pPos);
	}
}
