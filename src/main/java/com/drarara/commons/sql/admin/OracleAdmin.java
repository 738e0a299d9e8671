/*
 * Runs Oracle administration tasks by passing an anonymous ITransactionCallback to
 * SQLUtils.execute, which hands each callback a Connection to work on. Most tasks use the
 * inherited mAdminDataSource; gatherSchemaStats is static and uses the caller's data source, so it
 * works on whatever schema that data source's connections use. Each callback builds SQLStmt
 * objects or CallableStatementUtil calls on that connection and closes the statement in a finally
 * block, so it is released even when execution fails. User and directory names are spliced into
 * DDL inside PL/SQL through DBMS_ASSERT checks. createFile and removeFile need an Oracle directory
 * that already exists, for example one made by createOrReplaceDirectory.
 */
package com.drarara.commons.sql.admin;

import com.drarara.commons.sql.CallParam;
import com.drarara.commons.sql.CallableStatementUtil;
import com.drarara.commons.sql.ITransactionCallback;
import com.drarara.commons.sql.SQLResultSet;
import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.meta.SQLDialect;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Oracle Database Administration functions
 * 
 */
public class OracleAdmin extends AbstractDBAdmin implements DBAdmin {

    /**
     * Constructor
     * @param pAdminDataSource
     * @param pDialect
     */
    OracleAdmin(DataSource pAdminDataSource, SQLDialect pDialect) {
        // Passes both arguments to AbstractDBAdmin; the instance methods below read the admin data
        // source from the inherited mAdminDataSource field.
        super(pAdminDataSource, pDialect);
    }

