package com.drarara.commons.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface IResultSetReader {
  /**
   * Sentinel for assumedSqlType when no type is expected.
   */
  int GUESS_TYPE = Integer.MIN_VALUE;

  Object getValue(ResultSet rs, int pos, int assumedSqlType, int realSqlType) throws SQLException;
}
