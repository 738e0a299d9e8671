package com.drarara.commons.sql.oracle.admin.dpump;

/**
 * Metadata remap types.
 */
public enum MetaDataRemapType {
    /**
     * Remap the owner of the object in the dump file to the specified owner when
     * the objects are inserted into the database.
     */
    REMAP_SCHEMA,
    /**
     * Remap table names in the dump file to different table names.
     */
    REMAP_TABLE,
    /**
     * Remap tablespace in object DDL from a particular value to another value.
     */
    REMAP_TABLESPACE,
    /**
     * Remap datafile references in object DDL from a particular value to another value.
     */
    REMAP_DATAFILE
}
