/*
 * Describes one argument of a stored-procedure call: its direction, value, optional SQL type code
 * and optional type name. Instances come only from the static factories, and the value stays
 * mutable so an output can be read back after execution.
 */
package com.drarara.commons.sql;

public class CallParam {

  enum ParamType {
    IN,
    OUT,
    IN_OUT
  }

  private ParamType mParamType = ParamType.IN;
  private Object    mValue;
  private Integer   mSQLType;
  private String    mTypeName;

  private CallParam(Object pValue, ParamType pParamType, Integer pSQLType, String pTypeName) {
    mValue = pValue;
    mParamType = pParamType;
    mSQLType = pSQLType;
    mTypeName = pTypeName;

  }

  /**
   * With no SQL type code, CallableStatementUtil binds the value without a type and leaves the
   * type choice to the driver.
   */
  public static CallParam inParam(Object pInValue) {
    return new CallParam(pInValue, ParamType.IN, null, null);
  }

  public static CallParam inParam(Object pInValue, int pSQLType) {
    return new CallParam(pInValue, ParamType.IN, pSQLType, null);
  }

  /**
   * There is no input value here, and the type code is required because the output parameter is
   * registered with it.
   */
  public static CallParam outParam(int pSQLType) {
    return new CallParam(null, ParamType.OUT, pSQLType, null);
  }

  public static CallParam inOutParam(Object pInValue, int pSQLType) {
    return new CallParam(pInValue, ParamType.IN_OUT, pSQLType, null);
  }

  public ParamType getParamType() {
    return mParamType;
  }

  public Object getValue() {
    return mValue;
  }

  public void setValue(Object pValue) {
    this.mValue = pValue;
  }

  public Integer getSQLType() {
    return mSQLType;
  }

  public String getTypeName() {
    return mTypeName;
  }

  public void setTypeName(String pTypeName) {
    this.mTypeName = pTypeName;
  }

}
