package com.drarara.commons.sql.conversion;

import java.sql.Date;
import java.time.LocalDate;

public class SqlDate2LocalDateConverter implements IDBConverter<java.sql.Date, java.time.LocalDate> {

  @Override
  public LocalDate convertFromDB(java.sql.Date dbValue, Class<LocalDate> expectedType) {
    // No null check here: a null database value throws NullPointerException.
    return dbValue.toLocalDate();
  }

  @Override
  public Date convertToDB(LocalDate javaValue) {
    // Date.valueOf rejects null with NullPointerException.
    return Date.valueOf(javaValue);
  }
  
}
