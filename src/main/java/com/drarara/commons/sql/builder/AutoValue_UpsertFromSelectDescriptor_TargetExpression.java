/*
 * Immutable holder for a target expression's type and string value, checked non-null when
 * constructed. Its equality accepts any TargetExpression, comparing through the accessors.
 */
package com.drarara.commons.sql.builder;

/**
 * Value class: equality and hash use type and value, both non-null.
 */
final class AutoValue_UpsertFromSelectDescriptor_TargetExpression extends UpsertFromSelectDescriptor.TargetExpression {

  private final UpsertFromSelectDescriptor.TargetExpression.TargetExpressionType type;

  private final String value;

  AutoValue_UpsertFromSelectDescriptor_TargetExpression(
      UpsertFromSelectDescriptor.TargetExpression.TargetExpressionType type,
      String value) {
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (value == null) {
      throw new NullPointerException("Null value");
    }
    this.value = value;
  }

  @Override
  public UpsertFromSelectDescriptor.TargetExpression.TargetExpressionType type() {
    return type;
  }

  @Override
  public String value() {
    return value;
  }

  @Override
  public String toString() {
    return "TargetExpression{"
        + "type=" + type + ", "
        + "value=" + value
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matching on the abstract type lets another TargetExpression implementation with the same
    // type and value compare equal.
    if (o instanceof UpsertFromSelectDescriptor.TargetExpression) {
      UpsertFromSelectDescriptor.TargetExpression that = (UpsertFromSelectDescriptor.TargetExpression) o;
      return this.type.equals(that.type())
          && this.value.equals(that.value());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field multiplies by 1000003 and XORs in the field's hash. After
    // the first step h is 1000003; later multiplications wrap around in int arithmetic, which is
    // expected.
    int h = 1;
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= this.value.hashCode();
    return h;
  }

}
