/*
 * SQL Server admin in which each "user" is a server login plus a database of the same name, mapped
 * to a database user in db_owner. Statements go through short-lived JdbcTemplates: masterJdbc for
 * server-level DDL and dbJdbc(name) for work inside one database, both obtained from a
 * DataSourceAdminDataSourceFactory and wrapped in ForceAutoCommitDs. Names are bracket-quoted with
 * quoteIdentifier and literals escaped with escapeLiteral. createUserWithSchema and
 * dropUserAndSchemaCascade first call doesUserExists, which looks for a database of that name,
 * then call the doCreate/doDrop helpers.
 */
package com.drarara.commons.sql.admin;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.meta.SQLDialect;
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DelegatingDataSource;
import org.springframework.transaction.support.TransactionTemplate;

public class SQLServerAdmin extends AbstractDBAdmin {
    /**
     * Collation for CREATE DATABASE; null keeps the server default and makes
     * usesCaseInsensitiveDbCollation return false.
     */
    private final String collate;

    private final DataSourceAdminDataSourceFactory adminDataSourceProvider;

    /**
     * Factory class for creating data sources for administering
     * SQL Server instance databases.
     */
    public interface DataSourceAdminDataSourceFactory {
        /**
         * Returns a {@link DataSource} allowing administering <code>databaseName</code>.
         *
         * @param databaseName the instance database to administer
         * @return the data source
         */
        DataSource getAdminDataSource(String databaseName);

        /**
         * Returns a {@link DataSource} allowing administering the SQL Server instance
         * (see {@link #getAdminDataSource(String)}).
         * The default implementation simply delegates to {@link #getAdminDataSource(String)}
         * with <code>master</code> as a database name, but implementations can decide
         * to return an arbitrary master admin data source.
         *
         * @return the master data source.
         * @see #getAdminDataSource(String)
         */
        default DataSource getMasterAdminDataSource() {
            return getAdminDataSource("master");
        }
    }

    private static String quoteIdentifier(String name) {
        // Bracket quoting with "]" doubled, e.g. a]b becomes [a]]b]; unlike escapeLiteral, null
        // input throws here.
        return "[" + name.replace("]", "]]") + "]";
    }

    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public boolean usesCaseInsensitiveDbCollation() {
        // Looks only for the "_CI_" marker, e.g. SQL_Latin1_General_CP1_CI_AS gives true and
        // ..._CS_AS gives false.
        if (this.collate != null && this.collate.contains("_CI_")) {
            return true;
        }
        return false;
    }

    /**
     * Default {@link DataSourceAdminDataSourceFactory} that does not manage pooling, caching or closing.
     * It always returns the single provided data source and executes a <code>USE [db]</code> statement on
     * all new connections returned.
     */
    public static class SingleDataSourceDatabaseAdminDataSourceProvider implements DataSourceAdminDataSourceFactory {
        private final DataSource adminDataSource;

        public SingleDataSourceDatabaseAdminDataSourceProvider(DataSource adminDataSource) {
            this.adminDataSource = adminDataSource;
        }

        /**
         * Reuses one shared data source for any database by switching each new connection with
         * USE.
         */
        private static class UseDbDelegatingDataSource extends DelegatingDataSource {
            private final String databaseName;

            UseDbDelegatingDataSource(String databaseName) {
                this.databaseName = databaseName;
            }

            @Override
            public Connection getConnection() throws SQLException {
                final Connection connection = super.getConnection();
                // If USE fails the connection is closed before rethrowing, so the caller never
                // receives a connection pointed at the wrong database and none is left open.
                try {
                    SQLUtils.execute(connection, "USE " + quoteIdentifier(databaseName), Collections.emptyMap());
                } catch (RuntimeException e) {
                    connection.close();
                    throw e;
                }
                return connection;
            }
        }

