/*
 * Converts between java.sql.Timestamp and java.util.Date by their millisecond time, so Timestamp
 * nanoseconds below a millisecond are lost. A null input returns null.
 */
package com.drarara.commons.sql;

import java.sql.Timestamp;
import java.util.Date;

public abstract class SQLConversionUtils {

  public static Date sqlTimestamp2UtilDate(Timestamp data) {
    if (data == null) {
      return null;
    }     
    return new Date(data.getTime());
  }

  public static Timestamp utilDate2SqlTimestamp(Date data) {
    if (data == null) {
      return null;
    }
    return new Timestamp(data.getTime());
  }

}
