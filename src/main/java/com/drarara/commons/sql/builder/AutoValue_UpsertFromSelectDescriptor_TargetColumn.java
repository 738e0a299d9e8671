/*
 * Immutable description of one target column: its name, the expression that feeds it, a key flag
 * and an update flag, with value equality. The Builder records in set$0 which boolean flags were
 * set, since a primitive cannot be null. autoBuild requires the name, the expression and both
 * flags, and names every missing one. The builder's getters let TargetColumn.Builder.build fill in
 * defaults before calling autoBuild.
 */
package com.drarara.commons.sql.builder;

import java.util.Optional;

final class AutoValue_UpsertFromSelectDescriptor_TargetColumn extends UpsertFromSelectDescriptor.TargetColumn {

  private final String name;

  private final UpsertFromSelectDescriptor.TargetExpression expression;

  private final boolean keyColumn;

  private final boolean shouldUpdate;

  /**
   * The constructor has no null checks; its caller, autoBuild, has already refused a null name or
   * expression.
   */
  private AutoValue_UpsertFromSelectDescriptor_TargetColumn(
      String name,
      UpsertFromSelectDescriptor.TargetExpression expression,
      boolean keyColumn,
      boolean shouldUpdate) {
    this.name = name;
    this.expression = expression;
    this.keyColumn = keyColumn;
    this.shouldUpdate = shouldUpdate;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public UpsertFromSelectDescriptor.TargetExpression expression() {
    return expression;
  }

  @Override
  public boolean keyColumn() {
    return keyColumn;
  }

  @Override
  public boolean shouldUpdate() {
    return shouldUpdate;
  }

  @Override
  public String toString() {
    return "TargetColumn{"
        + "name=" + name + ", "
        + "expression=" + expression + ", "
        + "keyColumn=" + keyColumn + ", "
        + "shouldUpdate=" + shouldUpdate
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UpsertFromSelectDescriptor.TargetColumn) {
      UpsertFromSelectDescriptor.TargetColumn that = (UpsertFromSelectDescriptor.TargetColumn) o;
      return (this.name.equals(that.name()))
           && (this.expression.equals(that.expression()))
           && (this.keyColumn == that.keyColumn())
           && (this.shouldUpdate == that.shouldUpdate());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hash = 1;
    hash *= 1000003;
    hash ^= this.name.hashCode();
    hash *= 1000003;
    hash ^= this.expression.hashCode();
    hash *= 1000003;
    // Booleans contribute 1231 or 1237, the same constants Boolean.hashCode uses.
    hash ^= this.keyColumn ? 1231 : 1237;
    hash *= 1000003;
    hash ^= this.shouldUpdate ? 1231 : 1237;
    return hash;
  }

  static final class Builder extends UpsertFromSelectDescriptor.TargetColumn.Builder {
    private String name;
    private UpsertFromSelectDescriptor.TargetExpression expression;
    private boolean keyColumn;
    private boolean shouldUpdate;
    /**
     * Bit 1 records that keyColumn was set and bit 2 that shouldUpdate was set, so 3 means both.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public UpsertFromSelectDescriptor.TargetColumn.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    /**
     * build() calls this getter to default the expression to the source column of the same name. A
     * column with no name and no expression therefore fails here with IllegalStateException.
     */
    @Override
    public String name() {
      if (name == null) {
        throw new IllegalStateException("Property \"name\" has not been set");
      }
      return name;
    }
    @Override
    public UpsertFromSelectDescriptor.TargetColumn.Builder expression(UpsertFromSelectDescriptor.TargetExpression expression) {
      if (expression == null) {
        throw new NullPointerException("Null expression");
      }
      this.expression = expression;
      return this;
    }
    /**
     * An Optional lets build() tell an unset expression from a set one and apply the default.
     */
    @Override
    Optional<UpsertFromSelectDescriptor.TargetExpression> expression() {
      if (expression == null) {
        return Optional.empty();
      } else {
        return Optional.of(expression);
      }
    }
    @Override
    public UpsertFromSelectDescriptor.TargetColumn.Builder keyColumn(boolean keyColumn) {
      this.keyColumn = keyColumn;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    boolean keyColumn() {
      // TargetColumn.builder() presets keyColumn to false, so through that entry point this check
      // does not throw.
      if ((set$0 & 1) == 0) {
        throw new IllegalStateException("Property \"keyColumn\" has not been set");
      }
      return keyColumn;
    }
    @Override
    public UpsertFromSelectDescriptor.TargetColumn.Builder shouldUpdate(boolean shouldUpdate) {
      this.shouldUpdate = shouldUpdate;
      set$0 |= (byte) 2;
      return this;
    }
    /**
     * Empty when the flag was never set, which lets build() default it to the opposite of
     * keyColumn.
     */
    @Override
    Optional<Boolean> shouldUpdate() {
      if ((set$0 & 2) == 0) {
        return Optional.empty();
      } else {
        return Optional.of(shouldUpdate);
      }
    }
    @Override
    UpsertFromSelectDescriptor.TargetColumn autoBuild() {
      // Example: with set$0 equal to 1 and no expression, the message is "Missing required
      // properties: expression shouldUpdate".
      if (set$0 != 3
          || name == null
          || expression == null) {
        StringBuilder missing = new StringBuilder();
        if (name == null) {
          missing.append(" name");
        }
        if (expression == null) {
          missing.append(" expression");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" keyColumn");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" shouldUpdate");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UpsertFromSelectDescriptor_TargetColumn(
          name,
          expression,
          keyColumn,
          shouldUpdate);
    }
  }

}
