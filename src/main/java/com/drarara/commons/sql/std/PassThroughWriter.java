/*
 * Binds a parameter through the driver's default mapping for the value's Java class, with no
 * conversion.
 */
package com.drarara.commons.sql.std;

import com.drarara.commons.sql.IPreparedStmtWriter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Passthrough writer.
 *
 */
public class PassThroughWriter implements IPreparedStmtWriter {

    @Override
    public void setValue(final PreparedStatement pStmt, final int pPos, final Object pValue, final int pType) throws SQLException {
        // The pType code is ignored here.
        pStmt.setObject(pPos, pValue);
    }
}
