/*
 * Checks SimpleJdbcHelper's select, update, upsert and delete helpers against one PostgreSQL
 * table. The table is created once for the class and refilled before each test with three rows: id
 * 1 with every column set, id 2 without a due time, and id 3 with only a name. Where maps pair
 * column names with values, and a null value, a Literal or a Predicate changes the condition
 * written for that column, as the selects show.
 */
package com.drarara.commons.sql.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.commons.sql.PostgreSQL;
import com.drarara.commons.sql.helper.SimpleJdbcHelper.Column;
import com.drarara.commons.sql.helper.SimpleJdbcHelper.Columns;
import com.drarara.commons.sql.helper.SimpleJdbcHelper.Literal;
import com.drarara.commons.sql.helper.SimpleJdbcHelper.Predicate;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.JdbcUpdateAffectedIncorrectNumberOfRowsException;
import org.springframework.jdbc.core.RowMapper;

class SimpleJdbcHelperTest {

	private static final DataSource DS = PostgreSQL.AUTOCOMMIT;
	private static final String TABLE = "helper_item";
	private static final RowMapper<String> NAME = (rs, i) -> rs.getString("name");

	@BeforeAll
	static void createTable() {
		// Drops any existing table before creating it.
		dropTable();
		PostgreSQL.ddl("create table helper_item (id int primary key, name varchar(20), kind varchar(10), due timestamp)");
	}

	@AfterAll
	static void dropTable() {
		PostgreSQL.ddl("drop table if exists helper_item");
	}

	@BeforeEach
	void insertRows() {
		// Deletes every row so that each test starts from the same three.
		SimpleJdbcHelper.delete(DS, TABLE);
		SimpleJdbcHelper.insert(DS, TABLE, Map.of("id", 1, "name", "a", "kind", "x", "due", Timestamp.valueOf("2000-01-01 00:00:00")));
		SimpleJdbcHelper.insert(DS, TABLE, Map.of("id", 2, "name", "b", "kind", "x"));
		SimpleJdbcHelper.insert(DS, TABLE, Map.of("id", 3, "name", "c"));
	}

