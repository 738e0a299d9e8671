/*
 * Runs the Oracle, SQL Server and Snowflake dialects against databases from VendorDatabase. It
 * checks what DBMeta detects for each database, the values each dialect reads, SQL Server literals
 * and UUID conversion, pagination and templated SQL, and the upsert each dialect builds. Each test
 * gets its own database from database, named after the test and the vendor so no two runs share
 * tables, with the given DDL run in order before use. query opens a connection for a single list
 * query. Most tests are parameterized over every VendorDatabase constant.
 */
package com.drarara.commons.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.commons.sql.builder.UpsertFromSelectDescriptor;
import com.drarara.commons.sql.builder.UpsertFromSelectDescriptor.TargetColumn;
import com.drarara.commons.sql.mappers.SingleColumnRowMapper;
import com.drarara.commons.sql.mappers.ToListRowMapper;
import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.meta.DBType;
import com.drarara.commons.sql.meta.DataSourceWithMeta;
import com.drarara.commons.sql.meta.SQLDialect;
import com.drarara.commons.sql.meta.SQLDialectTemplates;
import com.drarara.commons.sql.oracle.OracleDialect;
import com.drarara.commons.sql.oracle.OraclePreparedStmtWriter;
import com.drarara.commons.sql.oracle.OracleResultSetReader;
import com.drarara.commons.sql.snowflake.SnowflakeDialect;
import com.drarara.commons.sql.sqlserver.SQLServerDialect;
import com.drarara.commons.sql.sqlserver.SQLServerPreparedStmtWriter;
import com.drarara.commons.sql.std.PassThroughReader;
import com.drarara.commons.sql.std.PassThroughWriter;
import com.drarara.stubs.VendorDatabase;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The Oracle, SQL Server and Snowflake dialects on the stand-in database of stubs/.
 */
class StandInDialectsTest {

	/**
	 * Lists, per vendor, the expected dialect, result-set reader and prepared-statement writer
	 * classes, in the order the detection test compares them; SQL Server and Snowflake share the
	 * pass-through reader.
	 */
	private static final Map<VendorDatabase, List<Class<?>>> PARTS = Map.of(
			VendorDatabase.ORACLE, List.of(OracleDialect.class, OracleResultSetReader.class, OraclePreparedStmtWriter.class),
			VendorDatabase.SQLSERVER, List.of(SQLServerDialect.class, PassThroughReader.class, SQLServerPreparedStmtWriter.class),
			VendorDatabase.SNOWFLAKE, List.of(SnowflakeDialect.class, PassThroughReader.class, PassThroughWriter.class));

	private static DataSourceWithMeta database(VendorDatabase vendor, String name, String... ddl) {
		// The name is the given prefix joined with the vendor's string form, such as values_ plus
		// the vendor, and theDialectReadsItsValuesFromTheDatabase checks getCurrentDatabase
		// against exactly this name.
		final DataSourceWithMeta dataSource = new DataSourceWithMeta(vendor.dataSource(name + "_" + vendor));
		for (String statement : ddl) {
			SQLUtils.executeDDL(dataSource, statement);
		}
		return dataSource;
	}

	private static <T> List<T> query(DataSourceWithMeta dataSource, String sql, Map<String, Object> params, ISQLRowMapper<T> mapper) {
		// SQLUtils.execute supplies the connection for this one call.
		return SQLUtils.execute(dataSource, c -> SQLUtils.queryListValue(c, sql, params, mapper));
	}

