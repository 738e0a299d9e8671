/*
 * PostgreSQL admin in which a "user" is a login role plus a schema of the same name owned by it.
 * Each operation borrows a connection from the admin DataSource through SQLUtils.execute and a
 * callback, and builds DDL with MessageFormat, quoting names with escapeIdentifier and literals
 * with escapeLiteral. createUserWithSchema and dropUserAndSchemaCascade first consult
 * doesUserExists, then call the protected doCreate/doDrop helpers, which assume that check has
 * already been made. Ending sessions and flushing plans only log a warning.
 */
package com.drarara.commons.sql.admin;

import com.drarara.commons.sql.ITransactionCallback;
import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.meta.SQLDialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;

import javax.sql.DataSource;

public class PostgreSQLAdmin extends AbstractDBAdmin {

    private final String adminUser;
    private final DataSource adminDataSource;

    public PostgreSQLAdmin(String adminUser, DataSource adminDataSource, SQLDialect pDialect) {
        super(pDialect);
        this.adminUser = adminUser;
        this.adminDataSource = adminDataSource;
    }

    /**
     * Doubles embedded double quotes for use inside "...", e.g. a"b becomes "a""b"; null passes
     * through.
     */
    private static String escapeIdentifier(String name) {
        return name == null ? null : name.replace("\"", "\"\"");
    }

    /**
     * Doubles single quotes for use inside '...', e.g. it's becomes it''s; null passes through.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * In MessageFormat patterns a doubled quote yields one literal quote, so ''{1}'' renders the
     * escaped password between single quotes.
     */
    protected void doCreateUserWithSchema(final String pUser, final String pPassword) {
        SQLUtils.execute(adminDataSource, new ITransactionCallback<Object>() {
            @Override
            public Object doInTransaction(Connection pConnection) {
                // The transaction-scoped advisory lock is held until the surrounding transaction
                // ends, so two creations through this code cannot interleave their statements.
                SQLUtils.execute(pConnection, "SELECT pg_advisory_xact_lock(7)", Collections.emptyMap());
                SQLUtils.execute(pConnection,
                        MessageFormat.format("CREATE ROLE \"{0}\" LOGIN PASSWORD ''{1}'' NOSUPERUSER INHERIT NOCREATEDB NOCREATEROLE",
                                escapeIdentifier(pUser), escapeLiteral(pPassword)),
                        Collections.emptyMap());
                // Making the admin a member of the new role lets a non-superuser admin run CREATE
                // SCHEMA ... AUTHORIZATION for it, which PostgreSQL allows only for members of the
                // owning role.
                SQLUtils.execute(pConnection, MessageFormat.format("GRANT \"{0}\" TO \"{1}\"",
                                escapeIdentifier(pUser), escapeIdentifier(adminUser)),
                        Collections.emptyMap());
                // Naming the schema after the role matches PostgreSQL's default search_path entry
                // "$user", so the user's unqualified objects land there.
                SQLUtils.execute(pConnection,
                        MessageFormat.format("CREATE SCHEMA \"{0}\" AUTHORIZATION \"{0}\"", escapeIdentifier(pUser)),
                        Collections.emptyMap());
                SQLUtils.execute(pConnection,
                        MessageFormat.format("GRANT USAGE ON SCHEMA pg_catalog TO \"{0}\"", escapeIdentifier(pUser)),
                        Collections.emptyMap());
                return (null);
            }
        });
    }


    /**
     * Runs in the reverse order of creation: the schema and its contents go first, then DROP OWNED
     * BY clears remaining objects and privileges in this database, because DROP ROLE fails while
     * the role still owns anything or holds grants.
     */
    protected void doDropUserCascade(final String pUser) {
        SQLUtils.execute(adminDataSource, new ITransactionCallback<Object>() {
            @Override
            public Object doInTransaction(Connection pConnection) {
                SQLUtils.execute(pConnection,
                        MessageFormat.format("DROP SCHEMA IF EXISTS \"{0}\" CASCADE", escapeIdentifier(pUser)),
                        Collections.EMPTY_MAP);
                SQLUtils.execute(pConnection,
                        MessageFormat.format("REVOKE USAGE ON SCHEMA pg_catalog FROM \"{0}\"", escapeIdentifier(pUser)),
                        Collections.EMPTY_MAP);
                SQLUtils.execute(pConnection,
                        MessageFormat.format("DROP OWNED BY \"{0}\" CASCADE", escapeIdentifier(pUser)),
                        Collections.EMPTY_MAP);
                SQLUtils.execute(pConnection,
                        MessageFormat.format("DROP ROLE \"{0}\"", escapeIdentifier(pUser)),
                        Collections.EMPTY_MAP);
                return (null);
            }
        });
    }

