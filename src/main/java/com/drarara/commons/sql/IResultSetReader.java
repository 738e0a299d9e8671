package com.drarara.commons.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface IResultSetReader {
  /**
   * Sentinel for requestedSqlType when no type is requested.
   */
  int GUESS_TYPE = Integer.MIN_VALUE;

  Object getValue(ResultSet rs, int pos, int rsMetaType, int requestedSqlType) throws SQLException;
}
