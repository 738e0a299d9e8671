package com.drarara.commons.sql.oracle.admin.dpump;

/**
 * Each name is passed verbatim as the job mode to DBMS_DATAPUMP.OPEN, so constants must match its
 * mode names.
 */
public enum DataPumpMode {
    /**
     *  Full database
     */
    FULL,
    /**
     * Specific schemas (users)
     */
    SCHEMA,
    /**
     * Individual tables and their dependent objects
     */
    TABLE,
    /**
     * Set of tablespaces and their dependent objects
     */
    TABLESPACE,
    /**
     * Transportable tablespace metadata
     */
    TRANSPORTABLE
}
