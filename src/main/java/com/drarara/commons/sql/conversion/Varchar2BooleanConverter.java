/*
 * Maps a varchar flag to Boolean and back, writing "1" for true and "0" for false.
 */
package com.drarara.commons.sql.conversion;

public class Varchar2BooleanConverter implements IDBConverter<String, Boolean> {

  @Override
  public Boolean convertFromDB(String pObject, Class<Boolean> expectedType) {
    return cVarchar2Boolean(pObject);
  }

  @Override
  public String convertToDB(Boolean pObject) {
    return pObject == null ? null : cBoolean2Varchar(pObject);
  }

  public static String cBoolean2Varchar(boolean data) {
    if (data) {
      return "1";
    } else {
      return "0";
    }
  }

  public static boolean cVarchar2Boolean(String data) {
    // Only "1" is true; null, "0", "true" or " 1" all give false, so reading never returns null.
    return "1".equals(data);
  }

}
