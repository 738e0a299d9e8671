/*
 * Moves files between a Java caller and Oracle directory objects on the server, and creates or
 * removes those directories and files through an administrative DataSource. Downloads and uploads
 * pass bytes through a staging table, DIR_UTIL.BLOBS_TABLE, where each transfer owns one row keyed
 * by a fresh UUID and deletes it once the second step has used it. Before either transfer,
 * setupAdminUtilSchemaIfNeeded compares the version stored in DIR_UTIL.VERSION with utilsVersion
 * and, if they differ or cannot be read, rebuilds the DIR_UTIL schema, its staging table and its
 * BLOB2FILE procedure. OraclePrivileges checks run ahead of each operation, so missing grants fail
 * with a readable message before the work itself starts.
 */
package com.drarara.commons.sql.oracle.admin;

import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.drarara.commons.sql.ISQLRowProcessor;
import com.drarara.commons.sql.ITransactionCallback;
import com.drarara.commons.sql.SQLResultSet;
import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.admin.DBAdmin;
import com.drarara.commons.sql.exception.SQLCoreException;
import com.drarara.commons.sql.meta.AbstractDialect;
import com.drarara.commons.util.collections.MapUtil;
import com.drarara.commons.util.io.IOUtil;
import com.drarara.commons.util.version.Version;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleDirectories {

    /**
     * Version written into DIR_UTIL.VERSION at install; any other stored value makes needsInstall
     * return true, so changing this constant forces the schema to be rebuilt on the next transfer.
     */
    private static final Version utilsVersion = Version.parseVersion("1.0.1");

    private static final String SCHEMA_DIR_UTIL = "DIR_UTIL";
    private static final String PROCEDURE_BLOB2FILE = "BLOB2FILE";
    /**
     * Resolves to "DIR_UTIL.BLOB2FILE", the schema-qualified name used both when creating the
     * procedure and when calling it during uploads.
     */
    private static final String PROCEDURE_BLOB2FILE_FULLNAME = SCHEMA_DIR_UTIL + "." + PROCEDURE_BLOB2FILE;

    /**
     * Every query and DDL statement of this class and of its three helpers runs through this one
     * DataSource, so its user's rights decide what succeeds.
     */
    private final DataSource oracleAdminDataSource;
    private final OracleErrors errors;
    private final OraclePrivileges privileges;
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private final OracleSchemas schemas;

    /**
     * The privilege, error and schema helpers are all built over the same DataSource passed here.
     */
    public OracleDirectories(DataSource oracleAdminDatasource) {
        this.oracleAdminDataSource = oracleAdminDatasource;
        this.privileges = new OraclePrivileges(oracleAdminDatasource);
        this.errors = new OracleErrors(oracleAdminDatasource);
        this.schemas = new OracleSchemas(oracleAdminDataSource);
    }

    /**
     * Deletes a file from an Oracle directory object with UTL_FILE.FREMOVE after checking that the
     * current user may execute SYS.UTL_FILE. Directory and file names are rendered as SQL string
     * literals by AbstractDialect.toIsoStringLiteral rather than bound.
     */
    public void removeFileFromDbDirectory(String pDirectoryName, String pFileName) {
        privileges.assertObjectPrivilege(OraclePrivileges.SCHEMA_SYS, OraclePrivileges.PACKAGE_UTL_FILE,
                OraclePrivileges.PRIV_EXECUTE);

        SQLUtils.execute(oracleAdminDataSource, new ITransactionCallback<Object>() {
            @Override
            public Object doInTransaction(Connection pConnection) {
                String plBlock = "BEGIN\n" + "  UTL_FILE.FREMOVE(" + AbstractDialect.toIsoStringLiteral(pDirectoryName)
                        + ", " + AbstractDialect.toIsoStringLiteral(pFileName) + ");\n" + "END;\n";
                // The block has no bind variables, so the shared empty binding set is passed.
                SQLUtils.execute(pConnection, plBlock, OracleAdmin.EMPTY_SQL_BINDINGS);
                return null;
            }

        });
    }

    /**
     * Requires the CREATE ANY DIRECTORY system privilege, without admin option. Because the
     * statement is "create or replace", an existing directory of the same name is redefined to the
     * new path.
     */
    public void createOrReplaceDbDirectory(String dbDirectoryName, String fileSystemPath) {

        privileges.assertSystemPrivilege("CREATE ANY DIRECTORY", false);

        SQLUtils.execute(oracleAdminDataSource, new ITransactionCallback<Object>() {
            @Override
            public Object doInTransaction(Connection pConnection) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("DIRNAME", dbDirectoryName);
                params.put("SYSPATH", fileSystemPath);
                // DDL cannot take bind variables, so the block builds the statement text in PL/SQL
                // from the bound values. SIMPLE_SQL_NAME rejects a directory name that is not a
                // plain SQL identifier. The path has each single quote doubled before
                // ENQUOTE_LITERAL wraps it, so a path O'Brien becomes the literal 'O''Brien'.
                String plBlock = "BEGIN\n"
                        + "  EXECUTE IMMEDIATE 'create or replace directory ' || DBMS_ASSERT.SIMPLE_SQL_NAME(:DIRNAME)\n"
                        + "    || ' as ' || DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(:SYSPATH, '''', ''''''));\n"
                        + "END;\n";
                SQLUtils.execute(pConnection, plBlock, params);
                return null;
            }

        });
    }

    /**
     * Copies a server-side file into target in two transactions. The first reads the file through
     * a BFILE into a temporary BLOB and stores it in BLOBS_TABLE under a new UUID. The second
     * streams that row into target and deletes it.
     */
    public void downloadFileFromDbDirectory(String dbDirectoryName, String fileName,ByteSink target) {

        // create util schema if needed
        setupAdminUtilSchemaIfNeeded();

        privileges.assertObjectPrivilege(OraclePrivileges.SCHEMA_SYS, OraclePrivileges.PACKAGE_UTL_FILE,
                OraclePrivileges.PRIV_EXECUTE);

        // UUID strings are 36 characters, which fits the VARCHAR(40) ID column, and they keep
        // concurrent transfers from reading each other's rows.
        final String blobOperationId = UUID.randomUUID().toString();
        SQLUtils.execute(oracleAdminDataSource, new ITransactionCallback<Object>() {
            @Override
            public Object doInTransaction(Connection pConnection) {
                // LOADFROMFILE copies the whole file, taking its length from DBMS_LOB.getLength.
                // The session-duration temporary LOB is freed right after its contents have been
                // inserted into the staging row.
                String loadFileToBlobTable = "    DECLARE\n" + "      RESULT_BLOB BLOB;\n"
                        + "      sourceBFile BFILE;\n" + "    BEGIN\n"
                        + "      sourceBFile := BFILENAME(:V_DIRECTORY, :V_FILENAME);\n"
                        + "      DBMS_LOB.OPEN(sourceBFile, DBMS_LOB.LOB_READONLY);\n"
                        + "       -- Create temporary LOB object\n"
                        + "      DBMS_LOB.CREATETEMPORARY(\n" + "            lob_loc => RESULT_BLOB\n"
                        + "          , cache   => true , dur     => dbms_lob.session\n" + "      );\n" + "\n"
                        + "      -- Open temporary lob\n"
                        + "      DBMS_LOB.OPEN(RESULT_BLOB, DBMS_LOB.LOB_READWRITE);\n"
                        + "      -- Load binary file into temporary LOB\n" + "      DBMS_LOB.LOADFROMFILE(\n"
                        + "            dest_lob => RESULT_BLOB\n" + "          , src_lob  => sourceBFile\n"
                        + "          , amount   => DBMS_LOB.getLength(sourceBFile));\n" + "        -- Close lob objects\n"
                        + "      DBMS_LOB.CLOSE(RESULT_BLOB);\n" + "      DBMS_LOB.CLOSE(sourceBFile);\n"
                        + "      insert into " + SCHEMA_DIR_UTIL
                        + ".BLOBS_TABLE (ID, BLOB_DATA) values (:V_BLOB_OP_ID, RESULT_BLOB);\n"
                        + "      DBMS_LOB.FREETEMPORARY(RESULT_BLOB);\n" + "    END;\n";

                logger.trace("executing\n{}", loadFileToBlobTable);
                SQLUtils.execute(pConnection, loadFileToBlobTable, Map.of("V_DIRECTORY", dbDirectoryName, "V_FILENAME",
                        fileName, "V_BLOB_OP_ID", blobOperationId));
                return null;
            }

        });

        // Runs as a separate SQLUtils.execute call after the insert above, and reads the row by
        // the same blobOperationId.
        SQLUtils.execute(oracleAdminDataSource, new ITransactionCallback<Object>() {
            @Override
            public Object doInTransaction(Connection pConnection) {
                SQLStmt stmt = new SQLStmt(pConnection,
                        "select BLOB_DATA from " + SCHEMA_DIR_UTIL + ".BLOBS_TABLE where ID =  :V_BLOB_OP_ID");
                try {
                    stmt.setParamValue("V_BLOB_OP_ID", blobOperationId);
                    stmt.executeQuery(new ISQLRowProcessor() {
                        @Override
                        public void processRow(SQLResultSet resultSet, RSProcessingStatus status) {
                            try {
                                Blob blob = resultSet.getBlob(1);
                                try (InputStream blobStream = blob.getBinaryStream()) {
                                    target.writeFrom(blobStream);
                                }
                            } catch (IOException | SQLException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                } finally {
                    // Closing in finally releases the statement whether or not the row copy threw.
                    stmt.close();
                }
                // Removes the staged row once target has its bytes, so BLOBS_TABLE does not keep
                // the file's contents.
                SQLUtils.executeUpdate(pConnection, "delete from " + SCHEMA_DIR_UTIL + ".BLOBS_TABLE where ID = :V_BLOB_OP_ID", MapUtil.toMap("V_BLOB_OP_ID", blobOperationId));

                return null;
            }

        });

    }
    
    
    /**
     * Writes fileContentSource to a file in a directory object. One transaction inserts the bytes
     * into BLOBS_TABLE under a new UUID. A second passes that BLOB to DIR_UTIL.BLOB2FILE, which
     * writes the file, and then deletes the row.
     */
    public void uploadFileToDbDirectory(final String dbDirectoryName, final String fileName, final ByteSource fileContentSource) {
        
        // create util schema if needed
        setupAdminUtilSchemaIfNeeded();

        privileges.assertObjectPrivilege(OraclePrivileges.SCHEMA_SYS, OraclePrivileges.PACKAGE_UTL_FILE,
                OraclePrivileges.PRIV_EXECUTE);

        String uuidString = UUID.randomUUID().toString();

        SQLUtils.execute(oracleAdminDataSource,new ITransactionCallback<Object>() {
            @Override
            public Object doInTransaction(Connection pConnection) {
                InputStream fileContentInputStream;
                try {
                    // An IOException while opening the source is rethrown unchecked before any
                    // statement is created.
                    fileContentInputStream = fileContentSource.openBufferedStream();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                SQLStmt stmt = new SQLStmt(pConnection,
                        "insert into " + SCHEMA_DIR_UTIL + ".BLOBS_TABLE (ID, BLOB_DATA) values (:ID, :FILECONTENT)");
                try {
                    stmt.setParamValue("ID",uuidString);
                    // Binds the stream itself with Types.BLOB, so the content is sent as the BLOB
                    // column value. The finally block closes both the statement and the stream
                    // even when the insert fails.
                    stmt.setParamValue("FILECONTENT",fileContentInputStream,Types.BLOB);
                    stmt.executeUpdate();
                } finally {
                    stmt.close();
                    IOUtil.closeQuietly(fileContentInputStream);
                }
                return null;
            }
            
        });
        
        SQLUtils.execute(oracleAdminDataSource,new ITransactionCallback<Object>() {
            @Override
            public Object doInTransaction(Connection pConnection) {
                // The stored procedure does the file writing with UTL_FILE. The UUID and both
                // names are inlined as string literals, so the block runs with no bindings.
                String writeFromBlobTableToFile = "DECLARE\n" + "  PBLOB BLOB;\n"
                        + "  PDIR VARCHAR2(200);\n" + "  PFILENAME VARCHAR2(200);\n" + "BEGIN\n"
                        + "  select BLOB_DATA into PBLOB from " + SCHEMA_DIR_UTIL + ".BLOBS_TABLE where ID = "
                        + AbstractDialect.toIsoStringLiteral(uuidString) + ";\n" + "  PDIR := "
                        + AbstractDialect.toIsoStringLiteral(dbDirectoryName) + ";\n" + "  PFILENAME := "
                        + AbstractDialect.toIsoStringLiteral(fileName) + ";\n" + "\n" + "  "
                        + PROCEDURE_BLOB2FILE_FULLNAME + "(\n" + "    PBLOB => PBLOB,\n" + "    PDIR => PDIR,\n"
                        + "    PFILENAME => PFILENAME\n" + "  );\n" + "END;\n";
                SQLUtils.execute(pConnection, writeFromBlobTableToFile, OracleAdmin.EMPTY_SQL_BINDINGS);
                // The staged row is deleted in the same callback, after BLOB2FILE has returned.
                SQLUtils.executeUpdate(pConnection, "delete from " + SCHEMA_DIR_UTIL + ".BLOBS_TABLE where ID = :ID",
                        MapUtil.toMap("ID", uuidString));
                return null;
            }

        });
    }

    /**
     * @throws RuntimeException if an exception occurs while executing SQL
     *                          statements for the DIR_UTIL schema installation.
     */
    private void setupAdminUtilSchemaIfNeeded() {
        // Returns at once when DIR_UTIL.VERSION already holds utilsVersion.
        if (!needsInstall()) {
            return;
        }
        logger.info("setting up {} schema", SCHEMA_DIR_UTIL);

        // Removes a BLOB2FILE procedure from the connecting user's own schema if one exists; any
        // SQLCoreException from this drop is ignored.
        executeDDLIgnoringErrors("drop procedure " + PROCEDURE_BLOB2FILE);

        // A user named OADMIN, if present, is dropped together with its schema objects.
        if (schemas.doesUserExists("OADMIN")) {
            schemas.dropUserAndSchemaCascade("OADMIN", true);
        }
        // An existing DIR_UTIL user is handled by the KILL_AND_RECREATE strategy. The steps below
        // then create the table, the procedure and the version row in that schema.
        schemas.createUserWithSchema(SCHEMA_DIR_UTIL, "DIR_UTIL_PASSWORD_PLACEHOLDER",
                DBAdmin.UserExistsStrategy.KILL_AND_RECREATE);

        try {
            // Grant option is required here because the next statement passes EXECUTE on UTL_FILE
            // on to DIR_UTIL, whose procedure calls UTL_FILE.
            privileges.assertObjectPrivilege(OraclePrivileges.SCHEMA_SYS, OraclePrivileges.PACKAGE_UTL_FILE,
                    OraclePrivileges.PRIV_EXECUTE, true);

            SQLUtils.executeDDL(oracleAdminDataSource,
                    "grant EXECUTE on SYS.UTL_FILE to " + SCHEMA_DIR_UTIL);

            // Staging table shared by uploads and downloads; ID holds a 36-character UUID string.
            SQLUtils.executeDDL(oracleAdminDataSource,
                    "create table " + SCHEMA_DIR_UTIL + ".BLOBS_TABLE (ID VARCHAR(40) NOT NULL PRIMARY KEY, BLOB_DATA BLOB)");

            createBlob2FileProcedure();

            // The version table is created and filled last, so needsInstall keeps reporting an
            // install as needed until every earlier step has succeeded.
            SQLUtils.executeDDL(oracleAdminDataSource,
                    "create table " + SCHEMA_DIR_UTIL + ".VERSION (VERSION VARCHAR(40) NOT NULL PRIMARY KEY)");
            SQLUtils.execute(oracleAdminDataSource, new ITransactionCallback<Object>() {
                @Override
                public Object doInTransaction(Connection pConnection) {
                    return SQLUtils.executeUpdate(pConnection, "insert into " + SCHEMA_DIR_UTIL
                            + ".VERSION (VERSION) values (" + AbstractDialect.toIsoStringLiteral(utilsVersion.toString()) + ")",
                            OracleAdmin.EMPTY_SQL_BINDINGS);
                }
            });

            logger.info("setting up {} schema succeeded", SCHEMA_DIR_UTIL);
        } catch (RuntimeException e) {
            // Logs the failure and rethrows it, so callers still receive the original exception.
            logger.error("setting up " + SCHEMA_DIR_UTIL + " schema failed", e);
            throw e;
        }
    }

    /**
     * Catches only SQLCoreException; other runtime exceptions still propagate.
     */
    private void executeDDLIgnoringErrors(String ddl) {
        try {
            SQLUtils.executeDDL(oracleAdminDataSource, ddl);
        } catch (SQLCoreException ignored) {
            // ignored
        }

    }

    /**
     * Returns true when the stored version differs from utilsVersion or when the lookup throws
     * SQLCoreException.
     */
    private boolean needsInstall() {
        boolean res = false;

        try {
            String installedVersion = SQLUtils.execute(oracleAdminDataSource, new ITransactionCallback<String>() {
                @Override
                public String doInTransaction(Connection pConnection) {
                    return (String) SQLUtils.querySingleValue(pConnection,
                            "select VERSION from " + SCHEMA_DIR_UTIL + ".VERSION");
                }

            });

            // Compares parsed Version objects, not raw strings.
            if (!(Version.parseVersion(installedVersion).equals(utilsVersion))) {
                res = true;
            }
        } catch (SQLCoreException e) {
            // Any SQLCoreException from the lookup counts as "not installed", which triggers a
            // full setup.
            res = true;
        }

        return res;
    }

    /**
     * Creates DIR_UTIL.BLOB2FILE, which writes a BLOB to pFileName in directory pDir through
     * UTL_FILE in binary mode ('wb'). It writes in chunks of at most 32000 bytes, the line size
     * passed to fopen. AUTHID CURRENT_USER runs it with the caller's rights. Example: a 70000-byte
     * BLOB is read as 32000 bytes at offset 1, then 32000 at 32001; lineLength then drops to 6000
     * for the read at 64001, and startIndex 70001 ends the loop. At exactly 32000 bytes, one read
     * runs and lineLength falls to 0. On any error an open handle is closed and the error is
     * reraised.
     */
    private void createBlob2FileProcedure() {
        String createProc = "create or replace \n" + "PROCEDURE " + PROCEDURE_BLOB2FILE_FULLNAME + "(\n"
                + "    pBlob IN BLOB,    \n" + "    pDir      IN VARCHAR2,\n" + "    pFileName IN VARCHAR2)\n"
                + "AUTHID CURRENT_USER AS\n" + "  blobLength INTEGER;\n"
                + "  lineLength INTEGER := 32000; -- max line size for utl_file\n"
                + "  startIndex   NUMBER  := 1;\n" + "  fileHandle utl_file.file_type;\n"
                + "  rawBuffer RAW(32000);\n" + "  remainingLength INTEGER;\n" + "BEGIN\n"
                + "  -- get blob details\n"
                + "  dbms_output.put_line('Entered. File Name: ' || pFileName || ', Directory: ' || pDir);    \n"
                + "  blobLength := lengthb(pBlob);\n"
                + "  dbms_output.put_line('Blob size: ' || TO_CHAR(blobLength));\n"
                + "  fileHandle := utl_file.fopen(pDir, pFileName,'wb', lineLength);\n" + "  startIndex   := 1;\n"
                + "  remainingLength     := blobLength;\n" + "  -- if small enough for a single write\n"
                + "  IF blobLength < lineLength THEN\n"
                + "    utl_file.put_raw(fileHandle,pBlob);\n" + "    utl_file.fflush(fileHandle);\n"
                + "  ELSE -- write in pieces\n" + "    startIndex      := 1;\n"
                + "    WHILE startIndex <= blobLength AND lineLength > 0\n" + "    LOOP\n"
                + "      dbms_lob.read(pBlob,lineLength,startIndex, rawBuffer);\n"
                + "      utl_file.put_raw(fileHandle, rawBuffer);\n" + "      utl_file.fflush(fileHandle);\n"
                + "      -- set the start position for the next cut\n" + "      startIndex := startIndex + lineLength;\n"
                + "      -- set the end position if less than 32000 bytes\n"
                + "      remainingLength := remainingLength - lineLength;\n"
                + "      IF remainingLength < lineLength THEN\n" + "        lineLength := remainingLength;\n"
                + "      END IF;\n" + "    END LOOP;\n" + "  END IF;\n" + "  utl_file.fclose(fileHandle);\n"
                + "  dbms_output.put_line('Exited');\n" + "\n" + "  EXCEPTION\n" + "  WHEN OTHERS THEN\n"
                + "  dbms_output.put_line('**ERROR** ' || SQLERRM);\n"
                + "  IF utl_file.is_open(fileHandle) THEN\n" + "    utl_file.fclose(fileHandle);\n" + "  END IF;\n"
                + "  -- Reraise\n" + "  RAISE; \n" + "END;";

        SQLUtils.executeDDL(oracleAdminDataSource, createProc);
        // A procedure created with compilation errors still exists, so after the explicit
        // recompile assertNoCompileErrors reads its errors and throws if any are listed.
        SQLUtils.executeDDL(oracleAdminDataSource, "alter PROCEDURE " + PROCEDURE_BLOB2FILE_FULLNAME + " compile");
        errors.assertNoCompileErrors(SCHEMA_DIR_UTIL, PROCEDURE_BLOB2FILE);
        // Grants execute to PUBLIC so that any connecting user can call the procedure during an
        // upload.
        SQLUtils.executeDDL(oracleAdminDataSource, "grant execute on " + PROCEDURE_BLOB2FILE_FULLNAME + " to public");
    }

}
