package com.drarara.commons.sql.sqlserver;

import com.drarara.commons.sql.IPreparedStmtWriter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import javax.annotation.Nullable;

/**
 * The <code>SQLServerPreparedStmtWriter</code> is a
 * {@link IPreparedStmtWriter}
 * implementation for SQLServer.
 */
public class SQLServerPreparedStmtWriter implements IPreparedStmtWriter {

    @Override
    public void setValue(PreparedStatement statement, int pos, @Nullable Object value, int type) throws SQLException {
        // An empty string is bound as null, so an empty value and a missing value are stored the
        // same way.
        if ("".equals(value)) value = null;
        // A null VARBINARY is bound with its declared type; every other value, null or not, is
        // bound without a type, so the driver infers it.
        if (type == Types.VARBINARY && value == null) {
            // A null binary value is bound with its explicit SQL type
            statement.setObject(pos, value, type);
        } else {
            statement.setObject(pos, value);
        }
    }
}
