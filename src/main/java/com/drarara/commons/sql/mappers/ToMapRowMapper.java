package com.drarara.commons.sql.mappers;

import com.drarara.commons.sql.ISQLRowMapper;
import com.drarara.commons.sql.SQLResultSet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Maps the current row to a map for which keys are the column name.
 * </p>
 */
public class ToMapRowMapper implements ISQLRowMapper<Map<String, Object>> {

  /**
   * A singleton instance of the map row mapper.
   *
   */
  private static final ToMapRowMapper INSTANCE = new ToMapRowMapper();

  /**
   * <p>
   * Returns the singleton instance of the mapper.
   * </p>
   *
   * @return The singleton instance.
   */
  public static ToMapRowMapper instance() {
    return INSTANCE;
  }

  private ToMapRowMapper() {
    // Empty default contructor.
  }

  @Override
  public Map<String, Object> mapRow(SQLResultSet pRs) {
    // LinkedHashMap keeps keys in column order; two columns with the same name collapse into one
    // key, the later value winning.
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    List<String> colNames = pRs.getOrderedColumnNames();
    for (int i = 0; i < colNames.size(); i++) {
      // Key i pairs with JDBC column i + 1, e.g. the name at index 0 maps to the value of column
      // 1.
      result.put(pRs.getOrderedColumnNames().get(i), pRs.getObject(i + 1));
    }
    return result;
  }

}