        @Override
        public DataSource getAdminDataSource(String databaseName) {
            // Each call builds a new wrapper; nothing is cached or pooled here.
            UseDbDelegatingDataSource useDbDelegatingDataSource = new UseDbDelegatingDataSource(databaseName);
            useDbDelegatingDataSource.setTargetDataSource(adminDataSource);
            return useDbDelegatingDataSource;
        }
    }

    /**
     * Wrapper class that forces auto-commit on every connection, so that
     * DB/user creation runs in non-transactional mode.
     */
    private static class ForceAutoCommitDs extends DelegatingDataSource {

        ForceAutoCommitDs(DataSource target) {
            setTargetDataSource(target);
        }

        @Override
        public Connection getConnection() throws SQLException {
            final Connection con = super.getConnection();
            con.setAutoCommit(true);
            return con;
        }
    }

    public SQLServerAdmin(DataSource adminDataSource, SQLDialect pDialect) {
        // Single data source, no collation given, so databases get the server default.
        this(new SingleDataSourceDatabaseAdminDataSourceProvider(adminDataSource), pDialect, null);
    }

    public SQLServerAdmin(DataSourceAdminDataSourceFactory adminDataSourceProvider, SQLDialect dialect,
                          @Nullable String createDatabaseCollate) {
        super(dialect);
        this.adminDataSourceProvider = Preconditions.checkNotNull(adminDataSourceProvider);
        this.collate = createDatabaseCollate;
    }

    /**
     * Removes the database user, then the login, then the database itself; every step is a
     * separate auto-committed statement.
     */
    protected void doDropUserCascade(final String username) {
        dbJdbc(username).execute(MessageFormat.format("DROP USER IF EXISTS {0}", quoteIdentifier(username)));
        try {
            // Best effort: a failed login drop is only logged, and the database is still dropped.
            masterJdbc().execute(MessageFormat.format("DROP LOGIN {0}", quoteIdentifier(username)));
        } catch (DataAccessException e) {
            logger.warn("Failed to drop login " + username, e);
        }
        // This ALTER throws if the database no longer exists, so the DROP DATABASE IF EXISTS that
        // follows is reached only for an existing database.
        masterJdbc().execute(MessageFormat.format("ALTER DATABASE {0} SET AUTO_CLOSE OFF", quoteIdentifier(username)));
        masterJdbc().execute(MessageFormat.format("DROP DATABASE IF EXISTS {0}", quoteIdentifier(username)));
    }

    /**
     * A fresh template per call; ForceAutoCommitDs is needed because SQL Server rejects CREATE and
     * ALTER DATABASE inside a user transaction.
     */
    private JdbcTemplate masterJdbc() {
        return CustomExceptionTranslatorSupport.jdbcTemplate(new ForceAutoCommitDs(adminDataSourceProvider.getMasterAdminDataSource()));
    }

    private JdbcTemplate dbJdbc(String databaseName) {
        return CustomExceptionTranslatorSupport.jdbcTemplate(new ForceAutoCommitDs(adminDataSourceProvider.getAdminDataSource(databaseName)));
    }

    public boolean dropUserAndSchemaCascade(String pUser, boolean pKill) {
        if (doesUserExists(pUser)) {
            if (pKill) {
                killAllUserSessions(pUser, true);
            }
            doDropUserCascade(pUser);
            return true;
        }
        return false;
    }

    @Override
    public boolean dropUserAndSchemaCascade(String pUser) {
        return dropUserAndSchemaCascade(pUser, false);
    }

    @Override
    public boolean doesUserExists(String username) {
        final Long matchCount = new NamedParameterJdbcTemplate(masterJdbc()).queryForObject(
                "select count(1) from sys.databases WHERE name = :USR",
                ImmutableMap.of("USR", username), Long.class);
        if (matchCount != 0) {
            return true;
        }
        return false;
    }

