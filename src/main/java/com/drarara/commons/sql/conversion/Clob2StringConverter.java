/*
 * Reads a database CLOB, given as Object and cast to Clob, into a String and frees the Clob;
 * Strings go to the database unchanged.
 */
package com.drarara.commons.sql.conversion;

import java.sql.Clob;
import java.sql.SQLException;

public class Clob2StringConverter implements IDBConverter<Object, String> {

  @Override
  public String convertFromDB(Object pObject, Class<String> expectedType) {
    return clob2String(pObject);
  }
  
  public static String clob2String(Object pObject) {
    if (pObject == null) {
      return null;
    } else {
      Clob clob = (Clob) pObject;
      try {
        // The int cast below would cut off a longer length, so such CLOBs are freed and rejected
        // first.
        if (clob.length() > Integer.MAX_VALUE) {
          clob.free();
          throw new RuntimeException("CLOB is too long to fit in String");
        }
        // Clob positions start at 1, so this reads from the first character to the end.
        String result = clob.getSubString(1, (int) clob.length());
        clob.free();
        return result;
      } catch (SQLException e) {
        // Reading failures surface unchecked, so callers of clob2String need not handle
        // SQLException.
        throw new RuntimeException("Error while reading clob content", e);
      }
    }
  }

  @Override
  public Object convertToDB(String pObject) {
    return pObject;
  }

}
