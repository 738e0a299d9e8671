/*
 * Checks DataPageJdbcHelper pages over a five-row page_item table with ids 1 to 5 on PostgreSQL.
 * Each page is compared on its elements and on whether rows exist before and after it. The queries
 * cover plain SQL, named parameters, row mappers, element classes and column lists.
 */
package com.drarara.commons.sql.pagination;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarara.commons.sql.PostgreSQL;
import com.drarara.commons.sql.meta.DBType;
import com.drarara.commons.util.pagination.DataPage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataPageJdbcHelperTest {

	private static final String SELECT = "select id from page_item order by id";
	private final DataPageJdbcHelper helper = new DataPageJdbcHelper(PostgreSQL.AUTOCOMMIT);

	@BeforeAll
	static void createTable() {
		// Dropping the table first clears one left by an earlier run.
		dropTable();
		PostgreSQL.ddl("create table page_item (id int, name varchar(10))",
				"insert into page_item select n, 'n' || n from generate_series(1, 5) n");
	}

	@AfterAll
	static void dropTable() {
		PostgreSQL.ddl("drop table if exists page_item");
	}

	private static <T> void assertPage(List<T> elements, boolean hasPrevious, boolean hasNext, DataPage<T> page) {
		assertEquals(elements, page.getElements());
		assertEquals(hasPrevious, page.hasPrevious(), "hasPrevious");
		assertEquals(hasNext, page.hasNext(), "hasNext");
	}

	@Test
	void pagesKnowWhetherOthersComeBeforeAndAfterThem() {
		assertEquals(DBType.POSTGRESQL, helper.getDbType());
		assertPage(List.of(1, 2), false, true, helper.queryForDataPage(SELECT, Integer.class, 0, 2));
		assertPage(List.of(3, 4), true, true, helper.queryForDataPage(SELECT, Integer.class, 2, 2));
		// Offset 4 with size 2 leaves only id 5, so there is no next page.
		assertPage(List.of(5), true, false, helper.queryForDataPage(SELECT, Integer.class, 4, 2));
		// A size of Integer.MAX_VALUE returns all five rows and reports no next page.
		assertPage(List.of(1, 2, 3, 4, 5), false, false, helper.queryForDataPage(SELECT, Integer.class, 0, Integer.MAX_VALUE));
		// Null values still count as rows: two nulls are returned and three rows remain after
		// them.
		assertPage(Arrays.asList(null, null), false, true, helper.queryForDataPage("select null::int from page_item", Integer.class, 0, 2));
	}

	@Test
	void pagesOfAQueryWithParametersAreMappedByRowMapperOrColumnMap() {
		final String select = "select id, name from page_item where id > :min order by id";

		// min 1 leaves ids 2 to 5. Offset 1 with size 1 gives 3, with 2 before it and 4 and 5
		// after it.
		assertPage(List.of(3), true, true,
				helper.queryForDataPage(select.replace("id, name", "id"), Map.of("min", 1), Integer.class, 1, 1));
		assertPage(List.of("n4", "n5"), true, false,
				helper.queryForDataPage(select, Map.of("min", 1), (rs, i) -> rs.getString("name"), 2, 5));
		// With a column list, each element is a map keyed by the given names.
		assertPage(List.of(Map.of("id", 2, "name", "n2")), false, true,
				helper.queryForDataPage(select, Map.of("min", 1), List.of("id", "name"), 0, 1));
		assertPage(List.of("n1"), false, true, helper.queryForDataPage(SELECT, (rs, i) -> "n" + rs.getInt(1), 0, 1));
	}
}
