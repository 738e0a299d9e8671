/*
 * Administers an Oracle database through one admin DataSource. It hands user, link, directory and
 * privilege work to helper objects and moves schemas with Data Pump jobs. A copy exports the
 * source schemas, filtered by name and without statistics, into a dump file in a database
 * directory, then imports that file. The import kills and recreates each target user and remaps
 * source schemas to target names. Local dump files are uploaded to or downloaded from the
 * directory. Job log files are fetched into a temp subdirectory and then removed from the database
 * directory. Export, copy and upload-and-import paths first assert READ and WRITE on
 * DATA_PUMP_DIR.
 */
package com.drarara.commons.sql.oracle.admin;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.drarara.commons.sql.meta.AbstractDialect.toIsoStringLiteral;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;
import com.drarara.commons.sql.ITransactionCallback;
import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.admin.AbstractDBAdmin;
import com.drarara.commons.sql.admin.DBAdmin;
import com.drarara.commons.sql.admin.DataFilter;
import com.drarara.commons.sql.admin.SchemaSnapshot;
import com.drarara.commons.sql.meta.SQLDialect;
import com.drarara.commons.sql.oracle.admin.dpump.DataPumpJobRunner;
import com.drarara.commons.sql.oracle.admin.dpump.ExportDataPumpJobDef;
import com.drarara.commons.sql.oracle.admin.dpump.ImportDataPumpJobDef;
import com.drarara.commons.sql.oracle.admin.dpump.MetaDataFilterType;
import com.drarara.commons.sql.oracle.admin.dpump.MetaDataRemapType;
import com.drarara.commons.sql.oracle.admin.dpump.OracleDataFilter;
import com.drarara.commons.util.lang.SystemProperties;
import com.drarara.commons.util.progress.SysoutSemProgressMonitor;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.sql.DataSource;

public class OracleAdmin extends AbstractDBAdmin implements DBAdmin {

  /**
   * The name of the DATA_PUMP_DIR directory defined in the database where the DATA_PUMP api can read/write files.
   */
  public static final String DIRECTORY_DATA_PUMP_DIR = "DATA_PUMP_DIR";
	
	/**
	 * When this is null, copySchema(SchemaSnapshot) uses DATA_PUMP_DIR. Otherwise it holds a
	 * server path that copySchema registers as the directory OADMIN_DMP_DIR. No other method reads
	 * it.
	 */
	private String dbDirForDataPumpDumps = null;

	/**
	 * A snapshot import remaps the snapshot's original tablespace to this one.
	 */
	private static final String DEFAULT_TARGET_TABLE_SPACE = "USERS";

    private final OraclePrivileges privileges;
	private final OracleDirectories directories;
	private final OracleSchemas schemas;

	private final DataSource adminDataSource;

  /**
   * A null DataSource fails in checkNotNull before any helper is built. All three helpers share
   * the same DataSource.
   */
  public OracleAdmin(DataSource adminDataSource, SQLDialect pDialect) {
    super(pDialect);
    this.adminDataSource = checkNotNull(adminDataSource);
    this.privileges = new OraclePrivileges(adminDataSource);
    this.directories = new OracleDirectories(adminDataSource);
    this.schemas = new OracleSchemas(adminDataSource);
	}

	public OracleDirectories getDirectoriesAdmin() {
		return this.directories;
	}

	/**
	 * This affects only later copySchema(SchemaSnapshot) calls. Every other operation hard-codes
	 * DATA_PUMP_DIR.
	 */
	public void setDbDirForDataPumpDumps(String dbDirForDataPumpDumps) {
		this.dbDirForDataPumpDumps = dbDirForDataPumpDumps;
	}

	@Override
	public int killAllUserSessions(String pUser, boolean pLockAccount) {
		return schemas.killAllUserSessions(pUser, pLockAccount);
	}
	
