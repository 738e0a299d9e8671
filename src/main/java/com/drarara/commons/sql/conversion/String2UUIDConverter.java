/*
 * Stores UUIDs as strings, with null passing through both ways.
 */
package com.drarara.commons.sql.conversion;

import java.util.UUID;

public class String2UUIDConverter implements IDBConverter<String, UUID> {

  @Override
  public UUID convertFromDB(String pObject, Class<UUID> expectedType) {
    if(pObject == null) {
      return null;
    }
    return UUID.fromString(pObject);
  }

  @Override
  public String convertToDB(UUID pObject) {
    if(pObject == null) {
      return null;
    }
    // Written in uppercase; UUID.fromString accepts either case, so reading the value back gives
    // an equal UUID.
    return pObject.toString().toUpperCase();
  }

}
