/*
 * Manages Oracle users, schemas and database links through an admin DataSource, with each
 * operation taking its own connection through SQLUtils.execute. User names, link names and user
 * passwords go through a DBMS_ASSERT query before they are concatenated into DDL, because DDL
 * cannot take bind variables. Creating a user first checks whether it exists, then keeps it or
 * drops it before creating it again. Dropping can first lock the account and kill its sessions,
 * then waits until those exact sessions are gone. A failed drop is tried once more.
 */
package com.drarara.commons.sql.oracle.admin;

import com.drarara.commons.sql.SQLResultSet;
import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.admin.DBAdmin;
import com.drarara.commons.sql.exception.SQLCoreException;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleSchemas {

    /**
     * Name of the bind parameter used by every query here, including assertSqlName, where it
     * carries any name to be checked and not only user names.
     */
    public static final String USERNAME = "USERNAME";
    private final OraclePrivileges privileges;
    private final DataSource oracleAdminDataSource;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public OracleSchemas(DataSource oracleAdminDataSource) {
        this.oracleAdminDataSource = oracleAdminDataSource;
        // Shares the admin DataSource and is used only to require the CREATE USER privilege before
        // a user is created.
        this.privileges = new OraclePrivileges(oracleAdminDataSource);
    }


    /**
     * Kill all sessions of user passed in parameter : {@link #USERNAME}
     *
     * Returns the number of sessions killed
     *
     */
    public int killAllUserSessions(String pUser, boolean pLockAccount) {
        // This outer connection lists and kills the sessions; the account lock runs on a second
        // connection opened inside it.
        return SQLUtils.execute(oracleAdminDataSource, pConnection -> {

            // Locking comes before the session listing, so the account refuses new logins while
            // existing sessions are being killed.
            if (pLockAccount) {
                // DBMS_ASSERT raises an error for anything that is not a simple SQL name, so the
                // ALTER USER never runs with such input.
                String userName = assertSqlName(pUser, "simple_sql_name");
                SQLUtils.execute(oracleAdminDataSource, pConnection2 -> {

                    try (SQLStmt stmtLock = new SQLStmt(pConnection2, "alter user " + userName + " account lock")) {
                        stmtLock.execute();
                    }

                    return null;
                });
            }

            // Kill Sessions
            String listSessionsSql = "" +
                    "    SELECT s.inst_id,\n" +
                    "        s.sid,\n" +
                    "        s.serial#,\n" +
                    "        p.spid,\n" +
                    "        s.username,\n" +
                    "        s.program\n" +
                    "    FROM gv$session s\n" +
                    "    JOIN gv$process p ON p.addr = s.paddr AND p.inst_id = s.inst_id\n" +
                    "        where s.username = upper(:"+USERNAME+")\n";
            // The same statement is reused by the wait loop below. Because the bound name is
            // uppercased, passing "scott" matches sessions of SCOTT.
            try (SQLStmt stmtListSessions = new SQLStmt(pConnection, listSessionsSql)) {
                stmtListSessions.setParamValue(USERNAME, pUser);

                // Only sessions this call actually killed are recorded, so the wait loop ignores
                // sessions that log in after the kill.
                Set<String> killedSessionID = new HashSet<>();

                int nbSessionKilled = 0;

                // First Step kill all sessions
                try (SQLResultSet rs = stmtListSessions.executeQuery()) {

                    while (rs.next()) {
                        logger.info(MessageFormat.format("Killing Session SID {0} for user {1} program {2}", rs.getObject("SID"), rs.getObject("USERNAME"), rs.getObject("PROGRAM")));

                        // SID alone can be reused by a new session after a kill; pairing it with
                        // SERIAL# and the instance (e.g. "123,4567,@1") identifies this exact
                        // session on any instance of a cluster, so the wait loop below never waits
                        // on an unrelated newcomer.
                        String sessionID = rs.getObject("SID") + "," + rs.getObject("SERIAL#") + ",@" + rs.getObject("INST_ID");

                        // If a kill fails, its exception leaves the method before the session is
                        // counted or recorded.
                        try (SQLStmt killStmt = new SQLStmt(pConnection, "ALTER SYSTEM KILL SESSION '" + sessionID + "'")) {
                            killStmt.execute();
                            killedSessionID.add(sessionID);
                            nbSessionKilled++;
                        }
                    }
                }

                // Second step wait for all listed to be killed
                long startWait = System.currentTimeMillis();

                // The deadline is 60 seconds; with 500 ms pauses between polls, that allows
                // roughly 120 polls before the timeout is thrown.
                long maxWait = 60000;

                boolean allKilled = false;
                // Each pass runs the listing again and stops at the first row that matches a
                // killed identifier. When no killed session is left, the pass ends with allKilled
                // still true.
                while (!allKilled) {
                    try (SQLResultSet rs = stmtListSessions.executeQuery()) {

                        allKilled = true;

                        while (rs.next()) {

                            String remainingSID = rs.getObject("SID") + "," + rs.getObject("SERIAL#") + ",@" + rs.getObject("INST_ID");
                            if (killedSessionID.contains(remainingSID)) {
                                logger.info(MessageFormat.format("Remaining Session SID {0} for user {1} program {2}", rs.getObject("SID"), rs.getObject("USERNAME"), rs.getObject("PROGRAM")));

                                allKilled = false;
                                break;
                            }
                        }
                    }

                    if (!allKilled) {
                        // The deadline is checked only after a poll has still found a killed
                        // session, so a poll that finds none always ends the loop normally.
                        if (System.currentTimeMillis() - startWait > maxWait) {
                            throw new RuntimeException("Wait for kill all sessions Timed Out.");
                        } else {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag for callers; polling continues until
                                // the sessions are gone or the deadline passes.
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }

                // Counts successful KILL statements. It is 0 when the user has no sessions, and in
                // that case the first poll already ends the wait.
                return nbSessionKilled;
            }
        });
    }

    /**
     * upper() is applied to both sides, so the check does not depend on the case of the user name.
     */
    private static final String CHECK_USER_EXISTS = "select count(*) from all_users where upper(username)=upper(:" + USERNAME + ")";
    /**
     * Check if the USER in parameter exists<br/>
     * the parameter {@value #USERNAME} is used in the check query defined in {@link #CHECK_USER_EXISTS}.
     *
     * @param pUser the USER to check its existence
     * @return true if the USER exists, otherwise, return false.
     */
    public boolean doesUserExists(String pUser) {
        return SQLUtils.execute(oracleAdminDataSource, pConnection -> {
            // The finally block closes the statement even when the query or the cast throws.
            SQLStmt stmt = new SQLStmt(pConnection, CHECK_USER_EXISTS);
            stmt.setParamValue(USERNAME, pUser);
            try {
                // count(*) comes back as a BigDecimal; one or more matching rows means the user
                // exists.
                BigDecimal result = (BigDecimal) stmt.querySingleValue();
                return result.intValueExact() >= 1;
            } finally {
                stmt.close();
            }
        });
    }

    public void createUserWithSchema(String pUser, String pPassword, DBAdmin.UserExistsStrategy pMode) {
        // With KEEP, an existing user is left as it is, password included. RECREATE drops it
        // without touching its sessions. Any other strategy first locks the account and kills its
        // sessions before the drop.
        boolean userAlreadyExist = doesUserExists(pUser);
        if (userAlreadyExist) {
            if (pMode == DBAdmin.UserExistsStrategy.KEEP) {
                return;
            }
            dropUserAndSchemaCascade(pUser, pMode != DBAdmin.UserExistsStrategy.RECREATE);
        }
        doCreateUserWithSchema(pUser, pPassword);
    }


    public boolean dropUserAndSchemaCascade(String pUser) {
        return dropUserAndSchemaCascade(pUser, false);
    }

    public boolean dropUserAndSchemaCascade(String pUser, boolean pKill) {
        // This repeats the existence check, so a call from createUserWithSchema queries the
        // database twice. A missing user returns false and nothing changes.
        if (this.doesUserExists(pUser)) {
            if (pKill) {
                this.killAllUserSessions(pUser, true);
            }
            this.dropUserCascadeWithRetry(pUser);
            return true;
        } else {
            return false;
        }
    }

    /**
     * There is exactly one retry after a 500 ms pause. If the second attempt fails, its exception
     * goes to the caller. An interrupt during the pause still leads to the retry.
     */
    private void dropUserCascadeWithRetry(String pUser) {
        try {
            this.doDropUserCascade(pUser);
        } catch (SQLCoreException e) {
            logger.error("Failed to drop user {}. Will retry...", pUser, e);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
            }
            this.doDropUserCascade(pUser);
        }
    }

    /**
     * Grants the user EXECUTE on each procedure, function, package and type of the schema, as
     * ALL_OBJECTS lists them. The schema and user names are bound, and checked by DBMS_ASSERT
     * before they go into the GRANT, which cannot take bind variables.
     */
    public void grantSchemaExecuteToUser(String pSchema, String pUser) {
        String plBlock = "DECLARE\n"
                + "  v_owner VARCHAR2(261) := DBMS_ASSERT.ENQUOTE_NAME(DBMS_ASSERT.SCHEMA_NAME(:V_SCHEMA), FALSE);\n"
                + "  v_grantee VARCHAR2(128) := DBMS_ASSERT.SIMPLE_SQL_NAME(:V_USER);\n"
                + "BEGIN\n"
                + "  FOR o IN (SELECT object_name FROM all_objects WHERE owner = :V_SCHEMA\n"
                + "            AND object_type IN ('PROCEDURE', 'FUNCTION', 'PACKAGE', 'TYPE')) LOOP\n"
                + "    EXECUTE IMMEDIATE 'GRANT EXECUTE ON ' || v_owner || '.' || DBMS_ASSERT.ENQUOTE_NAME(o.object_name, FALSE)\n"
                + "      || ' TO ' || v_grantee;\n"
                + "  END LOOP;\n"
                + "END;\n";
        SQLUtils.execute(oracleAdminDataSource, pConnection -> {
            // Both binds are by name, and V_SCHEMA is used twice. Unlike the user queries, the
            // OWNER comparison has no upper(), so the schema name must match ALL_OBJECTS exactly.
            SQLUtils.execute(pConnection, plBlock, Map.of("V_SCHEMA", pSchema, "V_USER", pUser));
            return null;
        });
    }

    public void createRemoteLink(String name, String host, String user, String password, int port, String sid) {
        // The link name may be dotted, because qualified_sql_name is used, but the remote user
        // must be a simple name.
        String linkName = assertSqlName(name, "qualified_sql_name");
        String userName = assertSqlName(user, "simple_sql_name");
        // The password is written inside double quotes after IDENTIFIED BY, so a double quote in
        // it would close that quoted identifier. A null password is refused here as well.
        if (password == null || password.indexOf('"') >= 0) {
            throw new IllegalArgumentException("Invalid password for database link " + linkName);
        }
        // Host and sid sit inside a single-quoted connect string, so their single quotes are
        // doubled. For example, host db1, port 1521 and sid ORCL give USING 'db1:1521/ORCL'.
        String createLink = "CREATE DATABASE LINK "+linkName +"\n" +
                "CONNECT TO " + userName + " IDENTIFIED BY \"" + password + "\"\n" +
                " USING '"+String.valueOf(host).replace("'", "''")+":"+port+"/"+String.valueOf(sid).replace("'", "''")+"'";

        executeSql(createLink);

    }

    public void dropRemoteLink(String name) {
        executeSql("DROP DATABASE LINK " + assertSqlName(name, "qualified_sql_name"));
    }

    @SuppressWarnings("unchecked")
    private String assertSqlName(String pName, String pAssertFunction) {
        // The validation runs on its own connection. When the name passes, the function returns it
        // and the caller concatenates that value. When it fails, the query throws. The function
        // name is concatenated, and every caller here passes a literal.
        return (String) SQLUtils.execute(oracleAdminDataSource, pConnection -> {
            try (SQLStmt stmt = new SQLStmt(pConnection, "select sys.dbms_assert." + pAssertFunction + "(:" + USERNAME + ") from dual")) {
                stmt.setParamValue(USERNAME, pName);
                return stmt.querySingleValue();
            }
        });
    }



    private void doCreateUserWithSchema(String pUser, String pPassword) {
        // The privilege is required before any name is checked or any DDL runs.
        this.privileges.assertSystemPrivilege("CREATE USER", false);
        String userName = assertSqlName(pUser, "simple_sql_name");
        // The password must also be a simple SQL name, because it appears unquoted after
        // IDENTIFIED BY.
        String password = assertSqlName(pPassword, "simple_sql_name");
        SQLUtils.execute(oracleAdminDataSource, pConnection -> {

            // The create and the two grants run in order on one connection. A failing grant leaves
            // the user already created, since Oracle commits each DDL statement.
            try (SQLStmt stmtCreate = new SQLStmt(pConnection, "create user " + userName + " identified by " + password +
                    " account unlock default tablespace USERS temporary tablespace TEMP")) {
                stmtCreate.execute();
            }

            try (SQLStmt stmtGrant = new SQLStmt(pConnection, "grant CREATE SESSION, UNLIMITED TABLESPACE, CONNECT, RESOURCE, CREATE VIEW to " + userName)) {
                stmtGrant.execute();
            }

            try (SQLStmt stmtGrant = new SQLStmt(pConnection, "GRANT EXECUTE ON SYS.DBMS_CRYPTO TO " + userName)) {
                stmtGrant.execute();
            }

            return null;

        });
    }

    /**
     * SQLCoreException is declared so that dropUserCascadeWithRetry can catch the first failure.
     */
    private void doDropUserCascade(String pUser) throws SQLCoreException {
        String userName = assertSqlName(pUser, "simple_sql_name");
        SQLUtils.execute(oracleAdminDataSource, pConnection -> {

            try (SQLStmt stmtDrop = new SQLStmt(pConnection, "drop user " + userName + " cascade")) {
                stmtDrop.execute();
            }

            return null;

        });
    }

    /**
     * Runs a single statement on a fresh admin connection; the link methods use it for their DDL.
     */
    private void executeSql(String sql) {

        SQLUtils.execute(oracleAdminDataSource, pConnection -> {

            try (SQLStmt stmt = new SQLStmt(pConnection, sql)) {
                stmt.execute();
            }

            return null;

        });

    }

}
