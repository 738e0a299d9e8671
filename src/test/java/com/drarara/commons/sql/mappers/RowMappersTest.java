/*
 * Runs each row mapper over a two-row PostgreSQL query whose columns are an int, a text and a
 * null, and checks the values each mapper returns.
 */
package com.drarara.commons.sql.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.commons.sql.ISQLRowMapper;
import com.drarara.commons.sql.PostgreSQL;
import com.drarara.commons.sql.SQLUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RowMappersTest {

	private static <T> List<T> query(ISQLRowMapper<T> mapper) {
		return SQLUtils.execute(PostgreSQL.TRANSACTIONAL, c -> SQLUtils.queryListValue(c,
				"select n as num, 'v' || n as text, null as nothing from generate_series(1, 2) n order by n", Map.of(), mapper));
	}

	@Test
	void singleColumnMappersReadOneColumnAsTheGivenClass() {
		assertEquals(List.of(1, 2), query(SingleColumnRowMapper.firstColumn()));
		assertEquals(List.of("v1", "v2"), query(SingleColumnRowMapper.column(2, SQLUtils.GUESS_JDBC_TYPE, String.class)));
		// A column that holds only null maps to null rather than failing.
		assertEquals(Arrays.asList(null, null), query(SingleColumnRowMapper.column(3, SQLUtils.GUESS_JDBC_TYPE, String.class)));
		// The first column is an integer, so asking for it as String fails with ClassCastException
		// instead of being converted.
		assertThrows(ClassCastException.class, () -> query(SingleColumnRowMapper.firstColumn(String.class)));
	}

	@Test
	void listAndMapMappersReadEveryColumnInOrder() {
		assertEquals(List.of(Arrays.asList(1, "v1", null), Arrays.asList(2, "v2", null)), query(new ToListRowMapper()));

		final Map<String, Object> first = new LinkedHashMap<>();
		// Keys come back upper-cased even though the query's aliases are lower-case.
		first.put("NUM", 1);
		first.put("TEXT", "v1");
		first.put("NOTHING", null);
		final Map<String, Object> mapped = query(ToMapRowMapper.instance()).get(0);
		assertEquals(first, mapped);
		// Key order follows the column order of the select.
		assertEquals(List.of("NUM", "TEXT", "NOTHING"), List.copyOf(mapped.keySet()));
	}
}
