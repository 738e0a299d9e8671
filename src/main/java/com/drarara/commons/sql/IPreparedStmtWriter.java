/*
 * Binds one value into a PreparedStatement position using a given SQL type code.
 */
package com.drarara.commons.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface IPreparedStmtWriter {


  void setValue(PreparedStatement stmt, int pos, Object value, int sqlType) throws SQLException;

}
