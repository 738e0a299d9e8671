/*
 * Maps java.sql.Date to LocalDate and back through the JDK's own conversions, with null passing
 * through both ways.
 */
package com.drarara.commons.sql.conversion;

import java.sql.Date;
import java.time.LocalDate;

public class SqlDate2LocalDateConverter implements IDBConverter<java.sql.Date, java.time.LocalDate> {

  @Override
  public LocalDate convertFromDB(java.sql.Date dbValue, Class<LocalDate> expectedType) {
    return dbValue == null ? null : dbValue.toLocalDate();
  }

  @Override
  public Date convertToDB(LocalDate javaValue) {
    return javaValue == null ? null : Date.valueOf(javaValue);
  }
  
}