    @Override
    public void createUserWithSchema(String pUser, String pPassword, UserExistsStrategy onUserExistsStrategy) {
        boolean userAlreadyExist = doesUserExists(pUser);
        if (userAlreadyExist) {
            if (onUserExistsStrategy == UserExistsStrategy.KEEP) {
                return;
            }
            // RECREATE passes false and KILL_AND_RECREATE passes true, so only the latter ends
            // sessions before the drop.
            dropUserAndSchemaCascade(pUser, (onUserExistsStrategy != UserExistsStrategy.RECREATE));
        }
        doCreateUserWithSchema(pUser, pPassword);

    }

    protected void doCreateUserWithSchema(final String pUser, final String pPassword) {
        // The COLLATE clause is appended only when a collation was given to the constructor.
        masterJdbc().execute(MessageFormat.format("CREATE DATABASE {0}" + (collate != null ? " COLLATE " + collate : ""), quoteIdentifier(pUser)));
        // Enable READ_COMMITTED_SNAPSHOT on the new database
        masterJdbc().execute(MessageFormat.format("ALTER DATABASE {0} SET READ_COMMITTED_SNAPSHOT ON", quoteIdentifier(pUser)));
        // The login is created only if absent, so one left over after a failed DROP LOGIN is
        // reused and keeps its old password.
        masterJdbc().execute(
                MessageFormat.format(
                        "IF NOT EXISTS(" +
                                "SELECT 1 " +
                                "FROM sys.server_principals " +
                                "WHERE name=''{0}'') BEGIN " +
                                "CREATE LOGIN {2} WITH PASSWORD=''{1}'' " +
                                "END", escapeLiteral(pUser), escapeLiteral(pPassword), quoteIdentifier(pUser)));
        final JdbcTemplate dbJdbc = dbJdbc(pUser);
        // The database user is created inside the new database and mapped to the login of the same
        // name.
        dbJdbc.execute(
                MessageFormat.format(
                        "IF NOT EXISTS(" +
                                "SELECT 1 " +
                                "FROM sys.database_principals " +
                                "WHERE name=''{0}'') BEGIN " +
                                "CREATE USER {1} FOR LOGIN {1} " +
                                "END", escapeLiteral(pUser), quoteIdentifier(pUser)));
        // db_owner membership gives the user full control of its own database.
        dbJdbc.execute(MessageFormat.format("ALTER ROLE db_owner ADD MEMBER {0}", quoteIdentifier(pUser)));
    }

    public void grantSchemaExecuteToUser(String schema, String user) {
        final JdbcTemplate dbJdbc = dbJdbc(schema);
        // Runs inside the database named by schema: the login is mapped there as a user, then
        // granted EXECUTE for the whole database.
        dbJdbc.execute(MessageFormat.format("CREATE USER {0} FOR LOGIN {0}", quoteIdentifier(user)));
        dbJdbc.execute(MessageFormat.format("GRANT EXECUTE TO {0}", quoteIdentifier(user)));
    }

    @Override
    public int killAllUserSessions(String pUser, boolean pKill) {
        try {
            // SINGLE_USER WITH ROLLBACK IMMEDIATE ends other connections to the user's database,
            // rolling back their open work; UncategorizedSQLException is swallowed, pKill is not
            // consulted, and the result is always 0.
            masterJdbc().execute(MessageFormat.format("ALTER DATABASE {0} SET SINGLE_USER WITH ROLLBACK IMMEDIATE", quoteIdentifier(pUser)));
        } catch (UncategorizedSQLException e) {
            // ignored
        }
        return 0;
    }

    @Override
    public DataSource getAdminDataSource() {
        return adminDataSourceProvider.getMasterAdminDataSource();
    }

    @Override
    public void flushExecutionPlanCache() {
        final DataSourceTransactionManager txManager = new DataSourceTransactionManager(
                this.getAdminDataSource());
        // Runs the DBCC cache flush within a TransactionTemplate on the master admin data source.
        new TransactionTemplate(txManager).execute(tx -> {
            CustomExceptionTranslatorSupport.jdbcTemplate(this.getAdminDataSource())
            .update("DBCC FREESYSTEMCACHE ('ALL') WITH MARK_IN_USE_FOR_REMOVAL");
            return null;
        });
    }
}
