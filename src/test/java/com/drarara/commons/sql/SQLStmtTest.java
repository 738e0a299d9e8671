/*
 * Drives SQLStmt against a PostgreSQL table created before all tests and dropped after them. The
 * tests cover batched inserts, updates, queries read row by row or through a mapper, and
 * single-value reads. Other tests cover finding columns by label and the messages for unbound or
 * unknown parameters and failing statements. Every statement runs inside SQLUtils.execute, which
 * supplies the connection.
 */
package com.drarara.commons.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.commons.sql.exception.SQLCoreException;
import com.drarara.commons.sql.mappers.SingleColumnRowMapper;
import com.drarara.stubs.VendorDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SQLStmtTest {

	@BeforeAll
	static void createTable() {
		dropTable();
		// numeric(5, 2) makes prices come back as BigDecimal with two decimals, e.g. id 1 gives 1
		// * 1.5 = 1.50.
		PostgreSQL.ddl("create table stmt_item (id int, name varchar(20), price numeric(5, 2))");
	}

	@AfterAll
	static void dropTable() {
		PostgreSQL.ddl("drop table if exists stmt_item");
	}

	@Test
	void statementsBindNamedParametersAndReadResults() {
		SQLUtils.execute(PostgreSQL.TRANSACTIONAL, c -> {
			// :id appears twice, so one bound value fills both places, and each batch row rebinds
			// both names.
			try (SQLStmt insert = new SQLStmt(c, "insert into stmt_item values (:id, :name, :id * 1.5)")) {
				for (int id = 1; id <= 3; id++) {
					insert.setParamValue("id", id);
					insert.setParamValue("name", "item" + id);
					insert.addBatch();
				}
				// Each of the three batched inserts reports one row.
				assertArrayEquals(new int[] {1, 1, 1}, insert.executeBatch());
			}
			try (SQLStmt update = new SQLStmt(c, "update stmt_item set name = upper(name) where id >= :from")) {
				update.setParamValue("from", 2);
				// Ids 2 and 3 match, so two rows change and their names become ITEM2 and ITEM3.
				assertEquals(2, update.executeUpdate());
			}
			// Row 1 matches by id and row 3 by its upper-cased name; row 2 matches neither.
			try (SQLStmt query = new SQLStmt(c, "select id, name, price from stmt_item where id = :id or name = :name order by id")) {
				query.setParamValue("id", 1);
				query.setParamValue("name", "ITEM3");
				final List<Object> read = new ArrayList<>();
				query.executeQuery((SQLResultSet rs, ISQLRowProcessor.RSProcessingStatus status) -> {
					// The column is read by the label ID although the query writes it in lower
					// case.
					read.add(rs.getInt("ID"));
					read.add(rs.getString(2));
					read.add(rs.getObject("price"));
				});
				assertEquals(List.of(1, "item1", new java.math.BigDecimal("1.50"), 3, "ITEM3", new java.math.BigDecimal("4.50")), read);
				// The same bound values serve a second run of the query.
				assertEquals(List.of(1, 3), query.queryList(SingleColumnRowMapper.firstColumn(Integer.class)));
			}
			try (SQLStmt count = new SQLStmt(c, "select count(*) from stmt_item where id > :id")) {
				count.setParamValue("id", 0);
				// count(*) is a PostgreSQL bigint, so the value comes back as a Long.
				assertEquals(3L, count.querySingleValue());
				count.setParamValue("id", 5);
				assertEquals(0L, count.querySingleValue());
			}
			try (SQLStmt none = new SQLStmt(c, "select name from stmt_item where id = -1")) {
				// A query that finds no row gives null rather than an error.
				assertNull(none.querySingleValue());
			}
			return null;
		});
	}

	@Test
	void columnsAreFoundByLabelAndARepeatedLabelFindsTheFirst() {
		// Both columns are labelled id; by label the first (1) is found, and by index 2 the
		// second.
		assertEquals(List.of(1, 2), SQLUtils.execute(PostgreSQL.TRANSACTIONAL, c -> SQLUtils.querySingleRow(c,
				"select 1 as id, 2 as id", Map.of(), rs -> List.of(rs.getObject("id"), rs.getObject(2)))));

		// A second database stub checks that a column renamed with as is found by its new label.
		final DataSource snowflake = VendorDatabase.SNOWFLAKE.dataSource("labels");
		SQLUtils.executeDDL(snowflake, "create table item (id int)");
		SQLUtils.executeDDL(snowflake, "insert into item values (7)");
		assertEquals(7, (int) SQLUtils.<Integer>execute(snowflake, c -> SQLUtils.querySingleRow(c, "select id as ident from item", Map.of(),
				rs -> rs.getInt("ident"))));
	}

	@Test
	void anUnboundOrUnknownParameterIsReportedWithItsText() {
		final SQLCoreException unbound = assertThrows(SQLCoreException.class, () -> SQLUtils.execute(
				PostgreSQL.TRANSACTIONAL, c -> new SQLStmt(c, "select :a, :b").querySingleValue()));
		// Every unbound name is listed, followed by the statement text.
		assertEquals("Parameters [a, b] have no value bound in the statement:\nselect :a, :b", unbound.getMessage());

		final SQLCoreException unknown = assertThrows(SQLCoreException.class, () -> SQLUtils.execute(
				PostgreSQL.TRANSACTIONAL, c -> {
					// Setting a name the statement lacks fails at once, and the message lists the
					// names it has.
					new SQLStmt(c, "select :a").setParamValue("b", 1);
					return null;
				}));
		assertEquals("Parameter b not found in the statement; its parameters are [a]", unknown.getMessage());
	}

	@Test
	void aFailingStatementCarriesTheDriverErrorAndTheSql() {
		final SQLCoreException error = assertThrows(SQLCoreException.class, () -> SQLUtils.execute(
				PostgreSQL.TRANSACTIONAL, c -> new SQLStmt(c, "select * from stmt_missing").executeQuery()));

		assertEquals("Error executing the statement:\nselect * from stmt_missing", error.getMessage());
		// The driver's SQLException stays as the cause; 42P01 is the PostgreSQL state for a
		// missing table.
		assertEquals("42P01", ((java.sql.SQLException) error.getCause()).getSQLState());
	}
}
