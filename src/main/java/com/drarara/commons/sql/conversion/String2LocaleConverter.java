/*
 * Maps a string column to Locale and back; reading leaves parsing and null handling to
 * ConversionUtils, writing uses Locale.toString.
 */
package com.drarara.commons.sql.conversion;

import com.drarara.commons.util.conversion.ConversionUtils;

import java.util.Locale;

public class String2LocaleConverter implements IDBConverter<String, Locale> {

  @Override
  public Locale convertFromDB(String pObject, Class<Locale> expectedType) {
    return ConversionUtils.convertStringToLocale(pObject);
  }

  @Override
  public String convertToDB(Locale pObject) {
    if(pObject == null) {
      return null;
    }
    // Locale.toString gives forms such as en_US.
    return pObject.toString();
  }

}
