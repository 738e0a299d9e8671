/*
 * Tests SQLUtils against a shared PostgreSQL table. Each test uses its own id range and name
 * prefix, so the count helper measures only that test's rows. One test counts batch executions
 * through proxy wrappers of the connection and statement. Other tests check that a transaction
 * commits, rolls back and closes its connection, and how the query helpers read values, lists and
 * rows.
 */
package com.drarara.commons.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.commons.sql.mappers.SingleColumnRowMapper;
import com.drarara.commons.sql.mappers.ToMapRowMapper;
import com.drarara.commons.sql.proxy.ProxyConnection;
import com.drarara.commons.sql.proxy.ProxyPreparedStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SQLUtilsTest {

	/**
	 * The prefix is bound with a trailing %, so like matches every name that starts with it.
	 */
	private static final String COUNT = "select count(*) from utils_item where name like :prefix";

	@BeforeAll
	static void createTable() {
		dropTable();
		PostgreSQL.ddl("create table utils_item (id int primary key, name varchar(20))");
	}

	@AfterAll
	static void dropTable() {
		PostgreSQL.ddl("drop table if exists utils_item");
	}

	/**
	 * Runs in its own transaction, so it sees only what other transactions have committed.
	 */
	private static long count(String prefix) {
		return SQLUtils.execute(PostgreSQL.TRANSACTIONAL,
				c -> (Long) SQLUtils.querySingleValue(c, COUNT, SQLUtils.GUESS_JDBC_TYPE, Map.of("prefix", prefix + "%")));
	}

	@Test
	void batchUpdatesRunInBatchesOfTheGivenSize() {
		final AtomicInteger batches = new AtomicInteger();
		// Five rows with ids 101 to 105.
		final List<Map<String, ? extends Object>> rows = IntStream.rangeClosed(1, 5)
				.mapToObj(i -> Map.of("id", 100 + i, "name", "batch" + i)).collect(Collectors.toList());

		SQLUtils.execute(PostgreSQL.TRANSACTIONAL, c -> {
			// Only statements made by prepareStatement(String) are wrapped, and each executeBatch
			// on them bumps the counter.
			final Connection counting = new ProxyConnection(c) {
				@Override
				public PreparedStatement prepareStatement(String sql) throws SQLException {
					return new ProxyPreparedStatement(super.prepareStatement(sql)) {
						@Override
						public int[] executeBatch() throws SQLException {
							batches.incrementAndGet();
							return super.executeBatch();
						}
					};
				}
			};
			SQLUtils.executeBatchUpdates(counting, "insert into utils_item values (:id, :name)", rows, 2);
			return null;
		});

		// Five rows in batches of 2 run as 2 + 2 + 1, so executeBatch is called three times.
		assertEquals(3, batches.get());
		assertEquals(5, count("batch"));
		// A batch size of 0 is rejected before the null connection or the empty SQL is used.
		assertThrows(IllegalArgumentException.class, () -> SQLUtils.executeBatchUpdates(null, "", rows, 0));
	}

	@Test
	void aTransactionCommitsOnSuccessAndRollsBackWhenTheCallbackThrows() throws SQLException {
		assertThrows(IllegalStateException.class, () -> SQLUtils.execute(PostgreSQL.TRANSACTIONAL, c -> {
			SQLUtils.execute(c, "insert into utils_item values (200, 'rolled back')", Map.of());
			throw new IllegalStateException();
		}));
		assertEquals(0, count("rolled"));
		// The test expects both inserts to be undone even on an autocommit data source.
		assertThrows(IllegalStateException.class, () -> SQLUtils.execute(PostgreSQL.AUTOCOMMIT, c -> {
			SQLUtils.execute(c, "insert into utils_item values (202, 'rolled back')", Map.of());
			SQLUtils.execute(c, "insert into utils_item values (203, 'rolled back')", Map.of());
			throw new IllegalStateException();
		}));
		assertEquals(0, count("rolled"));

		assertEquals(1, (int) SQLUtils.<Integer>execute(PostgreSQL.TRANSACTIONAL,
				c -> SQLUtils.executeUpdate(c, "insert into utils_item values (:id, :name)", Map.of("id", 201, "name", "committed"))));
		assertEquals(1, count("committed"));

		final Connection[] used = new Connection[1];
		// Keeps the connection the callback received, to check that it is closed once execute
		// returns.
		SQLUtils.execute(PostgreSQL.TRANSACTIONAL, c -> used[0] = c);
		assertTrue(used[0].isClosed());
	}

	@Test
	void queriesReadValuesListsAndSingleRows() {
		SQLUtils.executeDDL(PostgreSQL.TRANSACTIONAL, "insert into utils_item values (301, 'query1'), (302, 'query2'), (303, 'query3')");

		SQLUtils.execute(PostgreSQL.TRANSACTIONAL, c -> {
			final String select = "select id, name from utils_item where name like 'query%' and id >= :from order by id";
			assertEquals(List.of(302, 303),
					SQLUtils.queryListValue(c, select, Map.of("from", 302), SingleColumnRowMapper.firstColumn(Integer.class)));
			// The keys are the upper-cased column labels, and of the three matching rows only the
			// first is returned.
			assertEquals(Map.of("ID", 301, "NAME", "query1"),
					SQLUtils.querySingleRow(c, select, Map.of("from", 0), ToMapRowMapper.instance()));
			assertNull(SQLUtils.querySingleRow(c, select, Map.of("from", 999), ToMapRowMapper.instance()));
			// False, as an update produces no result set.
			assertFalse(SQLUtils.execute(c, "update utils_item set name = name where id = :id", Map.of("id", 301)));

			final List<Object> read = new ArrayList<>();
			// The processor stops after two rows, and query then returns true.
			assertTrue(SQLUtils.query(c, select, Map.of("from", 0), (ISQLRowProcessor) (rs, status) -> {
				read.add(rs.getObject(1));
				if (read.size() == 2) {
					status.stopProcessing();
				}
			}));
			assertEquals(List.of(301, 302), read);
			// Row 303, the only match, is read to the end without stopping, so query returns
			// false.
			assertFalse(SQLUtils.query(c, select, Map.of("from", 303), (ISQLRowProcessor) (rs, status) -> read.add(rs.getObject(1))));
			return null;
		});
	}
}
