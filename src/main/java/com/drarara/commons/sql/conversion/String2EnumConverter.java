package com.drarara.commons.sql.conversion;

public class String2EnumConverter implements IDBConverter<String, Enum> {

  /**
   * The raw Enum type is used because the generic IDBConverter cannot express
   * the concrete enum type; it is given by the expectedType parameter.
   */
  @Override
  public Enum convertFromDB(String pObject, Class<Enum> expectedType) {
    if(pObject == null) {
      return null;
    }
    // expectedType gives the concrete enum class; a string that matches no constant name exactly,
    // case included, throws IllegalArgumentException.
    return Enum.valueOf(expectedType, pObject);
  }

  @Override
  public String convertToDB(Enum pObject) {
    return enumToString(pObject);
  }

  public static String enumToString(Enum<?> pObject) {
    if (pObject == null) {
      return null;
    }
    else {
      // name() is used rather than toString() so the stored value round-trips through
      // Enum.valueOf.
      return pObject.name();
    }
  }
}
