/*
 * Concrete descriptor that caches updateKeyColumns and columnsToUpdate. Each list is computed
 * once, on the first call, by the parent's filtering, and is then returned from a volatile field.
 */
package com.drarara.commons.sql.builder;

import com.google.common.collect.ImmutableList;
import com.google.errorprone.annotations.concurrent.LazyInit;

final class AutoValue_UpsertFromSelectDescriptor extends $AutoValue_UpsertFromSelectDescriptor {

  /**
   * Being transient, the field is not serialized; it starts null again after deserialization and
   * is recomputed. The cached lists take no part in equals or hashCode.
   */
  @LazyInit
  private transient volatile ImmutableList<UpsertFromSelectDescriptor.TargetColumn> updateKeyColumns;

  @LazyInit
  private transient volatile ImmutableList<UpsertFromSelectDescriptor.TargetColumn> columnsToUpdate;

  AutoValue_UpsertFromSelectDescriptor(
      String targetTable,
      String targetTableAlias,
      String sourceSelect,
      String sourceSelectAlias,
      ImmutableList<UpsertFromSelectDescriptor.TargetColumn> targetColumns) {
    super(targetTable, targetTableAlias, sourceSelect, sourceSelectAlias, targetColumns);
  }

  @Override
  public ImmutableList<UpsertFromSelectDescriptor.TargetColumn> updateKeyColumns() {
    // Double-checked locking. Once the field is set, the volatile read returns without locking.
    // The second check inside synchronized stops two threads that both saw null from each
    // computing and storing the list.
    if (updateKeyColumns == null) {
      synchronized (this) {
        if (updateKeyColumns == null) {
          updateKeyColumns = super.updateKeyColumns();
          if (updateKeyColumns == null) {
            throw new NullPointerException("updateKeyColumns() cannot return null");
          }
        }
      }
    }
    return updateKeyColumns;
  }

  @Override
  public ImmutableList<UpsertFromSelectDescriptor.TargetColumn> columnsToUpdate() {
    if (columnsToUpdate == null) {
      synchronized (this) {
        if (columnsToUpdate == null) {
          columnsToUpdate = super.columnsToUpdate();
          if (columnsToUpdate == null) {
            throw new NullPointerException("columnsToUpdate() cannot return null");
          }
        }
      }
    }
    return columnsToUpdate;
  }

}
