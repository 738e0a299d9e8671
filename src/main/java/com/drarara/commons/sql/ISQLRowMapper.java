/*
 * Turns the current row of an SQLResultSet into one object of type T.
 */
package com.drarara.commons.sql;

public interface ISQLRowMapper<T> {

  T mapRow(SQLResultSet rs);

}
