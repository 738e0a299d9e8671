/*
 * Reads a column using the driver's default Java mapping, with no conversion of its own.
 */
package com.drarara.commons.sql.std;

import com.drarara.commons.sql.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Passthrough reader.
 *
 */
public class PassThroughReader implements IResultSetReader {

    public PassThroughReader() {
    }

    @Override
    public Object getValue(final ResultSet pRs, final int pPos, final int pRsMetaType, final int pRequestedJDBCType) throws SQLException {
        // Both type codes go unused; only the position matters.
        return pRs.getObject(pPos);
    }
}
