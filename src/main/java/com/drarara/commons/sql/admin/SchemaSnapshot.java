/*
 * Marker type for snapshots accepted by copySchema and restoreSchema.
 */
package com.drarara.commons.sql.admin;

public interface SchemaSnapshot {
}