	/**
	 * Builds a where map from alternating names and values, using HashMap because Map.of rejects
	 * the null values these conditions need.
	 */
	private static Map<String, Object> where(Object... keysAndValues) {
		final Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	void selectsReadTheWholeTableOrTheMatchingRows() {
		assertEquals(3, SimpleJdbcHelper.selectAll(DS, TABLE, NAME).size());
		// Whatever follows the table name goes into the SQL as written, so an order by can be
		// appended.
		assertEquals(List.of("a", "b"), SimpleJdbcHelper.selectAll(DS, TABLE + " order by id", NAME).subList(0, 2));
		// A null value matches rows where the column is null, here only id 3.
		assertEquals(List.of("c"), SimpleJdbcHelper.selectAll(DS, TABLE, where("kind", null), NAME));
		assertEquals(List.of("B"), SimpleJdbcHelper.selectAll(DS, TABLE, Columns.of("upper(name) as name"), where("id", 2), NAME));
		// Predicate.beforeNow matches id 1's due time in 2000 but not the null due times of ids 2
		// and 3.
		assertEquals(List.of(1), SimpleJdbcHelper.selectAll(DS, TABLE, Column.of("id"), where("due", Predicate.beforeNow()), Integer.class));
		// Column.of with two arguments reads kind under the label name, which NAME reads, and
		// distinct folds the two x rows into one.
		assertEquals(List.of("x"), SimpleJdbcHelper.selectAllDistinct(DS, TABLE + " where kind is not null", Column.of("kind", "name"), NAME));
		// A Literal goes into the SQL as written instead of being bound.
		assertEquals("b", SimpleJdbcHelper.select(DS, TABLE, where("name", Literal.of("'b'")), NAME));
		assertEquals(2, SimpleJdbcHelper.select(DS, TABLE, Column.of("id"), where("name", "b"), Integer.class));
		assertEquals(Optional.of("a"), SimpleJdbcHelper.selectOptional(DS, TABLE, where("id", 1), NAME));
		assertEquals(Optional.empty(), SimpleJdbcHelper.selectOptional(DS, TABLE, where("id", 9), NAME));
		// selectOptional is empty when two rows match, not only when none does.
		assertEquals(Optional.empty(), SimpleJdbcHelper.selectOptional(DS, TABLE, Columns.of("name"), where("kind", "x"), NAME));
		assertEquals(2, SimpleJdbcHelper.selectCount(DS, TABLE, where("kind", "x")));
		// Unlike selectOptional, select throws when no row matches.
		assertThrows(EmptyResultDataAccessException.class, () -> SimpleJdbcHelper.select(DS, TABLE, where("id", 9), NAME));
		// An empty where map is refused.
		assertThrows(IllegalArgumentException.class, () -> SimpleJdbcHelper.selectCount(DS, TABLE, Map.of()));
	}

	@Test
	void updatesSetValuesWhereTheSameColumnMayHoldAnotherValue() {
		// Renames a to a2 and sets kind to null, showing that the condition on name does not clash
		// with setting name.
		SimpleJdbcHelper.updateSingle(DS, TABLE, where("name", "a"), where("name", "a2", "kind", null));
		assertEquals("a2", SimpleJdbcHelper.select(DS, TABLE, where("id", 1, "kind", null), NAME));

		// After the step above only id 2 still has kind x, so one row changes, and a second run
		// finds none.
		assertEquals(1, SimpleJdbcHelper.updateAll(DS, TABLE, where("kind", "x"), where("kind", "y")));
		assertEquals(0, SimpleJdbcHelper.updateAll(DS, TABLE, where("kind", "x"), where("kind", "y")));
		// Ids 1 and 3 now both have a null kind, so updateSingle finds two rows, throws, and
		// reports the count.
		final JdbcUpdateAffectedIncorrectNumberOfRowsException notOne = assertThrows(
				JdbcUpdateAffectedIncorrectNumberOfRowsException.class,
				() -> SimpleJdbcHelper.updateSingle(DS, TABLE, where("kind", null), where("name", "z")));
		assertEquals(2, notOne.getActualRowsAffected());
	}

	@Test
	void upsertInsertsThenUpdatesAndRefusesAKeyInBothMaps() {
		// The third map holds values used only on insert. The first call inserts id 4 with kind
		// new, and the second finds id 4 and updates the name alone, so kind stays new.
		assertEquals(1, SimpleJdbcHelper.upsert(DS, TABLE, where("id", 4), where("name", "d"), where("kind", "new")));
		assertEquals(1, SimpleJdbcHelper.upsert(DS, TABLE, where("id", 4), where("name", "d2"), where("kind", "ignored")));

		assertEquals(Map.of("name", "d2", "kind", "new"), SimpleJdbcHelper.select(DS, TABLE, where("id", 4),
				(rs, i) -> Map.of("name", rs.getString("name"), "kind", rs.getString("kind"))));
		// A key column that also appears among the values is refused.
		assertThrows(IllegalArgumentException.class,
				() -> SimpleJdbcHelper.upsert(DS, TABLE, where("id", 4), where("id", 5, "name", "e")));
	}

	@Test
	void deletesRemoveTheMatchingRowsOrAll() {
		// Both conditions must hold, and only id 1 has kind x and the name a.
		SimpleJdbcHelper.delete(DS, TABLE, where("kind", "x", "name", Literal.of("'a'")));
		assertEquals(List.of("b", "c"), SimpleJdbcHelper.selectAll(DS, TABLE + " order by id", NAME));
		SimpleJdbcHelper.delete(DS, TABLE);
		assertEquals(List.of(), SimpleJdbcHelper.selectAll(DS, TABLE, NAME));
		// An empty where map is refused here too, while delete without a map clears the table.
		assertThrows(IllegalArgumentException.class, () -> SimpleJdbcHelper.delete(DS, TABLE, Map.of()));
	}
}
