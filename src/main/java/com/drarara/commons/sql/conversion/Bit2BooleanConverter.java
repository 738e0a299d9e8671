/*
 * Maps a numeric bit column to Boolean and back; the interface methods check for null because the
 * static helpers take primitives.
 */
package com.drarara.commons.sql.conversion;

public class Bit2BooleanConverter implements IDBConverter<Number, Boolean> {

  @Override
  public Boolean convertFromDB(Number pObject, Class<Boolean> expectedType) {
    return pObject == null ? null : cBit2Boolean(pObject);
  }

  @Override
  public Number convertToDB(Boolean pObject) {
    return pObject == null ? null : cBoolean2Bit(pObject);
  }
  
  public static Number cBoolean2Bit(boolean data) {
    if (data) {
      return 1;
    } else {
      return 0;
    }
  }

  public static boolean cBit2Boolean(Number data) {
    // Only a value whose intValue is 1 counts as true, so 0, 2 and -1 give false, while a Double
    // 1.9 truncates to 1 and gives true.
    if (data.intValue() == 1) {
      return true;
    } else {
      return false;
    }
  }

}