	@ParameterizedTest
	@EnumSource(VendorDatabase.class)
	void eachDatabaseIsDetectedWithItsDialectReaderAndWriter(VendorDatabase vendor) throws SQLException {
		final DataSourceWithMeta dataSource = database(vendor, "detected");
		final DBMeta meta = DBMeta.getMeta(dataSource);

		// The detected type has the same name as the vendor constant, and the dialect is the very
		// instance held by that type.
		assertEquals(DBType.valueOf(vendor.name()), meta.getDBType());
		assertSame(meta.getDBType().getDialect(), meta.getDialect());
		assertEquals(PARTS.get(vendor), List.of(meta.getDialect().getClass(), meta.getResultSetReader().getClass(),
				meta.getPreparedStatementWriter().getClass()));
		try (Connection connection = dataSource.getConnection()) {
			// Looking up meta from a connection of the same source returns the same instance as
			// the lookup by data source.
			assertSame(meta, DBMeta.getMeta(connection));
		}
	}

	@ParameterizedTest
	@EnumSource(VendorDatabase.class)
	void theDialectReadsItsValuesFromTheDatabase(VendorDatabase vendor) {
		// The sequence is created without a start value, and the checks below expect it to yield 1
		// and then 2.
		final DataSourceWithMeta dataSource = database(vendor, "values", "create sequence item_seq");
		final SQLDialect dialect = DBMeta.getDialect(dataSource);

		// Two calls must give different UUIDs, and both time readings must lie within a minute of
		// the JVM clock.
		assertNotEquals(dialect.newUUID(dataSource), dialect.newUUID(dataSource));
		assertTrue(Math.abs(dialect.getTimeStamp(dataSource).getTime() - System.currentTimeMillis()) < 60_000);
		assertTrue(Math.abs(dialect.getTime(dataSource) - System.currentTimeMillis()) < 60_000);
		assertEquals(new BigDecimal(1), dialect.nextSeqVal(dataSource, "item_seq"));
		assertEquals(new BigDecimal(2), dialect.nextSeqVal(dataSource, "item_seq"));
		assertEquals("PUBLIC", dialect.getCurrentSchema(dataSource));
		assertEquals("SA", dialect.getCurrentUser(dataSource));
		// The database name is the one database built, upper-cased.
		assertEquals(("values_" + vendor).toUpperCase(), dialect.getCurrentDatabase(dataSource));
		// The validation query's single value is compared as a string, so the numeric type the
		// driver returns does not matter.
		assertEquals("1", String.valueOf(query(dataSource, dialect.getValidateConnectionQuery(), Map.of(),
				SingleColumnRowMapper.firstColumn()).get(0)));
	}

	@Test
	void sqlServerLiteralsAreNationalAndUuidsReadBackThroughTheConverter() {
		final DataSourceWithMeta dataSource = database(VendorDatabase.SQLSERVER, "literal", "create table item (id uniqueidentifier)");
		final SQLDialect dialect = DBMeta.getDialect(dataSource);
		// The value holds a quote and non-ASCII characters, which the literal must escape and
		// keep.
		final String literal = dialect.toStringLiteral("l'été Ω");

		// The quote is doubled, and the N prefix makes it a national character literal, which the
		// round trip below reads back unchanged.
		assertEquals("N'l''été Ω'", literal);
		assertEquals(List.of("l'été Ω"), query(dataSource, "select " + literal, Map.of(), SingleColumnRowMapper.firstColumn(String.class)));

		final UUID uuid = UUID.randomUUID();
		// The UUID is bound in the form the dialect's converter produces rather than as a
		// java.util.UUID.
		SQLUtils.execute(dataSource, c -> SQLUtils.executeUpdate(c, "insert into item values (:id)",
				Map.of("id", dialect.uuidConverter().convertToDB(uuid))));
		// The column is read both plainly and through the maxUUID template, which
		// resolveTemplatedRequest turns into this dialect's SQL, and both must convert back to the
		// same UUID.
		for (String read : List.of("id", SQLDialectTemplates.maxUUID("id"))) {
			final Object value = query(dataSource, dialect.resolveTemplatedRequest("select " + read + " from item"), Map.of(),
					SingleColumnRowMapper.firstColumn()).get(0);
			assertEquals(uuid, dialect.uuidConverter().convertFromDB(value, UUID.class));
		}
	}

