/*
 * Maps database BigDecimal values to Integer and back, with null passing through both ways; the
 * interface methods delegate to the static helpers.
 */
package com.drarara.commons.sql.conversion;

import java.math.BigDecimal;

public class BigDecimal2IntegerConverter implements IDBConverter<BigDecimal, Integer> {

  @Override
  public Integer convertFromDB(BigDecimal pObject, Class<Integer> expectedType) {
    return bigDecimal2Integer(pObject);
  }

  @Override
  public BigDecimal convertToDB(Integer pObject) {
    return integer2BigDecimal(pObject);
  }
  
  public static BigDecimal integer2BigDecimal(Integer data) {
    if(data == null) {
      return null;
    }
    return BigDecimal.valueOf(data.intValue());
  }
  
  public static Integer bigDecimal2Integer(BigDecimal data) {
    if(data == null) {
      return null;
    }
    // A whole number in int range converts, so 7.00 gives 7, while 7.5 or 3000000000 throws
    // ArithmeticException.
    return data.intValueExact();
  }

}
