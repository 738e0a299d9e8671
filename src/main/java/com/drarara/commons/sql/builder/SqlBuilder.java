/*
 * Turns a finished upsert-from-select descriptor into one SQL string.
 */
package com.drarara.commons.sql.builder;

public interface SqlBuilder {
	String build(UpsertFromSelectDescriptor descriptor);
}