    /**
     * Kill all the sessions of an Oracle user.
     * @param pUser user name who's session must be terminated.
     * @return number of session killed.
     */
    @Override
    public int killAllUserSessions(final String pUser, final boolean pLockAccount) {
        // Returns how many KILL SESSION statements ran without error; the callback's Object result
        // is the autoboxed count, cast back to Integer here. The method returns only after every
        // killed session has left gv$session, or throws after about a minute.
        return (Integer) SQLUtils.execute(this.mAdminDataSource, new ITransactionCallback<Object>() {

            @Override
            public Object doInTransaction(Connection pConnection) {
                // Locking the account first stops it from opening new sessions while its existing
                // ones are being killed.
                if (pLockAccount) {
                    // The lock runs through a second SQLUtils.execute call on the same admin data
                    // source, so it uses the inner callback's own pConnection, which shadows the
                    // outer one, rather than the connection used for listing and killing.
                    SQLUtils.execute(OracleAdmin.this.mAdminDataSource, new ITransactionCallback<Object>() {

                        @Override
                        public Object doInTransaction(Connection pConnection) {
                            // SIMPLE_SQL_NAME raises an error for input that is not a simple SQL
                            // name, so the lock statement never runs with arbitrary text.
                            SQLStmt stmtLock = new SQLStmt(pConnection, "begin execute immediate 'alter user ' || "
                                    + "DBMS_ASSERT.SIMPLE_SQL_NAME(:USERNAME) || ' account lock'; end;");
                            try {
                                stmtLock.setParamValue("USERNAME", pUser);
                                stmtLock.execute();
                            } finally {
                                stmtLock.close();
                            }
                            return null;
                        }
                    });
                }

                // gv$ views list sessions on every instance of a cluster. Joining on both addr and
                // inst_id pairs each session with its server process on the same instance. The
                // bound name is upper-cased, so "scott" matches sessions of user SCOTT.
                SQLStmt stmtListSessions = new SQLStmt(
                        pConnection,
                        "SELECT s.inst_id,\n"
                                + "\t s.sid,\n"
                                + "\t s.serial#,\n"
                                + "\t p.spid,\n"
                                + "\t s.username,\n"
                                + "\t s.program\n"
                                + "\t FROM gv$session s\n"
                                + "\t JOIN gv$process p ON p.addr = s.paddr AND p.inst_id = s.inst_id\n"
                                + "   where s.username = upper(:USERNAME)");
                try {
                    stmtListSessions.setParamValue("USERNAME", pUser);
                    SQLResultSet rs = stmtListSessions.executeQuery();
                    // Holds only the ids whose kill statement succeeded; the wait loop below looks
                    // for exactly these.
                    Set<String> killedSessionID = new HashSet<String>();
                    int nbSessionKilled = 0;
                    try {
                        while (rs.next()) {
                            System.out.println(MessageFormat
                                    .format("Killing Session SID {0} for user {1} program {2}",
                                            rs.getObject("SID"), rs.getObject("USERNAME"), rs.getObject("PROGRAM")));

                            // KILL SESSION takes the 'SID,SERIAL#,@INST_ID' form. The serial number
                            // tells apart sessions that reuse the same SID, the instance id reaches
                            // a session on another instance of a cluster, and the same string is
                            // the key used later to recognise killed sessions.
                            String sessionID = rs.getObject("SID") + "," + rs.getObject("SERIAL#") + ",@" + rs.getObject("INST_ID"); 
                            
                            // The session id is built from values returned by the query above, not
                            // from caller input.
                            SQLStmt killStmt = new SQLStmt(pConnection,"ALTER SYSTEM KILL SESSION '" + sessionID+ "'");
                            try {
                                // If a kill fails, the id is not recorded, the finally blocks
                                // close the statement and result set, and the exception leaves the
                                // method with no wait.
                                killStmt.execute();
                                killedSessionID.add(sessionID);
                                nbSessionKilled++;
                            } finally {
                                killStmt.close();
                            }
                        }
                    } finally {
                        rs.close();
                    }
                    
                    // The time-out clock starts after all kills are issued, so the minute covers
                    // only the wait, not the listing and killing.
                    long startWait = System.currentTimeMillis();
                    // 60 * 1000 ms gives a one-minute limit.
                    long maxWait = 60 * 1000l;
                    
                    // wait for all session kills to be completed
                    boolean allKilled = false;
                    while (!allKilled) {
                        // Re-runs the same listing statement with the USERNAME value bound
                        // earlier, so each poll sees the user's current sessions.
                        rs = stmtListSessions.executeQuery();
                        try {
                            // Assume all are gone until a listed row shows a killed id still
                            // present.
                            allKilled = true;
                            while (rs.next()) {
                                String remainingSID = rs.getObject("SID") + "," + rs.getObject("SERIAL#") + ",@" + rs.getObject("INST_ID");
                                // Only ids that were killed count; a session that logged in after
                                // the first listing never holds up the wait.
                                if (killedSessionID.contains(remainingSID)) {
                                // remaining kill session
                                    
                                    System.out.println(MessageFormat
                                            .format("Remaining Session SID {0} for user {1} program {2}",
                                                    rs.getObject("SID"), rs.getObject("USERNAME"), rs.getObject("PROGRAM")));
                                    allKilled = false;
                                    // One remaining session is enough to poll again, so the rest
                                    // of the rows are skipped.
                                    break;
                                }
                            }
                        } finally {
                            rs.close();
                        }
                        if (!allKilled) {
                            long now = System.currentTimeMillis();
                            // The comparison is strict: with startWait at 1,000 ms, a check at
                            // 61,000 waits again, while one at 61,500 throws.
                            if (now - startWait > maxWait) {
                                throw new RuntimeException("Wait for kill all sessions Timed Out.");
                            }
                            try {
                                // Polling every 500 ms gives roughly 120 polls before the
                                // time-out, fewer when each query takes time.
                                Thread.sleep(500l); // sleep 500ms
                            } catch (InterruptedException e) {
                                // doInTransaction declares no checked exceptions, so the interrupt
                                // is wrapped in an unchecked one.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                    
                    return nbSessionKilled;
                } finally {
                    stmtListSessions.close();
                }
            }
        });
    }

    /**
     * Utility function used to generate an oracle directory with a given name and path on the file system.
     * 
     * @param pDirectoryName
     * @param pSystemPath
     */
    public void createOrReplaceDirectory(final String pDirectoryName, final String pSystemPath) {
        // Runs the directory DDL on a connection from the admin data source.
        SQLUtils.execute(this.mAdminDataSource, new ITransactionCallback<Object>() {

            @Override
            public Object doInTransaction(Connection pConnection) {
                // The map keys match the :DIRNAME and :SYSPATH names in the block. REPLACE doubles
                // each single quote before ENQUOTE_LITERAL, so the path /u01/it's becomes the
                // literal '/u01/it''s'.
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("DIRNAME", pDirectoryName);
                params.put("SYSPATH", pSystemPath);
                // Create or replace redefines any existing directory of the same name instead of
                // failing. The bound name is checked by DBMS_ASSERT and the bound path quoted as a
                // literal, since DDL takes no bind variables.
                SQLUtils.execute(pConnection, "BEGIN\n"
                        + "  EXECUTE IMMEDIATE 'create or replace directory ' || DBMS_ASSERT.SIMPLE_SQL_NAME(:DIRNAME)\n"
                        + "    || ' as ' || DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(:SYSPATH, '''', ''''''));\n"
                        + "END;\n", params);

                return null;
            }

        });
    }

    /**
     * Utility function used to generate a file on the Oracle Database Host.
     * 
     * @param pDirectoryName
     *            Oracle directory to use for the file (must be an existing directory)
     * @param pFileName
     *            name of the file to generate
     * @param pFileContent
     *            the content of the file as a byte array.
     */
    public void createFile(final String pDirectoryName, final String pFileName, final byte[] pFileContent) {

        // Copies the bytes into a temporary BLOB, then a PL/SQL block writes that BLOB to the
        // named file in the Oracle directory on the database host.
        SQLUtils.execute(this.mAdminDataSource, new ITransactionCallback<Object>() {

            @Override
            public Object doInTransaction(Connection pConnection) {
                Blob blob;
                try {
                    // JDBC BLOB positions start at 1, so setBytes at position 1 writes the whole
                    // array from the first byte.
                    blob = pConnection.createBlob();
                    blob.setBytes(1l, pFileContent);

                } catch (SQLException ex) {
                    // The callback declares no checked exceptions, so SQLException is wrapped in
                    // RuntimeException.
                    throw new RuntimeException(ex);
                }

                // The block reads the BLOB in chunks of at most 32767 bytes; DBMS_LOB.read sets
                // l_amount to the bytes actually read, so l_pos moves by that much. For 70,000
                // bytes, reads start at 1, 32768 and 65535, the last giving 4,466 bytes, and l_pos
                // ends at 70001. With empty content the loop body never runs, so the file is only
                // opened in 'wb' mode and closed. On any error the handler closes an open file and
                // re-raises. The CallParams follow the order of the binds: content, directory,
                // file name.
                try {
                    CallableStatementUtil
                            .executeCallableStatement(
                                    pConnection,
                                    "DECLARE\n" + 
                                            "  l_file UTL_FILE.FILE_TYPE;\n" + 
                                            "  l_buffer RAW(32767);\n" + 
                                            "  l_amount BINARY_INTEGER := 32767;\n" + 
                                            "  l_pos INTEGER := 1;\n" + 
                                            "  l_blob BLOB;\n" + 
                                            "  l_blob_len INTEGER;\n" + 
                                            "  P_SQL_STATEMENT VARCHAR2(1000); \n" +
                                            "BEGIN\n" + 
                                            "  \n" + 
                                            "  l_blob := :BLOB_CONTENT;\n" + 
                                            "\n" + 
                                            "  l_blob_len := DBMS_LOB.getlength(l_blob);\n" + 
                                            "  l_pos:= 1;\n" + 
                                            "  -- Open the destination file.\n" + 
                                            "  l_file := UTL_FILE.fopen(:DMPDIR,:MYFILE_NAME,'wb', 32767);\n" + 
                                            "\n" + 
                                            "  -- Read chunks of the BLOB and write them to the file\n" + 
                                            "  -- until complete.\n" + 
                                            "  WHILE l_pos <= l_blob_len LOOP\n" + 
                                            "    DBMS_LOB.read(l_blob, l_amount, l_pos, l_buffer);\n" + 
                                            "    UTL_FILE.put_raw(l_file, l_buffer, TRUE);\n" + 
                                            "    l_pos := l_pos + l_amount;\n" + 
                                            "  END LOOP;\n" + 
                                            "\n" + 
                                            "  -- Close the file.\n" + 
                                            "  UTL_FILE.fclose(l_file);\n" + 
                                            "\n" + 
                                            "  EXCEPTION\n" + 
                                            "    WHEN OTHERS THEN\n" + 
                                            "    -- Close the file if something goes wrong.\n" + 
                                            "    IF UTL_FILE.is_open(l_file) THEN\n" + 
                                            "      UTL_FILE.fclose(l_file);\n" + 
                                            "    END IF;\n" + 
                                            "    RAISE;\n" + 
                                            "\n" + 
                                            "end;",
                                            CallParam.inParam(blob, Types.BLOB),
                                            CallParam.inParam(pDirectoryName, Types.VARCHAR),
                                            CallParam.inParam(pFileName, Types.VARCHAR));
                } finally {
                    try {
                        // Freeing the BLOB in finally releases its resources whether or not the
                        // write succeeded.
                        blob.free();
                    } catch (SQLException ex) {
                        throw new RuntimeException(ex);
                    }
                }

                return null;
            }

        });
    }

    /**
     * Deletes a file through UTL_FILE.FREMOVE, with the directory and file name passed as the two
     * positional parameters in that order.
     */
    public void removeFile(final String pDirectoryName, final String pFileName) {
        SQLUtils.execute(this.mAdminDataSource, new ITransactionCallback<Object>() {

            @Override
            public Object doInTransaction(Connection pConnection) {
                CallableStatementUtil.executeCallableStatement(pConnection, "{call UTL_FILE.FREMOVE (?, ? )}",
                        CallParam.inParam(pDirectoryName, Types.VARCHAR), CallParam.inParam(pFileName, Types.VARCHAR));
                return null;
            }

        });

    }

    /**
     * Create a new Oracle user with a schema (Oracle Users and Schema match).
     * @param pUser
     * @param pPassword
     */
    @Override
    protected void doCreateUserWithSchema(final String pUser, final String pPassword) {
        // Creates the user and then grants its rights in the same callback; if the create fails,
        // its exception leaves the method after closing the statement, so no grant is tried.
        SQLUtils.execute(this.mAdminDataSource, new ITransactionCallback<Object>() {

            @Override
            public Object doInTransaction(Connection pConnection) {
                // The new user gets the USERS default tablespace and the TEMP temporary
                // tablespace, and both must exist. The statement fails if the user already exists.
                // The bound user name and password must pass as simple SQL names, since they are
                // written unquoted into the statement.
                SQLStmt stmtCreate = new SQLStmt(pConnection, "begin execute immediate 'create user ' || "
                        + "DBMS_ASSERT.SIMPLE_SQL_NAME(:USERNAME) || ' identified by ' || DBMS_ASSERT.SIMPLE_SQL_NAME(:PASSWORD)"
                        + " || ' account unlock default tablespace USERS temporary tablespace TEMP'; end;");
                try {
                    stmtCreate.setParamValue("USERNAME", pUser);
                    stmtCreate.setParamValue("PASSWORD", pPassword);
                    stmtCreate.execute();
                } finally {
                    stmtCreate.close();
                }

                // CREATE SESSION and CONNECT let the user log in, RESOURCE lets it create objects,
                // and UNLIMITED TABLESPACE removes quota limits, so the schema can be used at
                // once.
                SQLStmt stmtGrant = new SQLStmt(pConnection, "begin execute immediate 'grant CREATE SESSION, UNLIMITED TABLESPACE, CONNECT, RESOURCE to ' || "
                        + "DBMS_ASSERT.SIMPLE_SQL_NAME(:USERNAME); end;");
                try {
                    stmtGrant.setParamValue("USERNAME", pUser);
                    stmtGrant.execute();
                } finally {
                    stmtGrant.close();
                }

                return null;
            }
        });
    }

    /**
     * Gather statistics on the schema
     * @param pSchemaDatasource
     */
    public static void gatherSchemaStats(DataSource pSchemaDatasource) {

        // Uses the caller's data source instead of the admin one, so statistics are gathered for
        // that connection's current schema.
        SQLUtils.execute(pSchemaDatasource, new ITransactionCallback<Object>() {
            @Override
            public Object doInTransaction(Connection pConnection) {
                // estimate_percent 30 samples about 30% of rows, and no_invalidate false
                // invalidates dependent cursors so that they are parsed again with the new
                // statistics.
                String strProc = 
                        "BEGIN\n" +
                        "dbms_stats.gather_schema_stats(  ownname => sys_context('USERENV', 'CURRENT_SCHEMA'),\n" +
                        "  estimate_percent => 30, \n" +
                        "  no_invalidate => false \n);\n" +
                        "END;\n";
                
                final SQLStmt stmtGatherSchemaStats = new SQLStmt(pConnection, strProc);
                
                    try {
                        stmtGatherSchemaStats.execute();
                    }
                    finally {
                        stmtGatherSchemaStats.close();
                    }
                return null;
            }
        });
    }

    /**
     * Flush the shared pool so that statements are hard parsed again.
     */
    public void flushSharedPool() {
        // Runs the flush on a connection from the admin data source.
        SQLUtils.execute(this.mAdminDataSource, new ITransactionCallback<Object>() {
            @Override
            public Object doInTransaction(Connection pConnection) {
                SQLStmt stmt = new SQLStmt(pConnection, "alter system flush shared_pool");
                try {
                    stmt.execute();
                } finally {
                    stmt.close();
                }
                return null;
            }
        });

    }

    @Override
    public boolean doesUserExists(final String pUser) {
        // The callback's Boolean result is unboxed before returning.
        return SQLUtils.execute(this.mAdminDataSource, new ITransactionCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(Connection pConnection) {
                // Upper-casing both sides makes the match case-insensitive, so "scott" finds
                // SCOTT.
                SQLStmt stmt = new SQLStmt(pConnection, "select count(*) from all_users where upper(username)=upper(:USERNAME)");
                stmt.setParamValue("USERNAME", pUser);
                try {
                    // The count comes back as a BigDecimal, which is how this cast reads it;
                    // intValueExact throws ArithmeticException if the value has a fraction or does
                    // not fit in an int. A count of 0 gives false, and 1 or more gives true.
                    BigDecimal result = (BigDecimal) stmt.querySingleValue();
                    return result.intValueExact() >= 1;
                } finally {
                    stmt.close();
                }
            }
        }).booleanValue();
    }

    @Override
    protected void doDropUserCascade(final String pUser) {
        SQLUtils.execute(this.mAdminDataSource, new ITransactionCallback<Object>() {

            @Override
            public Object doInTransaction(Connection pConnection) {
                // CASCADE also drops every object the user owns; the name goes through
                // SIMPLE_SQL_NAME before the DDL runs.
                SQLStmt stmtDrop = new SQLStmt(pConnection, "begin execute immediate 'drop user ' || "
                        + "DBMS_ASSERT.SIMPLE_SQL_NAME(:USERNAME) || ' cascade'; end;");
                try {
                    stmtDrop.setParamValue("USERNAME", pUser);
                    stmtDrop.execute();
                } finally {
                    stmtDrop.close();
                }

                return null;
            }
        });
    }
}
