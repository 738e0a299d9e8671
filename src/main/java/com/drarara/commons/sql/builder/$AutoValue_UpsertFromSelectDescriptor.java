/*
 * Immutable implementation of UpsertFromSelectDescriptor, with a builder. The constructor throws
 * NullPointerException for any null property. equals and hashCode cover all five properties, and
 * equals accepts any UpsertFromSelectDescriptor by reading its accessors. The nested Builder
 * collects properties one at a time, and each String setter refuses null. autoBuild reports every
 * missing property in one IllegalStateException, then creates
 * AutoValue_UpsertFromSelectDescriptor, the concrete subclass that adds cached derived lists.
 * Because this class is abstract, it is instantiated only through that subclass.
 */
package com.drarara.commons.sql.builder;

import com.google.common.collect.ImmutableList;

abstract class $AutoValue_UpsertFromSelectDescriptor extends UpsertFromSelectDescriptor {

  private final String targetTable;

  private final String targetTableAlias;

  private final String sourceSelect;

  private final String sourceSelectAlias;

  /**
   * An ImmutableList cannot change after construction, and equality compares its elements in
   * order.
   */
  private final ImmutableList<UpsertFromSelectDescriptor.TargetColumn> targetColumns;

  $AutoValue_UpsertFromSelectDescriptor(
      String targetTable,
      String targetTableAlias,
      String sourceSelect,
      String sourceSelectAlias,
      ImmutableList<UpsertFromSelectDescriptor.TargetColumn> targetColumns) {
    if (targetTable == null) {
      throw new NullPointerException("Null targetTable");
    }
    this.targetTable = targetTable;
    if (targetTableAlias == null) {
      throw new NullPointerException("Null targetTableAlias");
    }
    this.targetTableAlias = targetTableAlias;
    if (sourceSelect == null) {
      throw new NullPointerException("Null sourceSelect");
    }
    this.sourceSelect = sourceSelect;
    if (sourceSelectAlias == null) {
      throw new NullPointerException("Null sourceSelectAlias");
    }
    this.sourceSelectAlias = sourceSelectAlias;
    if (targetColumns == null) {
      throw new NullPointerException("Null targetColumns");
    }
    this.targetColumns = targetColumns;
  }

  @Override
  public String targetTable() {
    return targetTable;
  }

  @Override
  public String targetTableAlias() {
    return targetTableAlias;
  }

  @Override
  public String sourceSelect() {
    return sourceSelect;
  }

  @Override
  public String sourceSelectAlias() {
    return sourceSelectAlias;
  }

  @Override
  public ImmutableList<UpsertFromSelectDescriptor.TargetColumn> targetColumns() {
    return targetColumns;
  }

