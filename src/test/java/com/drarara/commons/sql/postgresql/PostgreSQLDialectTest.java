/*
 * Runs PostgreSQLDialect against a live PostgreSQL database. The tests cover the meta lookup,
 * database-backed values such as UUIDs, time, sequences and session names, templated SQL,
 * pagination, and an upsert built from a select. The BeforeAll setup drops and recreates a
 * sequence and three tables, with the item table holding alpha, be and a null row. The tests share
 * DS and DIALECT, and the sequence test expects dialect_seq to start at 1.
 */
package com.drarara.commons.sql.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.commons.sql.PostgreSQL;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.builder.UpsertFromSelectDescriptor;
import com.drarara.commons.sql.builder.UpsertFromSelectDescriptor.TargetColumn;
import com.drarara.commons.sql.mappers.ToListRowMapper;
import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.meta.DBType;
import com.drarara.commons.sql.meta.SQLDialect;
import com.drarara.commons.sql.meta.SQLDialectTemplates;
import com.drarara.commons.sql.std.PassThroughReader;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PostgreSQLDialectTest {

	private static final DataSource DS = PostgreSQL.TRANSACTIONAL;
	/**
	 * Read once through DBMeta for the whole class.
	 */
	private static final SQLDialect DIALECT = DBMeta.getDialect(DS);

	@BeforeAll
	static void createTables() {
		// Dropping first clears objects left by an earlier run.
		dropTables();
		PostgreSQL.ddl("create extension if not exists \"uuid-ossp\"",
				"create sequence dialect_seq",
				"create table dialect_item (name varchar(20), day date)",
				"insert into dialect_item values ('alpha', date '2024-01-30'), ('be', date '2024-02-28'), (null, null)",
				"create table dialect_source (id int, name varchar(20))",
				"create table dialect_target (id int primary key, name varchar(20))");
	}

	@AfterAll
	static void dropTables() {
		PostgreSQL.ddl("drop sequence if exists dialect_seq", "drop table if exists dialect_item", "drop table if exists dialect_source",
				"drop table if exists dialect_target");
	}

	@Test
	void aPostgreSQLDataSourceGetsItsDialectReaderAndWriter() {
		final DBMeta meta = DBMeta.getMeta(PostgreSQL.autoCommitDataSource());

		assertEquals(DBType.POSTGRESQL, meta.getDBType());
		assertSame(DBType.POSTGRESQL.getDialect(), meta.getDialect());
		assertInstanceOf(PostgreSQLDialect.class, meta.getDialect());
		assertInstanceOf(PassThroughReader.class, meta.getResultSetReader());
		// PostgreSQL gets its own prepared statement writer but keeps the pass-through result set
		// reader.
		assertInstanceOf(PostgreSQLPreparedStmtWriter.class, meta.getPreparedStatementWriter());
	}

	@Test
	void uuidTimeSequenceAndSessionComeFromTheDatabase() {
		assertNotEquals(DIALECT.newUUID(DS), DIALECT.newUUID(DS));
		final long now = System.currentTimeMillis();
		// The database clock and the local clock only need to agree within a minute.
		assertTrue(Math.abs(DIALECT.getTimeStamp(DS).getTime() - now) < 60_000);
		assertTrue(Math.abs(DIALECT.getTime(DS) - now) < 60_000);
		// A new sequence starts at 1, and its values come back as BigDecimal.
		assertEquals(new BigDecimal(1), DIALECT.nextSeqVal(DS, "dialect_seq"));
		assertEquals(new BigDecimal(2), DIALECT.nextSeqVal(DS, "dialect_seq"));
		assertEquals("public", DIALECT.getCurrentSchema(DS));
		assertEquals(PostgreSQL.USER, DIALECT.getCurrentUser(DS));
		// The expected database name comes from the pg.database property and defaults to test.
		assertEquals(System.getProperty("pg.database", "test"), DIALECT.getCurrentDatabase(DS));
	}

	@Test
	void aTemplatedQueryIsResolvedAndRuns() {
		// Ascending order with nulls last and a limit of 2 keeps alpha and be and drops the null
		// row.
		final String templated = SQLDialectTemplates.limit("select " + SQLDialectTemplates.length("name") + " len, "
				+ SQLDialectTemplates.substr("name", "2", "3") + " part, "
				+ SQLDialectTemplates.addMonths("day", "1") + " later, "
				+ SQLDialectTemplates.nullSafeCompare("name", ":name") + " same, "
				+ SQLDialectTemplates.nullSafeCompare("name", ":name") + " and " + SQLDialectTemplates.nullSafeLessThanCompare("day", "until")
				+ " before from dialect_item order by " + SQLDialectTemplates.orderByAscNullLast("name"), "2");
		final Map<String, Object> params = new HashMap<>(Map.of("name", "be"));
		// Map.of rejects null values, so until is put separately.
		params.put("until", null);

		final List<List<Object>> rows = SQLUtils.execute(DS, c -> SQLUtils.queryListValue(c,
				DIALECT.resolveTemplatedRequest(templated), params, new ToListRowMapper()));

		// For alpha: length 5, letters 2 to 4 are lph, and Jan 30 plus a month clamps to Feb 29 in
		// the leap year. For be: length 2, substring e, and Feb 28 becomes Mar 28. Only be equals
		// :name, and its before column is true, so comparing with a null until counts as true.
		assertEquals(List.of(
				List.of(5, "lph", Timestamp.valueOf(LocalDateTime.of(2024, 2, 29, 0, 0)), false, false),
				List.of(2, "e", Timestamp.valueOf(LocalDateTime.of(2024, 3, 28, 0, 0)), true, true)), rows);
	}

	@Test
	void appendPaginationReturnsTheAskedPage() {
		final String paginated = DIALECT.appendPagination("select n from generate_series(1, 10) n order by n", "off", "lim");

		final List<List<Object>> page = SQLUtils.execute(DS, c -> SQLUtils.queryListValue(c, paginated,
				Map.of("off", 3, "lim", 2), new ToListRowMapper()));

		// Offset 3 skips rows 1 to 3, and limit 2 keeps rows 4 and 5.
		assertEquals(List.of(List.of(4), List.of(5)), page);
	}

	@Test
	void theUpsertFromSelectInsertsThenUpdates() {
		final String merge = DIALECT.sqlBuilder().build(UpsertFromSelectDescriptor.builder()
				.targetTable("dialect_target")
				.sourceSelect("select id, name from dialect_source")
				.targetColumns(TargetColumn.builder().name("id").keyColumn(true).build(),
						TargetColumn.builder().name("name").build())
				.build());

		PostgreSQL.ddl("insert into dialect_source values (1, 'one'), (2, 'two')");
		// The first run inserts both source rows.
		assertEquals(2, (int) SQLUtils.<Integer>execute(DS, c -> SQLUtils.executeUpdate(c, merge, Map.of())));
		PostgreSQL.ddl("update dialect_source set name = upper(name)", "insert into dialect_source values (3, 'three')");
		// The second run counts 3: ids 1 and 2 are updated to upper case and id 3 is inserted.
		assertEquals(3, (int) SQLUtils.<Integer>execute(DS, c -> SQLUtils.executeUpdate(c, merge, Map.of())));

		assertEquals(List.of(List.of(1, "ONE"), List.of(2, "TWO"), List.of(3, "three")),
				SQLUtils.execute(DS, c -> SQLUtils.queryListValue(c, "select * from dialect_target order by id", Map.of(),
						new ToListRowMapper())));
	}
}
