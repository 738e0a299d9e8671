/*
 * Checks how SnowflakeDialect quotes literals and resolves like, analytic window and limit
 * templates.
 */
package com.drarara.commons.sql.snowflake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarara.commons.sql.meta.SQLDialectTemplates;

import org.junit.jupiter.api.Test;

class SnowflakeDialectTest {

	private final SnowflakeDialect dialect = new SnowflakeDialect();

	@Test
	void literalsAndLikePatternsEscapeQuotesAndBackslashes() {
		// Quotes and backslashes are both doubled, and null gives the bare keyword.
		assertEquals("'it''s a \\\\ b'", dialect.toStringLiteral("it's a \\ b"));
		assertEquals("null", dialect.toStringLiteral(null));
		// The backslash in the pattern is doubled and declared as the escape character.
		assertEquals("name like 'a\\\\_c' escape '\\\\'", dialect.resolveTemplatedRequest("name " + SQLDialectTemplates.like("a\\_c")));
	}

	@Test
	void windowsTakeOnlyTheClausesSnowflakeAcceptsAndAnEmptyPartitionIsLeftOut() {
		// An empty partition leaves just the order by. The last argument true adds IGNORE NULLS,
		// and the frame is kept.
		assertEquals("last_value(v) IGNORE NULLS over ( order by d rows unbounded preceding)",
				dialect.resolveTemplatedRequest(SQLDialectTemplates.analyticFunctionWithWindow("last_value", "v", "", "d",
						"rows unbounded preceding", "true")));
		// Boolean min and max run on 1 and 0, and the result is compared with 1.
		assertEquals("(min(case when b then 1 when not b then 0 end) over (partition by g order by d ) = 1)",
				dialect.resolveTemplatedRequest(SQLDialectTemplates.analyticFunctionWithWindow("minBoolean", "b", "g", "d", "", "false")));
		// No IGNORE NULLS appears here, even with true.
		assertEquals("(max(case when b then 1 when not b then 0 end) over ( order by d rows unbounded preceding) = 1)",
				dialect.resolveTemplatedRequest(SQLDialectTemplates.analyticFunctionWithWindow("maxBoolean", "b", "", "d",
						"rows unbounded preceding", "true")));
		// maxUUID becomes a plain max.
		assertEquals("max(u) over (partition by g order by d )",
				dialect.resolveTemplatedRequest(SQLDialectTemplates.analyticFunctionWithWindow("maxUUID", "u", "g", "d", "", "true")));
	}

	@Test
	void anOffsetAloneFollowsANullLimit() {
		// With no limit, LIMIT NULL comes before the offset.
		assertEquals("LIMIT NULL OFFSET 5", dialect.getFromRowLimitClause(5));
	}
}
