/*
 * Reads a database BLOB, given as Object and cast to Blob, into a byte array and frees the Blob;
 * byte arrays go to the database unchanged.
 */
package com.drarara.commons.sql.conversion;

import java.sql.Blob;
import java.sql.SQLException;

public class Blob2ByteArrayConverter implements IDBConverter<Object, byte[]> {

  @Override
  public byte[] convertFromDB(Object pObject, Class<byte[]> expectedType) {
    if (pObject == null) {
      return null;
    } else {
      Blob blob = (Blob) pObject;
      try {
        // The int cast below would cut off a longer length, so such BLOBs are freed and rejected
        // first.
        if (blob.length() > Integer.MAX_VALUE) {
          blob.free();
          throw new RuntimeException("BLOB is too long");
        }
        // Blob positions start at 1, so this reads the whole content.
        byte[] result = blob.getBytes(1, (int) blob.length());
        blob.free();
        return result;
      } catch (SQLException e) {
        throw new RuntimeException("Error while reading clob content", e);
      }
    }
  }

  @Override
  public Object convertToDB(byte[] pObject) {
    return pObject;
  }

}
