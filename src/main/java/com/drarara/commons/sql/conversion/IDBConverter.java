/*
 * Contract for turning a database value of type D into a Java value of type J and back;
 * NO_OP_CONVERTER passes values through unchanged.
 */
package com.drarara.commons.sql.conversion;

public interface IDBConverter<D, J> {
  static IDBConverter<Object, Object> NO_OP_CONVERTER= new NoOpConverter<>();
  
  public J convertFromDB(D pObject, Class<J> expectedType);
  
  public D convertToDB(J pObject);
  
}
