/*
 * Identity converter: both directions return the value they are given, for columns whose database
 * and Java types already match; IDBConverter.NO_OP_CONVERTER is one instance.
 */
package com.drarara.commons.sql.conversion;

import com.drarara.commons.util.annotations.ParametersAndReturnValuesAreNonnullByDefault;

@ParametersAndReturnValuesAreNonnullByDefault
public class NoOpConverter<T> implements IDBConverter<T, T> {
  
  public NoOpConverter(){}

  @Override
  public T convertFromDB(T dbValue, Class<T> expectedType) {
    return dbValue;
  }

  @Override
  public T convertToDB(T javaValue) {
    return javaValue;
  }
  
}
