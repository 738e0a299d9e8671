package com.drarara.commons.sql.conversion;

import com.drarara.commons.sql.SQLConversionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Date;

public class SqlTimestamp2UtilDateConverter implements IDBConverter<Object, Date> {

  @Override
  public Date convertFromDB(Object object, Class<Date> expectedType) {
    if (object == null) {
      return null;
    }
    if (object instanceof Timestamp) {
      return SQLConversionUtils.sqlTimestamp2UtilDate((Timestamp) object);
    }
    // oracle.sql.TIMESTAMP is not a java.sql.Timestamp: convert it through its timestampValue() method
    if (object.getClass().getName().equals("oracle.sql.TIMESTAMP")) {
      Method method = lookupTimestampValueMethod(object);
      Timestamp tstamp;
      try {
        // Exceptions from timestampValue arrive wrapped in InvocationTargetException and are
        // rethrown unchecked.
        tstamp = (Timestamp) method.invoke(object);
        return SQLConversionUtils.sqlTimestamp2UtilDate(tstamp);
      } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        throw new RuntimeException(e);
      }
    }
    // Any other non-null type, such as another driver's timestamp class, is rejected.
    throw new RuntimeException("Unexpected object type");
  }

  private Method lookupTimestampValueMethod(Object object) {
    try {
      return object.getClass().getMethod("timestampValue");
    } catch (NoSuchMethodException | SecurityException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Object convertToDB(Date pObject) {
    return SQLConversionUtils.utilDate2SqlTimestamp(pObject);
  }

  /**
   * Converts a Java utilDate into a java.sql.Timestamp.
   * 
   * @param data
   *          The Java utilDate to convert.
   * @return The {@link java.sql.Timestamp} version of the value.
   */
  public static java.sql.Timestamp utilDate2SqlTimestamp(java.util.Date data) {
    return SQLConversionUtils.utilDate2SqlTimestamp(data);
  }
  
  /**
   * Converts a java.sql.Timestamp to a JAVA {@link java.util.Date}.
   * 
   * @param data
   *          The {@link java.sql.Timestamp} to convert.
   * @return The Java {@link java.util.Date} value of the given <code>data</code> 
   */
  public static java.util.Date sqlTimestamp2UtilDate(java.sql.Timestamp data) {
    return SQLConversionUtils.sqlTimestamp2UtilDate(data);
  }

}