	/**
	 * Runs :
	 * 
	 * begin
	 * dbms_stats.gather_schema_stats(
	 * ownname=> sys_context('USERENV','CURRENT_SCHEMA'), estimate_percent =>
	 * 30, no_invalidate=>false); end;
	 * 
	 * in the schema context pointed by {@code pSchemaDatasource}.
	 */
	public static void gatherSchemaStats(DataSource pSchemaDatasource) {
		// The statement runs on the schema DataSource that is passed in, not on the admin one.
		// This is why the method can be static.
		SQLUtils.execute(pSchemaDatasource, new ITransactionCallback<Object>() {

			@Override
			public Object doInTransaction(Connection pConnection) {
				String strProc = "    BEGIN\n" + "    dbms_stats.gather_schema_stats(\n"
						+ "      ownname => sys_context('USERENV', 'CURRENT_SCHEMA'),\n"
						+ "      estimate_percent => 30,\n" + "      no_invalidate => false\n"
						+ "    );\n" + "    END;\n";

				SQLStmt stmtGatherSchemaStats = new SQLStmt(pConnection, strProc);
				try {
					stmtGatherSchemaStats.execute();
				} finally {
					// Closing in finally releases the statement even when the PL/SQL block throws.
					stmtGatherSchemaStats.close();
				}
				return null;
			}
		});
	}

