/*
 * Checks the PL/SQL block that DataPumpJobRunner builds for exports and imports, without running
 * it. The runner's connections record the text passed to prepareCall and then throw, so each job
 * fails with a DataPumpException after its block is captured in sent. calls() checks the block's
 * start and end and keeps only the DBMS_DATAPUMP lines, whose order each test compares.
 */
package com.drarara.commons.sql.oracle.admin.dpump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.commons.sql.proxy.ProxyConnection;
import com.drarara.commons.sql.proxy.ProxyDataSource;
import com.drarara.commons.util.progress.SysoutSemProgressMonitor;
import com.drarara.stubs.VendorDatabase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The PL/SQL blocks the runner sends, caught before the stand-in database would have to run them.
 */
class DataPumpJobRunnerTest {

	/**
	 * JUnit makes a new test instance for each method, so each test starts with an empty buffer,
	 * and the last test relies on that.
	 */
	private final StringBuilder sent = new StringBuilder();
	private final DataPumpJobRunner runner = new DataPumpJobRunner(new ProxyDataSource(VendorDatabase.ORACLE.dataSource("datapump")) {
		@Override
		public Connection getConnection() throws SQLException {
			return new ProxyConnection(super.getConnection()) {
				@Override
				public CallableStatement prepareCall(String sql) throws SQLException {
					sent.append(sql);
					throw new SQLException("Data Pump is not played here");
				}
			};
		}
	});

	private List<String> calls() {
		// The block opens with DECLARE and ends by handing the job state back through an out bind.
		assertTrue(sent.toString().startsWith("DECLARE\n"));
		assertTrue(sent.toString().endsWith("  :job_state_out := job_state;\nEND;"));
		// Upper-casing each line also catches the lower-case detach call.
		return sent.toString().lines().map(String::trim).filter(line -> line.toUpperCase().contains("DBMS_DATAPUMP."))
				.collect(Collectors.toList());
	}

	@Test
	void anExportAddsItsFilesThenItsFilters() {
		final ExportDataPumpJobDef export = new ExportDataPumpJobDef();
		export.setDirectory("DATA_PUMP_DIR");
		export.setDumpFile("hr.dmp");
		export.setLogFile("hr.log");
		export.addMetaDataFilter(MetaDataFilterType.SCHEMA_EXPR, "IN ('HR')");
		export.addMetaDataFilter(MetaDataFilterType.EXCLUDE_PATH_EXPR, "IN ('STATISTICS')", "TABLE");
		export.addDataFilter(new OracleDataFilter("HR", "EMP", "where id > 10"));

		final DataPumpException failure = assertThrows(DataPumpException.class,
				() -> runner.executeExport(export, new SysoutSemProgressMonitor()));

		// The message points at the job's log file and directory for details.
		assertEquals("Export job failed with an exception. Log file:hr.log in oracle directory: DATA_PUMP_DIR probably contains more details.",
				failure.getMessage());
		// The dump file comes first, then the log file with the log file type, then the metadata
		// filters. The data filter follows as a SUBQUERY with the table before the schema, and
		// single quotes inside values are doubled.
		assertEquals(List.of(
				"h1 := DBMS_DATAPUMP.OPEN('EXPORT', 'SCHEMA', null, null, null);",
				"DBMS_DATAPUMP.ADD_FILE(h1, 'hr.dmp', 'DATA_PUMP_DIR');",
				"DBMS_DATAPUMP.ADD_FILE(h1, 'hr.log', 'DATA_PUMP_DIR', null, DBMS_DATAPUMP.KU$_FILE_TYPE_LOG_FILE);",
				"DBMS_DATAPUMP.METADATA_FILTER (h1, 'SCHEMA_EXPR', 'IN (''HR'')');",
				"DBMS_DATAPUMP.METADATA_FILTER (h1, 'EXCLUDE_PATH_EXPR', 'IN (''STATISTICS'')', 'TABLE');",
				"DBMS_DATAPUMP.DATA_FILTER (h1, 'SUBQUERY', 'where id > 10', 'EMP', 'HR');",
				"DBMS_DATAPUMP.START_JOB(h1);",
				"DBMS_DATAPUMP.WAIT_FOR_JOB(h1, job_state);",
				"dbms_datapump.detach(h1);"), calls());
	}

	@Test
	void anImportFromALinkRemapsThenFiltersAndDropsStorageAttributes() {
		final ImportDataPumpJobDef imp = new ImportDataPumpJobDef();
		imp.setDirectory("DUMPS");
		imp.setRemoteLink("SOURCE_DB");
		imp.setDataPumpMode(DataPumpMode.FULL);
		imp.setDumpFiles(List.of("a.dmp", "b.dmp"));
		imp.addMetaDataRemap(MetaDataRemapType.REMAP_SCHEMA, "HR", "HR_COPY");
		imp.addMetaDataRemap(MetaDataRemapType.REMAP_TABLESPACE, "DATA", "USERS");
		imp.addMetaDataFilter(MetaDataFilterType.SCHEMA_LIST, "'HR'");
		// This filter shows that an import leaves data filters out.
		imp.addDataFilter(new OracleDataFilter("HR", "EMP", "ignored on import"));

		assertThrows(DataPumpException.class, () -> runner.executeImport(imp, new SysoutSemProgressMonitor()));

		// The remote link is OPEN's third argument, and the dump files are added one by one with
		// no log file. Remaps come before filters, the data filter is not sent, and two
		// METADATA_TRANSFORM calls set SEGMENT_ATTRIBUTES and OID to 0.
		assertEquals(List.of(
				"h1 := DBMS_DATAPUMP.OPEN('IMPORT', 'FULL', 'SOURCE_DB', null, null);",
				"DBMS_DATAPUMP.ADD_FILE(h1, 'a.dmp', 'DUMPS');",
				"DBMS_DATAPUMP.ADD_FILE(h1, 'b.dmp', 'DUMPS');",
				"DBMS_DATAPUMP.METADATA_REMAP (h1, 'REMAP_SCHEMA', 'HR', 'HR_COPY');",
				"DBMS_DATAPUMP.METADATA_REMAP (h1, 'REMAP_TABLESPACE', 'DATA', 'USERS');",
				"DBMS_DATAPUMP.METADATA_FILTER (h1, 'SCHEMA_LIST', '''HR''');",
				"DBMS_DATAPUMP.METADATA_TRANSFORM (h1, 'SEGMENT_ATTRIBUTES', 0, null);",
				"DBMS_DATAPUMP.METADATA_TRANSFORM (h1, 'OID', 0, null);",
				"DBMS_DATAPUMP.START_JOB(h1);",
				"DBMS_DATAPUMP.WAIT_FOR_JOB(h1, job_state);",
				"dbms_datapump.detach(h1);"), calls());
	}

	@Test
	void aJobNeedsADirectoryAndADumpFile() {
		final ExportDataPumpJobDef export = new ExportDataPumpJobDef();
		export.setDumpFile("hr.dmp");
		// An export without a directory is refused.
		assertThrows(IllegalArgumentException.class, () -> runner.executeExport(export, new SysoutSemProgressMonitor()));

		final ImportDataPumpJobDef imp = new ImportDataPumpJobDef();
		imp.setDirectory("DUMPS");
		// An import without dump files is refused too.
		assertThrows(IllegalArgumentException.class, () -> runner.executeImport(imp, new SysoutSemProgressMonitor()));
		// Both checks fail before any block is built, so nothing reached prepareCall.
		assertEquals("", sent.toString());
	}
}
