package com.drarara.commons.sql;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class SQLParamValues {

  private class SQLParamValue {
    Object mValue;
    int mType;

    @Override
    public String toString() {
      return mValue + "(" + mType + ")";
    }

  }

  /**
   * Keyed by parameter name; a later addParam for the same name overwrites value and type.
   */
  Map<String, SQLParamValue> mParamValues = new HashMap<String, SQLParamValue>();


  /**
   * Add a param to the list for later binding
   * 
   * @param pName
   *            The param value name
   * @param pValue
   *            The param value
   * @param pType
   *            The param value type
   */
  void addParam(final String pName, final Object pValue, final int pType) {
    // A null name is silently ignored.
    if (pName != null) {
      SQLParamValue val = mParamValues.get(pName);
      if (val == null) {
        val = new SQLParamValue();
      }
      val.mValue = pValue;
      val.mType = pType;
      mParamValues.put(pName, val);
    }
  }

  /**
   * The getters and setters throw NullPointerException for a name that was never added.
   */
  Object getValue(String pName) {
    return mParamValues.get(pName).mValue;
  }

  void setValue(String pName, Object pValue) {
    mParamValues.get(pName).mValue = pValue;
  }

  int getType(String pName) {
    return mParamValues.get(pName).mType;
  }

  void setType(String pName, int pType) {
    mParamValues.get(pName).mType = pType;
  }

  Set<String> getParamNames() {
    return mParamValues.keySet();
  }

  @Override
  public String toString() {
    return mParamValues.toString();
  }

}
