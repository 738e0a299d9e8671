/*
 * Maps database BigDecimal values to Long and back, with null passing through both ways, through
 * static helpers that the interface methods call.
 */
package com.drarara.commons.sql.conversion;

import java.math.BigDecimal;

public class BigDecimal2LongConverter implements IDBConverter<BigDecimal, Long> {

  @Override
  public Long convertFromDB(BigDecimal pObject, Class<Long> expectedType) {
    return bigDecimal2Long(pObject);
  }

  @Override
  public BigDecimal convertToDB(Long pObject) {
    return long2BigDecimal(pObject);
  }
  
  public static Long bigDecimal2Long(BigDecimal data) {
    if(data == null) {
      return null;
    }
    // Any fractional part or a value beyond long range throws ArithmeticException; 12.0 gives 12.
    return data.longValueExact();
  }
  
  public static BigDecimal long2BigDecimal(Long data) {
    if(data == null) {
      return null;
    }
    return BigDecimal.valueOf(data.longValue());
  }

}
