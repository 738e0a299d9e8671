package com.drarara.commons.sql.mappers;

import com.drarara.commons.sql.ISQLRowMapper;
import com.drarara.commons.sql.SQLResultSet;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Maps the current row of the result set to a list.
 * </p>
 */
public class ToListRowMapper implements ISQLRowMapper<List<Object>> {
  @Override
  public List<Object> mapRow(SQLResultSet pRs) {
    List<Object> result = new ArrayList<Object>();
    // Column count is taken from the ordered column names; an empty result gives an empty list.
    for (int i = 0; i < pRs.getOrderedColumnNames().size(); i++) {
      // The list is 0-based but JDBC columns are 1-based: list entry 0 holds column 1.
      result.add(pRs.getObject(i + 1));
    }
    return result;
  }
}
