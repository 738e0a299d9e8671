/*
 * Picks the DBAdmin implementation matching the database behind an admin DataSource, by asking
 * DBMeta for its type and dialect. Only PostgreSQL receives the admin user name; any other
 * database type throws.
 */
package com.drarara.commons.sql.admin;

import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.oracle.admin.OracleAdmin;

import javax.sql.DataSource;

public class DBAdminFactory {

    /**
     * Synchronized on the class, so concurrent callers probe their data sources one at a time.
     */
    public static synchronized DBAdmin createDBAdmin(DataSource pAdminDataSource, String adminUser) {
        final DBMeta meta = DBMeta.getMeta(pAdminDataSource);
        switch (meta.getDBType()) {
            case ORACLE:
                return new OracleAdmin(pAdminDataSource, meta.getDialect());
            case POSTGRESQL:
                return new PostgreSQLAdmin(adminUser, pAdminDataSource, meta.getDialect());
            case SQLSERVER:
                return new SQLServerAdmin(pAdminDataSource, meta.getDialect());
            case SNOWFLAKE:
                return new SnowflakeAdmin(pAdminDataSource, meta.getDialect());
            default:
                throw new RuntimeException("Database not supported " + meta);
        }
    }
}