	@Override
	public void flushExecutionPlanCache() {
		// This runs on the admin connection. Flushing the shared pool affects the whole instance,
		// not one schema.
		SQLUtils.execute(adminDataSource
				, new ITransactionCallback<Object>() {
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
	public boolean doesUserExists(String pUser) {
		return schemas.doesUserExists(pUser);
	}
	
  @Override
  public void createRemoteLink(String name, String host, int port, String sid, String user, String password) {
    // The helper takes user and password before port and sid, so the arguments are reordered here.
    schemas.createRemoteLink(name, host, user, password, port, sid);
  }
  
  @Override
  public void dropRemoteLink(String name) {
    schemas.dropRemoteLink(name);
  }

	@Override
	public void copySchema(SchemaSnapshot snapshot, String targetUser) 
	{
	    // Any SchemaSnapshot that is not a DataPumpSnapshot fails here with a ClassCastException.
	    final DataPumpSnapshot dPumpSnapshot = (DataPumpSnapshot)snapshot;
		
		// Step 1 : setup import :
		// dbdir, etc ...
		String dbDirName;
		if (this.dbDirForDataPumpDumps == null) {
			// We use DATA_PUMP_DIR : we need R/W access to it.
			dbDirName = DIRECTORY_DATA_PUMP_DIR;
			privileges.assertObjectPrivilege("SYS", dbDirName, "READ");
			privileges.assertObjectPrivilege("SYS", dbDirName, "WRITE");
		} else {
			// We need to create a directory with read/write access from client
			// side.
			dbDirName = "OADMIN_DMP_DIR";
			// A directory object named OADMIN_DMP_DIR is created or replaced so that it points at
			// the configured server path.
			directories.createOrReplaceDbDirectory(dbDirName, this.dbDirForDataPumpDumps);
		}

		// 1/ Setup Import specification.
		ImportDataPumpJobDef importJobDef = new ImportDataPumpJobDef();
		importJobDef.setDirectory(dbDirName);
		// The log name comes from the first dump file, so "full.dmp" gives "full.dmp.imp.log". An
		// empty file list throws IndexOutOfBoundsException here, before any upload.
		String logFileName = dPumpSnapshot.getDMPFiles().get(0).getName() + ".imp.log";
		importJobDef.setLogFile(logFileName);

		// 2/ Upload needed files to ORACLE DIR
		for (File dmpFile : dPumpSnapshot.getDMPFiles()) 
		{
            // A leftover file with the same name is removed first. Any RuntimeException from the
            // removal, such as one for an absent file, is swallowed.
            try 
            {
                // To be sure we are not trying to upload a filename that already exists.
                this.directories.removeFileFromDbDirectory(dbDirName, dmpFile.getName());
            } 
            catch (RuntimeException re) 
            {
                // Ignore non-existant file.
            }

            this.directories.uploadFileToDbDirectory(dbDirName, dmpFile.getName(), Files.asByteSource(dmpFile));
            // Dump files are registered by bare name, since the import reads them from the
            // database directory.
            importJobDef.addDumpFile(dmpFile.getName());
		}

		// 3/ Add Remap Schema
		if (dPumpSnapshot.getOriginalSchema() != null) {
			// Objects owned by the original schema go to targetUser. Unlike importSchemas, this
			// path does not recreate the target user first.
			importJobDef.addMetaDataRemap(MetaDataRemapType.REMAP_SCHEMA, dPumpSnapshot.getOriginalSchema(), targetUser);
			// Also, only import objects of the original schema.
			importJobDef.addMetaDataFilter(MetaDataFilterType.SCHEMA_EXPR, "=" + toIsoStringLiteral(dPumpSnapshot.getOriginalSchema()));
		}
		// The remap is added only when the snapshot names a source tablespace. Otherwise
		// tablespaces are left as they are in the dump.
		if (dPumpSnapshot.getOriginalTableSpace() != null) {
		    importJobDef.addMetaDataRemap(MetaDataRemapType.REMAP_TABLESPACE
		            , dPumpSnapshot.getOriginalTableSpace()
		            , OracleAdmin.DEFAULT_TARGET_TABLE_SPACE);
		}
		
		// 4/ Ask the Job runner to execute the import.
		DataPumpJobRunner datapumpjobRunner = new DataPumpJobRunner(this.adminDataSource);
		datapumpjobRunner.executeImport(importJobDef, new SysoutSemProgressMonitor());
		

		// 5/ Clear files in DB Files.
		for (File dmpFile : dPumpSnapshot.getDMPFiles()) 
		{
			// This loop runs only when executeImport returns normally.
			this.directories.removeFileFromDbDirectory(dbDirName, dmpFile.getName());
		}
	}

	public void exportSchemasAndDownload(
    File dataPumpFile,
    ImmutableSet<String> schemasToExport
  ) {
    final String dbDirName = DIRECTORY_DATA_PUMP_DIR;
	  // Names follow the pattern yyyy-MM-dd_HHmm, so two exports in the same minute use the same
	  // dump and log names.
	  final String fileBaseName = currentDateStr();
	  final String dmpFileName = fileBaseName + ".dmp";
	  final String exportLogFile = fileBaseName + ".exp.log";
	  
	  // A failed export throws from exportSchemas, so no missing or stale file is downloaded.
	  exportSchemas(dbDirName, dmpFileName, exportLogFile, null, schemasToExport, Collections.emptyList());

	  // Files.asByteSink without modes truncates an existing local file before writing.
	  directories.downloadFileFromDbDirectory(dbDirName, dmpFileName, Files.asByteSink(dataPumpFile));
  }

  private void exportSchemas(
    final String dbDirName,
    final String dmpFileName,
    final String exportLogFileName,
    final @Nullable String remoteLink,
    final Set<String> schemasToExport,
    List<OracleDataFilter> dataFilters
  ) {
	  // Both privilege checks run before a job is built, so a missing grant fails before any Data
	  // Pump work.
	  privileges.assertObjectPrivilege("SYS", dbDirName, "READ");
    privileges.assertObjectPrivilege("SYS", dbDirName, "WRITE");

    final DataPumpJobRunner datapumpjobRunner = new DataPumpJobRunner(adminDataSource);
    final ExportDataPumpJobDef exportJobDef = new ExportDataPumpJobDef();
    exportJobDef.setDirectory(dbDirName);
    exportJobDef.setRemoteLink(remoteLink);
    exportJobDef.setLogFile(exportLogFileName);
    // Filter exported schemas.
    exportJobDef.addMetaDataFilter(MetaDataFilterType.SCHEMA_EXPR, schemaExpression(schemasToExport));
    // Exclude statistics.
    exportJobDef.addMetaDataFilter(MetaDataFilterType.EXCLUDE_PATH_EXPR, "IN ('STATISTICS')");
    exportJobDef.addDumpFile(dmpFileName);
    // Filters are added in list order. An empty list adds none.
    dataFilters.forEach(exportJobDef::addDataFilter);

    // Export failures are logged and rethrown. The finally block still tries to fetch the log
    // file, and its own failures are only logged.
    try {
      datapumpjobRunner.executeExport(exportJobDef, new SysoutSemProgressMonitor());
    } catch (Exception e) {
      logger.error("Exception raised while exporting schemas {}", schemasToExport, e);
      throw e;
    } finally {
      try {
        // The log lands in the temp log directory under the same name, replacing any older file of
        // that name.
        final File localLogFile = new File(localLogDirectory(), exportLogFileName);
        downloadAndCleanupFile(dbDirName, exportLogFileName, localLogFile);
        logger.info("Datapump Log file available @ {}", localLogFile.getAbsolutePath());
      } catch (Exception e) {
        logger.error("Unable to download Datapump logfile!", e);
      }
    }
  }

  /**
   * Uploads a local dump under a fresh timestamped name and imports it. Mapping keys are schemas
   * inside the dump, and the values are the target users to recreate.
   */
  public void uploadAndImportSchemas(
	    final File dataPumpFile,
	    final ImmutableMap<String, String> originalToTargetSchemaMapping
	) {

	    final String dbDirName = DIRECTORY_DATA_PUMP_DIR;
	    privileges.assertObjectPrivilege("SYS", dbDirName, "READ");
	    privileges.assertObjectPrivilege("SYS", dbDirName, "WRITE");

	    final String fileBaseName = currentDateStr();
	    final String dmpFileName = fileBaseName + ".dmp";
	    final String importLogFile = fileBaseName + ".imp.log";

	    this.directories.uploadFileToDbDirectory(dbDirName, dmpFileName, Files.asByteSource(dataPumpFile));
	    importSchemas(dbDirName, dmpFileName, importLogFile, null, originalToTargetSchemaMapping);
	}

  @Override
  public void copySchema(String sourceSchema, String targetSchema) {
    // Map.of throws NullPointerException if either name is null.
    copySchemas(Map.of(sourceSchema, targetSchema));
  }

  @Override
  public void copySchema(
      String sourceUser,
      final @Nullable String sourceRemoteLink,
      String targetUser,
      final @Nullable String targetRemoteLink
  ) {
    checkNotNull(sourceUser);
    checkNotNull(targetUser);
    copySchemas(Map.of(sourceUser, targetUser), sourceRemoteLink, targetRemoteLink, Collections.emptyList());
  }

  @Override
  public void copySchema(
      String sourceUser,
      final @Nullable String sourceRemoteLink,
      String targetUser,
      final @Nullable String targetRemoteLink,
      final List<DataFilter> dataFilters
  ) {
    checkNotNull(sourceUser);
    checkNotNull(targetUser);
    checkNotNull(dataFilters);
    // Each filter must be an OracleDataFilter. Otherwise the cast fails while the list is built,
    // before any export starts.
    copySchemas(Map.of(sourceUser, targetUser), sourceRemoteLink, targetRemoteLink, dataFilters.stream().map(OracleDataFilter.class::cast).collect(Collectors.toList()));
  }

  @Override
  public void exportSchema(String sourceUser, Path toFile, List<DataFilter> dataFilters) {
    checkNotNull(sourceUser);
    checkNotNull(toFile);
    checkNotNull(dataFilters);

    // For user "HR" these names are "HR.dmp" and "HR.log".
    final String dmpFileName = sourceUser + ".dmp";
    final String logFileName = sourceUser + ".log";

    final String dbDirName = DIRECTORY_DATA_PUMP_DIR;

    exportSchemas(dbDirName, dmpFileName, logFileName, null, Set.of(sourceUser), dataFilters.stream().map(OracleDataFilter.class::cast).collect(Collectors.toList()));
    // The dump is downloaded only after the export succeeds. It is then removed from the database
    // directory.
    downloadAndCleanupFile(dbDirName, dmpFileName, toFile.toFile());
  }

  @Override
  public void importSchema(String targetUser, Path fromFile) {
    checkNotNull(targetUser);
    checkNotNull(fromFile);

    final String dmpFileName = fromFile.toFile().getName();
    // "hr.dmp" gives "hr.log". A name without that ending, such as "hr.bak", gives "hr.bak.log".
    final String logFileName = dmpFileName.replaceAll(".dmp$", "")+".log";

    final String dbDirName = DIRECTORY_DATA_PUMP_DIR;
    directories.uploadFileToDbDirectory(dbDirName, dmpFileName, Files.asByteSource(fromFile.toFile()));
    // Mapping targetUser to itself means the dump must contain a schema of that exact name. The
    // schema filter skips all others.
    importSchemas(dbDirName, dmpFileName, logFileName, null, Map.of(targetUser, targetUser));
    // The uploaded dump is removed only when the import returns normally.
    directories.removeFileFromDbDirectory(dbDirName, dmpFileName);
  }

  public void copySchemas(Map<String, String> originalToTargetSchemaMapping) {
	  checkNotNull(originalToTargetSchemaMapping);
	  // An empty mapping throws IllegalArgumentException here, before any privilege check or job.
	  checkArgument(!originalToTargetSchemaMapping.isEmpty());
	  copySchemas(originalToTargetSchemaMapping, null, null, Collections.emptyList());
  }

  private void copySchemas(final Map<String, String> originalToTargetSchemaMapping, final @Nullable String exportRemoteLnk, final @Nullable String importRemoteLink, final List<OracleDataFilter> dataFilters) {
    final String dbDirName = DIRECTORY_DATA_PUMP_DIR;
    privileges.assertObjectPrivilege("SYS", dbDirName, "READ");
    privileges.assertObjectPrivilege("SYS", dbDirName, "WRITE");

    final String fileBaseName;
    final String datePrefix = currentDateStr();
    // With one schema, "HR" gives a base name of the stamp followed by "_HR", so the files are
    // "<stamp>_HR.dmp" and so on. With several schemas only the stamp is used.
    if (originalToTargetSchemaMapping.size()==1) {
      fileBaseName = datePrefix + "_" + Iterables.getFirst(originalToTargetSchemaMapping.entrySet(), null).getKey();
    } else {
      fileBaseName = datePrefix;
    }
    final String dmpFileName = fileBaseName + ".dmp";
    final String exportLogFile = fileBaseName + ".exp.log";
    final String importLogFile = fileBaseName + ".imp.log";

    // Export and import share one dump name in one directory. Export is filtered on the source
    // names, and import remaps them to the targets. Each side gets its own link argument.
    exportSchemas(dbDirName, dmpFileName, exportLogFile, exportRemoteLnk, originalToTargetSchemaMapping.keySet(), dataFilters);
    importSchemas(dbDirName, dmpFileName, importLogFile, importRemoteLink, originalToTargetSchemaMapping);

    logger.debug("Cleanup dmp file in db directory");
    // The dump is removed only after both the export and the import return normally.
    this.directories.removeFileFromDbDirectory(dbDirName, dmpFileName);
  }

  private String currentDateStr() {
    // A new formatter is made on each call, so no SimpleDateFormat, which is not thread-safe, is
    // shared. Its resolution is one minute.
    return new SimpleDateFormat("yyyy-MM-dd_HHmm").format(new Date());
  }

  private void importSchemas(
		  final String dbDirName, 
		  final String dmpFileName,
		  final String importLogFileName,
		  final @Nullable String remoteLnk,
		  final Map<String, String> originalToTargetSchemaMapping
  ) {
	    logger.debug("Recreate target users");
	    {
	      // Every value in the mapping is recreated before the job is defined. This happens even
	      // if the import later fails.
	      for (String targetUser : originalToTargetSchemaMapping.values()) {
	        // Each target user is killed and recreated with a random password, so existing data in
	        // that schema is lost before the import runs.
	        schemas.createUserWithSchema(targetUser, newRandomPassword(), UserExistsStrategy.KILL_AND_RECREATE);
	      }
	    }

	    final DataPumpJobRunner datapumpjobRunner = new DataPumpJobRunner(adminDataSource);
	    final ImportDataPumpJobDef importJobDef = new ImportDataPumpJobDef();
	    importJobDef.setDirectory(dbDirName);
	    importJobDef.setRemoteLink(remoteLnk);
	    importJobDef.setLogFile(importLogFileName);
	    // One REMAP_SCHEMA entry is added per source schema, while the filter below keeps only the
	    // source schemas.
	    for (Map.Entry<String, String> entry : originalToTargetSchemaMapping.entrySet()) {
	      importJobDef.addMetaDataRemap(MetaDataRemapType.REMAP_SCHEMA, entry.getKey(), entry.getValue());
	    }
	    importJobDef.addMetaDataFilter(MetaDataFilterType.SCHEMA_EXPR, schemaExpression(originalToTargetSchemaMapping.keySet()));
	    importJobDef.addDumpFile(dmpFileName);

	    // As with export, import failures propagate. The log is still fetched, but a download
	    // failure in the finally block replaces the original exception.
	    try {
	      datapumpjobRunner.executeImport(importJobDef, new SysoutSemProgressMonitor());
	    } finally {
        final File localLogFile = new File(localLogDirectory(), importLogFileName);
        downloadAndCleanupFile(dbDirName, importLogFileName, localLogFile);
        logger.info("Datapump Log file available @ {}", localLogFile.getAbsolutePath());
	    }
	}

  /**
   * If the download throws, the removal is skipped and the file stays in the database directory.
   */
  private void downloadAndCleanupFile(String dbDirName, final String logFileName, File toFile) {
    directories.downloadFileFromDbDirectory(dbDirName, logFileName, Files.asByteSink(toFile));
    directories.removeFileFromDbDirectory(dbDirName, logFileName);
  }

  private File localLogDirectory() {
    // The result of mkdirs is ignored. If the directory cannot be created, the later local file
    // write fails instead.
    File localLogDirectory = new File(SystemProperties.stringProp("java.io.tmpdir"), "oracle-admin/logs");
    localLogDirectory.mkdirs();
    return localLogDirectory;
  }

  private String schemaExpression(Set<String> schemaNames) {
    // Each name goes through toIsoStringLiteral and the results are joined with commas. An empty
    // set gives "IN ()".
    return "IN (" + FluentIterable.from(schemaNames)
      .transform(new Function<String, String>() {
        @Override public String apply(String schemaName) {
          return toIsoStringLiteral(schemaName);
        }
      })
      .join(Joiner.on(','))+")";
  }

  @Override
  public void createUserWithSchema(String pUser, String pPassword, UserExistsStrategy pMode) {
    schemas.createUserWithSchema(pUser, pPassword, pMode);
  }

  @Override
  public boolean dropUserAndSchemaCascade(String pUser) {
    // This delegates to the schema helper. The boolean result comes straight from it.
    return schemas.dropUserAndSchemaCascade(pUser);
  }

  @Override
  public boolean dropUserAndSchemaCascade(String pUser, boolean pKill) {
    return schemas.dropUserAndSchemaCascade(pUser, pKill);
  }

  @Override
  public void grantSchemaExecuteToUser(final String schema, final String user) {
    schemas.grantSchemaExecuteToUser(schema, user);
  }

  @Override
  public DataSource getAdminDataSource() {
    return adminDataSource;
  }

  /**
   * Map.of gives an immutable empty map. Any attempt to modify it throws
   * UnsupportedOperationException.
   */
  protected static final Map<String, Object> EMPTY_SQL_BINDINGS = Map.of();

}