	@ParameterizedTest
	@EnumSource(VendorDatabase.class)
	void pagesAndTemplatedQueriesRun(VendorDatabase vendor) {
		// Three dated rows and one all-null row feed the ordering, null handling and date
		// arithmetic checks below.
		final DataSourceWithMeta dataSource = database(vendor, "queries", "create table item (name varchar(20), due date)",
				"insert into item values ('alpha', date '2024-01-30'), ('beta', date '2024-02-28'), ('gamma', date '2024-03-31'), (null, null)");
		final SQLDialect dialect = DBMeta.getDialect(dataSource);

		// With offset o = 1 and limit l = 2 over alpha, beta and gamma, the first row is skipped
		// and the next two are kept.
		assertEquals(List.of("beta", "gamma"), query(dataSource, dialect.appendPagination(
				"select name from item where name is not null order by name", "o", "l"), Map.of("o", 1, "l", 2),
				SingleColumnRowMapper.firstColumn(String.class)));

		// Adding a month gives alpha 2024-02-29, beta 2024-03-28 and gamma 2024-04-30, so beta,
		// gamma and the null row pass the filter. Nulls sort last, and a limit of 2 keeps beta
		// (length 4, substring eta) and gamma (length 5, substring amm).
		final String templated = SQLDialectTemplates.limit("select " + SQLDialectTemplates.length("name") + " len, "
				+ SQLDialectTemplates.substr("name", "2", "3") + " part from item where "
				+ SQLDialectTemplates.addMonths("due", "1") + " > date '2024-03-01' or due is null order by "
				+ SQLDialectTemplates.orderByAscNullLast("name"), "2");
		assertEquals(List.of("4 eta", "5 amm"), query(dataSource, dialect.resolveTemplatedRequest(templated), Map.of(),
				new ToListRowMapper()).stream().map(row -> row.get(0) + " " + row.get(1)).collect(Collectors.toList()));

		// With d = 2024-02-01, only alpha's date fails the comparison, and beta and the null name
		// fail the name test. Adding 1 - 1 = 0 years leaves every non-null date equal to itself,
		// so only gamma remains.
		final String compared = "select name from item where name <> 'beta' and " + SQLDialectTemplates.nullSafeGreaterThanCompare("due", "d")
				+ " and " + SQLDialectTemplates.addYears("due", "1 - 1") + " = due";
		assertEquals(List.of("gamma"), query(dataSource, dialect.resolveTemplatedRequest(compared),
				Map.of("d", java.sql.Date.valueOf("2024-02-01")), SingleColumnRowMapper.firstColumn(String.class)));
	}

	@ParameterizedTest
	@EnumSource(VendorDatabase.class)
	void theUpsertFromSelectInsertsThenUpdates(VendorDatabase vendor) {
		final DataSourceWithMeta dataSource = database(vendor, "upsert", "create table source (id int, name varchar(20))",
				"create table target (id int primary key, name varchar(20))", "insert into source values (1, 'one')");
		// The merge is keyed on id, copying name from source into target.
		final String merge = DBMeta.getDialect(dataSource).sqlBuilder().build(UpsertFromSelectDescriptor.builder()
				.targetTable("target").sourceSelect("select id, name from source")
				.targetColumns(TargetColumn.builder().name("id").keyColumn(true).build(), TargetColumn.builder().name("name").build())
				.build());

		// The first run inserts (1, one). The source is then changed, and the same statement run
		// again updates row 1 and inserts row 2, so one statement covers both cases.
		SQLUtils.executeDDL(dataSource, merge);
		SQLUtils.executeDDL(dataSource, "update source set name = 'ONE'");
		SQLUtils.executeDDL(dataSource, "insert into source values (2, 'two')");
		SQLUtils.executeDDL(dataSource, merge);

		assertEquals(List.of(List.of(1, "ONE"), List.of(2, "two")),
				query(dataSource, "select id, name from target order by id", Map.of(), new ToListRowMapper()));
	}
}