  @Override
  public String toString() {
    // Example: table ORDERS with default aliases prints as
    // UpsertFromSelectDescriptor{targetTable=ORDERS, targetTableAlias=T, ...}.
    return "UpsertFromSelectDescriptor{"
        + "targetTable=" + targetTable + ", "
        + "targetTableAlias=" + targetTableAlias + ", "
        + "sourceSelect=" + sourceSelect + ", "
        + "sourceSelectAlias=" + sourceSelectAlias + ", "
        + "targetColumns=" + targetColumns
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The check is against the abstract parent type, so any implementation with equal property
    // values compares equal; the other object's values are read through its accessors.
    if (o instanceof UpsertFromSelectDescriptor) {
      UpsertFromSelectDescriptor that = (UpsertFromSelectDescriptor) o;
      return (this.targetTable.equals(that.targetTable()))
           && (this.targetTableAlias.equals(that.targetTableAlias()))
           && (this.sourceSelect.equals(that.sourceSelect()))
           && (this.sourceSelectAlias.equals(that.sourceSelectAlias()))
           && (this.targetColumns.equals(that.targetColumns()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each field, in a fixed order, the hash is multiplied by 1000003 and then XORed with that
    // field's hash. The same values in different fields therefore give a different result. int
    // overflow simply wraps. Only fields that equals compares are used, which keeps equal objects
    // at equal hashes.
    int hash = 1;
    hash *= 1000003;
    hash ^= this.targetTable.hashCode();
    hash *= 1000003;
    hash ^= this.targetTableAlias.hashCode();
    hash *= 1000003;
    hash ^= this.sourceSelect.hashCode();
    hash *= 1000003;
    hash ^= this.sourceSelectAlias.hashCode();
    hash *= 1000003;
    hash ^= this.targetColumns.hashCode();
    return hash;
  }

  /**
   * A null field means the property has not been set yet; this is why the setters reject null.
   */
  static class Builder extends UpsertFromSelectDescriptor.Builder {
    private String targetTable;
    private String targetTableAlias;
    private String sourceSelect;
    private String sourceSelectAlias;
    private ImmutableList<UpsertFromSelectDescriptor.TargetColumn> targetColumns;
    Builder() {
    }
    @Override
    public UpsertFromSelectDescriptor.Builder targetTable(String targetTable) {
      if (targetTable == null) {
        throw new NullPointerException("Null targetTable");
      }
      this.targetTable = targetTable;
      return this;
    }
    @Override
    public UpsertFromSelectDescriptor.Builder targetTableAlias(String targetTableAlias) {
      if (targetTableAlias == null) {
        throw new NullPointerException("Null targetTableAlias");
      }
      this.targetTableAlias = targetTableAlias;
      return this;
    }
    @Override
    public UpsertFromSelectDescriptor.Builder sourceSelect(String sourceSelect) {
      if (sourceSelect == null) {
        throw new NullPointerException("Null sourceSelect");
      }
      this.sourceSelect = sourceSelect;
      return this;
    }
    @Override
    public UpsertFromSelectDescriptor.Builder sourceSelectAlias(String sourceSelectAlias) {
      if (sourceSelectAlias == null) {
        throw new NullPointerException("Null sourceSelectAlias");
      }
      this.sourceSelectAlias = sourceSelectAlias;
      return this;
    }
    @Override
    public UpsertFromSelectDescriptor.Builder targetColumns(
        Iterable<UpsertFromSelectDescriptor.TargetColumn> targetColumns) {
      // Guava's copyOf takes an immutable snapshot, so later changes to the passed collection do
      // not reach the builder. It throws NullPointerException for a null argument or a null
      // element.
      this.targetColumns = ImmutableList.copyOf(targetColumns);
      return this;
    }
    @Override
    public UpsertFromSelectDescriptor.Builder targetColumns(UpsertFromSelectDescriptor.TargetColumn... targetColumns) {
      this.targetColumns = ImmutableList.copyOf(targetColumns);
      return this;
    }
    /**
     * Lets UpsertFromSelectDescriptor.Builder.build inspect the columns before autoBuild. It
     * throws IllegalStateException instead of returning null when the columns were never set.
     */
    @Override
    ImmutableList<UpsertFromSelectDescriptor.TargetColumn> targetColumns() {
      if (targetColumns == null) {
        throw new IllegalStateException("Property \"targetColumns\" has not been set");
      }
      return targetColumns;
    }
    @Override
    UpsertFromSelectDescriptor autoBuild() {
      // One combined test first; the message is assembled only on failure. Example: builder() with
      // only targetColumns set (the aliases are preset) fails with "Missing required properties:
      // targetTable sourceSelect".
      if (targetTable == null
          || targetTableAlias == null
          || sourceSelect == null
          || sourceSelectAlias == null
          || targetColumns == null) {
        StringBuilder missing = new StringBuilder();
        if (targetTable == null) {
          missing.append(" targetTable");
        }
        if (targetTableAlias == null) {
          missing.append(" targetTableAlias");
        }
        if (sourceSelect == null) {
          missing.append(" sourceSelect");
        }
        if (sourceSelectAlias == null) {
          missing.append(" sourceSelectAlias");
        }
        if (targetColumns == null) {
          missing.append(" targetColumns");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UpsertFromSelectDescriptor(
          targetTable,
          targetTableAlias,
          sourceSelect,
          sourceSelectAlias,
          targetColumns);
    }
  }

}
