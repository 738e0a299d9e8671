/*
 * Checks SqlParametersParser on one statement that hides parameter-like text in a string literal,
 * a quoted identifier and both comment forms, using two prefixes, : and &. The same parse result
 * is rewritten to JDBC placeholders and to literal values, and both rewrites are run on
 * PostgreSQL.
 */
package com.drarara.commons.sql.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.commons.sql.PostgreSQL;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.parsing.SqlParametersParser.SqlParameterParseResult;
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SqlParametersParserTest {

	private static final String SQL = "select :a || ':b' || \"x:y\" || :a -- :c\n || &d /* :e */ from (select 'v' as \"x:y\") s";

	private final SqlParameterParseResult parsed = new SqlParametersParser(":", "&").parseStatement(SQL);

	@Test
	void parametersAreFoundOutsideLiteralsIdentifiersAndComments() {
		assertEquals(Set.of("a", "d"), parsed.getUnprefixedParameterNames());
		assertEquals(List.of("a", "a", "d"), parsed.getBindingNamesNotDeduplicated());
		// Positions are character offsets of the prefix. select plus a space puts the first :a at
		// 7, and the second :a follows at 30.
		assertEquals(List.of(7, 30), parsed.getBindingNamePositions().get("a"));
	}

	@Test
	void jdbcPlaceholdersAreBoundInOccurrenceOrder() {
		final String jdbc = SqlParametersParser.rewriteParameters(parsed, ToJdbcBindingSqlParameterRewriter.instance());

		assertEquals(SQL.replace(" :a ", " ? ").replace("&d", "?"), jdbc);
		// Placeholders bind in occurrence order, :a, :a, &d. The arguments 1, 1 and 2 give 1, :b,
		// v, 1 and 2, concatenated.
		assertEquals("1:bv12", CustomExceptionTranslatorSupport.jdbcTemplate(PostgreSQL.AUTOCOMMIT)
				.queryForObject(jdbc, String.class, "1", "1", "2"));
	}

	@Test
	void literalValuesReplaceTheParameters() {
		final Map<String, Object> values = new HashMap<>();
		values.put("a", "it's");
		values.put("d", null);
		final String literal = SqlParametersParser.rewriteParameters(parsed, new ToLiteralValueSqlParameterRewriter(values));
		// NULL stands in for d, and concatenating NULL in PostgreSQL yields null, so the check
		// wraps it in coalesce. The apostrophe in it's survives quoting.
		assertEquals("it's:bvit's", SQLUtils.execute(PostgreSQL.TRANSACTIONAL,
				c -> SQLUtils.querySingleValue(c, literal.replace("|| NULL", "|| coalesce(NULL, '')"))));

		final ToLiteralValueSqlParameterRewriter rewriter = new ToLiteralValueSqlParameterRewriter(Map.of());
		// Decimals are written in plain notation, and a float prints as 0.1 rather than as its
		// widened double value.
		assertEquals("1000", rewriter.rewriteToLiteralValue(new java.math.BigDecimal("1E+3")));
		assertEquals("0.1", rewriter.rewriteToLiteralValue(0.1f));
		assertEquals("HEXTORAW('0AFF')", rewriter.rewriteToLiteralValue(new byte[] {0x0A, (byte) 0xFF}));
		assertThrows(IllegalArgumentException.class, () -> rewriter.rewriteToLiteralValue(true));
		// A rewriter with no values cannot fill a and d, so rewriting the parsed statement is
		// refused.
		assertThrows(IllegalArgumentException.class, () -> SqlParametersParser.rewriteParameters(parsed, rewriter));
	}
}
