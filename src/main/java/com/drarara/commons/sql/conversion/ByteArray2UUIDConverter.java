/*
 * Maps a 16-byte database value to UUID and back, checking the length here and leaving the byte
 * layout to ConversionUtils.
 */
package com.drarara.commons.sql.conversion;

import com.drarara.commons.util.conversion.ConversionUtils;

import java.util.UUID;

public class ByteArray2UUIDConverter implements IDBConverter<byte[], UUID> {

  @Override
  public UUID convertFromDB(byte[] pObject, Class<UUID> expectedType) {
    return byteArray2UUID(pObject);
  }

  @Override
  public byte[] convertToDB(UUID pObject) {
    return uuid2ByteArray(pObject);
  }
  
  private static UUID byteArray2UUID(byte[] data){
    // A null array skips the check and goes straight to ConversionUtils; a 15- or 17-byte array
    // throws.
    if(data != null && data.length != 16){
      throw new RuntimeException("Failed to convert byte[] data " + data + " to UUID: length of byte array must be 16 not "+data.length);
    }
    return ConversionUtils.byteArray2UUID(data);
  }

  private static byte[] uuid2ByteArray(UUID uuid){
    return ConversionUtils.uuid2ByteArray(uuid);
  }

}
