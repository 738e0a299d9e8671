package com.drarara.commons.sql.oracle.admin.dpump;

/**
 * Metadata filter types.
 */
public enum MetaDataFilterType {

    /**
     * Filters the schemas with an SQL expression.
     */
    SCHEMA_EXPR,
    /**
     * Filters the schemas with a list of schema names.
     */
    SCHEMA_LIST,
    /**
     * Excludes the object paths matching an SQL expression.
     */
    EXCLUDE_PATH_EXPR
}