    @Override
    public int killAllUserSessions(String pUser, boolean pKill) {
        logger.warn("Kill not supported");
        return 0;
    }

    @Override
    public boolean doesUserExists(final String pUser) {
        // A null single value is read as no matching row in pg_user; any row counts as existing.
        return SQLUtils.execute(adminDataSource, new ITransactionCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(Connection pConnection) {
                SQLStmt schemaTest = new SQLStmt(pConnection,
                        "select * from pg_user WHERE usename = :USR");
                schemaTest.setParamValue("USR", pUser);
                try {
                    String result = (String) schemaTest.querySingleValue();
                    if (result == null) {
                        return false;
                    }
                    return true;
                } finally {
                    schemaTest.close();
                }
            }
        });
    }


    @Override
    public void createUserWithSchema(String pUser, String pPassword, UserExistsStrategy pMode) {
        boolean userAlreadyExist = doesUserExists(pUser);
        if (userAlreadyExist) {
            if (pMode == UserExistsStrategy.KEEP) {
                return;
            }
            if (pMode == UserExistsStrategy.RECREATE) {
                dropUserAndSchemaCascade(pUser, false);
            } else {
                dropUserAndSchemaCascade(pUser, true);
            }
        }
        doCreateUserWithSchema(pUser, pPassword);
    }

    @Override
    public boolean dropUserAndSchemaCascade(String pUser) {
        return dropUserAndSchemaCascade(pUser, false);
    }

    @Override
    public boolean dropUserAndSchemaCascade(String pUser, boolean pKill) {
        if (doesUserExists(pUser)) {
            if (pKill) {
                // Here this only logs a warning and returns 0.
                killAllUserSessions(pUser, true);
            }
            doDropUserCascade(pUser);
            return true;
        }
        return false;
    }

    @Override
    public void grantSchemaExecuteToUser(String schema, String user) {
        SQLUtils.execute(adminDataSource, new ITransactionCallback<Object>() {
            @Override
            public Object doInTransaction(Connection pConnection) {
                // Placeholders are used out of order: schema "app" and user "bob" give GRANT USAGE
                // ON SCHEMA "app" TO "bob".
                SQLUtils.execute(pConnection,
                        MessageFormat.format("GRANT USAGE ON SCHEMA \"{1}\" TO \"{0}\"",
                                escapeIdentifier(user), escapeIdentifier(schema)),
                        Collections.emptyMap());
                return null;
            }
        });
    }


    @Override
    public void flushExecutionPlanCache() {
        logger.warn("Flush for POSTGRESQL not yet implemented");
    }

    @Override
    public DataSource getAdminDataSource() {
        return adminDataSource;
    }

    /**
     * VACUUM cannot run inside a transaction block, so auto-commit is switched on for the
     * statement and restored in finally, handing the connection back in its prior mode;
     * SQLException is rethrown unchecked.
     */
    public void runVacuum() {
        SQLUtils.execute(adminDataSource, new ITransactionCallback<Object>() {
            @Override
            public Object doInTransaction(Connection pConnection) {
                try {
                    boolean previouslyAutocommit = pConnection.getAutoCommit();
                    if (!previouslyAutocommit) {
                        pConnection.setAutoCommit(true);
                    }
                    try {
                        SQLUtils.execute(pConnection, "VACUUM", Collections.emptyMap());
                    } finally {
                        if (!previouslyAutocommit) {
                            pConnection.setAutoCommit(false);
                        }
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                return (null);
            }
        });
    }

}
