/*
 * Builds an anonymous PL/SQL block that drives DBMS_DATAPUMP for an export or import job
 * definition, runs it through the data source and checks the job's final state. Each execute
 * method validates the definition, then appends in fixed order a DECLARE header, the OPEN call,
 * file, remap, filter and transform calls, the start-and-wait section and the closing END. The
 * handle h1 assigned by OPEN is used by every later call, so OPEN must follow the header directly.
 * The single bind :job_state_out returns the final state; any state but COMPLETED, or a database
 * error, becomes a DataPumpException naming the job type and log file.
 */
package com.drarara.commons.sql.oracle.admin.dpump;

import com.drarara.commons.sql.CallParam;
import com.drarara.commons.sql.CallableStatementUtil;
import com.drarara.commons.sql.ITransactionCallback;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.exception.SQLCoreException;
import com.drarara.commons.util.lang.Assert;
import com.drarara.commons.util.progress.ISemProgressMonitor;

import java.sql.Connection;
import java.sql.Types;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run the data pump operations with the help of one of the methods: {@link #executeExport} or
 * {@link #executeImport}
 */
public final class DataPumpJobRunner {
    
    /**
     * Each constant's name is written verbatim as the operation argument of DBMS_DATAPUMP.OPEN, so
     * renaming one changes the generated PL/SQL.
     */
    private enum OpenOperation {EXPORT, IMPORT, SQL_FILE}

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Data Source to use.
     */
    private final DataSource mDataSource;

    /**
     * Constructor.
     *
     * @param pDataSource The data source to use.
     */
    public DataPumpJobRunner(DataSource pDataSource) {
        // The data source is only stored here; a connection is obtained through SQLUtils.execute
        // when a job runs.
        mDataSource = pDataSource;
    }

    /**
     * Launch an export job.
     *
     * @param exportJob The export job definition.
     * @param pProgressMonitor The progress monitor to show the progression. Currently not used.
     *
     */
    public void executeExport(ExportDataPumpJobDef exportJob, ISemProgressMonitor pProgressMonitor) throws DataPumpException {
        // A directory and at least one dump file are required, and both are checked before any
        // PL/SQL is built.
        Assert.assertArgumentNotNull(exportJob.getDirectory(), "Directory");
        Assert.assertArgumentCondition(!exportJob.getDumpFiles().isEmpty(), "DumpFile is Mandatory");

        // Compile an anonymous block to handle the export.
        final SQLBuilder plBuilder = new SQLBuilder();
        this.appendHeader(plBuilder);

        // Export passes no job name; the remote link may be null for a local job, and the mode,
        // SCHEMA by default, goes in by its enum name.
        appendOpen(plBuilder, OpenOperation.EXPORT, exportJob.getDataPumpMode(), exportJob.getRemoteLink(), null);
        // One ADD_FILE per dump file, in list order and all in the same directory object; for
        // exports the dump files come before the optional log file.
        for (String dmpFile : exportJob.getDumpFiles()) {
            this.appendAddFile(plBuilder, dmpFile, exportJob.getDirectory(), false);
        }

        if (exportJob.getLogFile() != null) {
            this.appendAddFile(plBuilder, exportJob.getLogFile(), exportJob.getDirectory(), true);
        }

        // Metadata filters are written in insertion order and then data filters, which appear only
        // in the export block.
        for (MetaDataFilter filter : exportJob.getMetaDataFilters()) {
            appendMetadataFilter(plBuilder, filter);
        }

        for (OracleDataFilter filter : exportJob.getDataFilters()) {
            appendDataFilter(plBuilder, filter);
        }

        // Start-and-wait must follow every setup call on h1, and the footer closes the BEGIN
        // opened by the header.
        this.appendStartAndWait(plBuilder);
        this.appendFooter(plBuilder);
        // The job definition is passed along only to build the failure message.
        executeJobDataPumpGeneratedPlsql(exportJob, plBuilder.toString());
    }


    /**
     * Emits START_JOB, a blocking WAIT_FOR_JOB that fills job_state with the final state, a detach
     * from the handle and the copy of that state into the bind variable; the PL/SQL comments here
     * become part of the generated text.
     */
    private void appendStartAndWait(SQLBuilder pPlBuilder) {
        pPlBuilder.append( "  -- Start the job. An exception will be generated if something is not set up\n");
        pPlBuilder.append( "  -- properly. \n");
        pPlBuilder.append( "  DBMS_DATAPUMP.START_JOB(h1);\n");
        pPlBuilder.append( "\n");
        pPlBuilder.append( "  -- The export job should now be running. In the following loop, the job\n");
        pPlBuilder.append( "  -- is monitored until it completes. In the meantime, progress information is\n");
        pPlBuilder.append( "  -- displayed.\n");
        pPlBuilder.append( " \n");
        pPlBuilder.append( "  DBMS_DATAPUMP.WAIT_FOR_JOB(h1, job_state);\n");
        pPlBuilder.append( "  \n");
        pPlBuilder.append( "\n");
        pPlBuilder.append( "  -- Indicate that the job finished and detach from it.\n");
        pPlBuilder.append( "\n");
        pPlBuilder.append( "  dbms_output.put_line('Job has completed');\n");
        pPlBuilder.append( "  dbms_output.put_line('Final job state = ' || job_state);\n");
        pPlBuilder.append( "  dbms_datapump.detach(h1);\n");
        // This is the only bind variable in the block, matched by the single VARCHAR out parameter
        // registered in executeJobDataPumpGeneratedPlsql.
        pPlBuilder.append( "  :job_state_out := job_state;\n");
    }

    private void appendFooter(SQLBuilder plBuilder) {
        plBuilder.append( "END;");
    }

    /**
     * Must be appended first, since every later statement refers to h1 and job_state declared
     * here; appendFooter closes the BEGIN.
     */
    private void appendHeader(SQLBuilder plBuilder) {
        plBuilder.append( "DECLARE\n");
        plBuilder.append( "  h1 NUMBER;               -- Data Pump job handle\n");
        plBuilder.append( "  job_state VARCHAR2(30);  -- To keep track of job state\n");
        plBuilder.append( "BEGIN\n");
    }

    /**
     * Writes OPEN with arguments in the order operation, job mode, remote link, job name and
     * version; the version is always the literal null and the other four go through appendQuoted,
     * even when null. For example IMPORT with FULL gives OPEN with those two names quoted first.
     */
    private void appendOpen(SQLBuilder plBuilder, OpenOperation op, DataPumpMode mode,
                            @Nullable String remoteLink, String jobName) {
        plBuilder.append( "  h1 := DBMS_DATAPUMP.OPEN(").appendQuoted(op.name()).append(", ").appendQuoted(mode.name())
                .append(", ").appendQuoted(remoteLink).append(", ").appendQuoted(jobName).append(", null);\n");
    }

    /**
     * Without the log flag the call ends after the directory, leaving the file type to ADD_FILE's
     * default; with it, null fills the file size slot and KU$_FILE_TYPE_LOG_FILE marks the file as
     * the log, giving ADD_FILE(h1, name, directory, null, DBMS_DATAPUMP.KU$_FILE_TYPE_LOG_FILE).
     */
    private void appendAddFile(SQLBuilder pPlBuilder, String pDumpFile, String pDirectory, boolean pLogFile) {
        pPlBuilder.append( "  DBMS_DATAPUMP.ADD_FILE(h1, ");
        pPlBuilder.appendQuoted(pDumpFile).append(", ").appendQuoted(pDirectory);
        if (pLogFile) {
            pPlBuilder.append( ", null, DBMS_DATAPUMP.KU$_FILE_TYPE_LOG_FILE");
        }
        pPlBuilder.append( ");\n");
    }

    /**
     * Launch an import job.
     *
     * @param dataPumpJobDef The import job definition.
     * @param pProgressMonitor The progress monitor to show the progression. Currently not used.
     *
     */
    public void executeImport(ImportDataPumpJobDef dataPumpJobDef, ISemProgressMonitor pProgressMonitor)
            throws DataPumpException {

        // Check parameters
        Assert.assertArgumentNotNull(dataPumpJobDef.getDirectory(), "Directory");
        Assert.assertArgumentCondition(!dataPumpJobDef.getDumpFiles().isEmpty(), "DumpFile is Mandatory");

        // Compile an anonymous block to handle the import.
        final SQLBuilder plBuilder = new SQLBuilder();
        appendHeader(plBuilder);

        appendOpen(plBuilder, OpenOperation.IMPORT, dataPumpJobDef.getDataPumpMode(), dataPumpJobDef.getRemoteLink(), null);

        // Import adds the optional log file before the dump files, the reverse of the export
        // order.
        if (dataPumpJobDef.getLogFile() != null) {
            this.appendAddFile(plBuilder, dataPumpJobDef.getLogFile(), dataPumpJobDef.getDirectory(), true);
        }

        for (String dmpFile : dataPumpJobDef.getDumpFiles()) {
            this.appendAddFile(plBuilder, dmpFile, dataPumpJobDef.getDirectory(), false);
        }

        // [Optional] Add a remap for each remap definition
        for (ImportDataPumpJobDef.MetaDataRemap remap : dataPumpJobDef.getMetaDataRemaps()) {
            // Remaps are written in the order they were added, ahead of every metadata filter.
            appendMetadataRemap(plBuilder, remap.getType(), remap.getOldValue(), remap.getNewValue());
        }

        for (MetaDataFilter filter : dataPumpJobDef.getMetaDataFilters()) {
            appendMetadataFilter(plBuilder, filter);
        }

        // Every import sets both transforms to 0 with a null object type, so they apply to all
        // object types: SEGMENT_ATTRIBUTES 0 leaves storage and tablespace clauses out of created
        // objects, and OID 0 gives type objects new object identifiers.
        appendMetadataTransform(plBuilder, "SEGMENT_ATTRIBUTES", 0, null);
        appendMetadataTransform(plBuilder, "OID", 0, null);

        // Start the job and wait for it.
        this.appendStartAndWait(plBuilder);
        this.appendFooter(plBuilder);
        executeJobDataPumpGeneratedPlsql(dataPumpJobDef, plBuilder.toString());
    }

    /**
     * Runs the block as a callable statement inside SQLUtils.execute with one VARCHAR out
     * parameter for :job_state_out. A SQLCoreException is wrapped with the job type and log hint;
     * otherwise the returned state must equal COMPLETED exactly, so a job ending in any other
     * state, such as STOPPED, also throws.
     */
    private void executeJobDataPumpGeneratedPlsql(final DataPumpJobDef jobDef, final String plsql) {
        // The full block is logged at debug level, including file names, filter subqueries and
        // remap values.
        logger.debug("Executing PL/SQL:\n{}", plsql);
        SQLUtils.execute(mDataSource, new ITransactionCallback<Void>() {
            @Override
            public Void doInTransaction(Connection pConnection) {
                final CallParam status = CallParam.outParam(Types.VARCHAR);
                try {
                    CallableStatementUtil.executeCallableStatement(pConnection, plsql, status);
                } catch (SQLCoreException e) {
                    throw dataPumpJobFailedWithException(jobDef, e);
                }
                if (!status.getValue().equals("COMPLETED")) {
                    throw dataPumpJobFailedWithStatus(jobDef, (String) status.getValue());
                }
                return null;
            }
        });
    }

    /**
     * Example: an import with log file imp.log in directory DP_DIR that ends in STOPPED gives
     * "Import job failed with status 'STOPPED'. Log file:imp.log in oracle directory: DP_DIR
     * probably contains more details."
     */
    private DataPumpException dataPumpJobFailedWithStatus(DataPumpJobDef dataPumpJobDef, String status) {
        String message = jobTypeToString(dataPumpJobDef) +  " job failed with status '" + status + "'." + logFileMessageSuffix(dataPumpJobDef);
        return new DataPumpException(message);
    }

    /**
     * Returns an empty string when no log file is set, so the message then ends right after the
     * status or exception sentence.
     */
    private String logFileMessageSuffix(DataPumpJobDef dataPumpJobDef) {
        String logFileMessage = "";
        if (dataPumpJobDef.getLogFile() != null) {
            logFileMessage = " Log file:" + dataPumpJobDef.getLogFile() + " in oracle directory: " + dataPumpJobDef.getDirectory() + " probably contains more details.";
        }
        return logFileMessage;
    }

    /**
     * Keeps the SQLCoreException as the cause, so the database error stays reachable from the
     * thrown DataPumpException.
     */
    protected DataPumpException dataPumpJobFailedWithException(DataPumpJobDef dataPumpJobDef, SQLCoreException e) {
        String message = jobTypeToString(dataPumpJobDef) +  " job failed with an exception." + logFileMessageSuffix(dataPumpJobDef);
        return new DataPumpException(message, e);
    }

    /**
     * Anything that is not an ImportDataPumpJobDef, including any other subclass, is reported as
     * Export.
     */
    private String jobTypeToString(DataPumpJobDef dataPumpJobDef) {
        if (dataPumpJobDef instanceof ImportDataPumpJobDef) {
            return "Import";
        }
        return "Export";
    }

    /**
     * The object path argument is written only when set, so a filter without one leaves
     * METADATA_FILTER's default object path in effect.
     */
    private void appendMetadataFilter(SQLBuilder pPlBuilder, MetaDataFilter pFilter) {
        pPlBuilder.append( "  DBMS_DATAPUMP.METADATA_FILTER (h1, ").appendQuoted(pFilter.getFilterType().name()).append(", ").appendQuoted(pFilter.getValue());
        if (pFilter.getObjectPath() != null) {
            pPlBuilder.append( ", ").appendQuoted(pFilter.getObjectPath());
        }
        pPlBuilder.append( ");\n");
    }

    /**
     * Always uses the SUBQUERY filter name; value, table name and schema name follow in that order
     * through appendQuoted.
     */
    private void appendDataFilter(SQLBuilder pPlBuilder, OracleDataFilter dataFilter) {
        pPlBuilder.append( "  DBMS_DATAPUMP.DATA_FILTER (h1, 'SUBQUERY', ").appendQuoted(dataFilter.getValue())
                .append(", ").appendQuoted(dataFilter.getTableName())
                .append(", ").appendQuoted(dataFilter.getSchemaName())
                .append(");\n");
    }

    /**
     * The remap type's enum name, such as REMAP_SCHEMA, becomes the name argument, followed by the
     * old value and then the new value.
     */
    private void appendMetadataRemap(SQLBuilder pPlBuilder, MetaDataRemapType pRemapType, String pOldValue, String pNewValue) {
        pPlBuilder.append( "  DBMS_DATAPUMP.METADATA_REMAP (h1, ").appendQuoted(pRemapType.name()).append(", ").appendQuoted(pOldValue).append(", ").appendQuoted(pNewValue).append(");\n");
    }

    /**
     * The number goes in through plain append, unquoted, while the name and object type go through
     * appendQuoted.
     */
    private void appendMetadataTransform(SQLBuilder pPlBuilder, String name, int number, String objectType) {
        pPlBuilder.append( "  DBMS_DATAPUMP.METADATA_TRANSFORM (h1, ").appendQuoted(name).append(", ").append(number).append(", ").appendQuoted(objectType).append(");\n");
    }

    /**
     * Throws DataPumpException with the given message when the object is null; otherwise does
     * nothing.
     */
    protected void assertNotNull(Object pObject, String pMessage) {
        if (pObject == null) {
            throw new DataPumpException(pMessage);
        }
    }

}
