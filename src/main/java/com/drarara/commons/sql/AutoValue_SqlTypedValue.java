package com.drarara.commons.sql;

import javax.annotation.Nullable;

@javax.annotation.Generated(
    value = "com.google.auto.value.processor.AutoValueProcessor")
final class AutoValue_SqlTypedValue extends SqlTypedValue {

  private final @Nullable Object value;

  private final int _type;

  private final String _typeName;

  AutoValue_SqlTypedValue(
      @Nullable Object value,
      int _type,
      String _typeName) {
    this.value = value;
    this._type = _type;
    if (_typeName == null) {
      throw new NullPointerException("Null _typeName");
    }
    this._typeName = _typeName;
  }

  @Nullable
  @Override
  public Object value() {
    return value;
  }

  @Override
  int _type() {
    return _type;
  }

  @Override
  String _typeName() {
    return _typeName;
  }

  @Override
  public String toString() {
    return "SqlTypedValue{"
        + "value=" + value
        + ", "
        + "_type=" + _type
        + ", "
        + "_typeName=" + _typeName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SqlTypedValue) {
      SqlTypedValue that = (SqlTypedValue) o;
      return ((this.value == null) ? (that.value() == null) : this.value.equals(that.value()))
          && this._type == that._type()
          && this._typeName.equals(that._typeName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (value == null) ? 0 : value.hashCode();
    h$ *= 1000003;
    h$ ^= _type;
    h$ *= 1000003;
    h$ ^= _typeName.hashCode();
    return h$;
  }
}
