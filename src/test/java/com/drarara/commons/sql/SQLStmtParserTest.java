/*
 * Checks how the parser rewrites SQL. Each :name becomes a JDBC ? and is recorded at its 1-based
 * placeholder positions. Colons inside string literals, quoted identifiers, comments, :: casts and
 * := assignments are left as they are.
 */
package com.drarara.commons.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SQLStmtParserTest {

	@Test
	void namedParametersBecomePositionsAndANameUsedTwiceKeepsBoth() {
		final SQLStmtParser parser = new SQLStmtParser("select * from t where a = :x and b = :y or c = :x");

		assertEquals("select * from t where a = ? and b = ? or c = ?", parser.getJdbcSQL());
		assertEquals(Set.of("x", "y"), parser.getSQLParams().getParamNames());
		// x fills the first and third placeholders, so a name used twice keeps both positions.
		assertEquals(List.of(1, 3), parser.getSQLParams().getParamPosInStmt("x"));
		assertEquals(List.of(2), parser.getSQLParams().getParamPosInStmt("y"));
	}

	@Test
	void colonsInLiteralsCommentsCastsAndAssignmentsAreNoParameters() {
		final String sql = "select '10:20' as t, \"a:b\", x::text /* :c */ -- :d\n-- :e\n'f:g' /* :h *//* :i */'j:k'"
				+ " from t where v := :v";
		final SQLStmtParser parser = new SQLStmtParser(sql);

		assertEquals(Set.of("v"), parser.getSQLParams().getParamNames());
		// Only :v is rewritten; the rest of the text must come back unchanged.
		assertEquals(sql.replace(":v", "?"), parser.getJdbcSQL());
	}
}
