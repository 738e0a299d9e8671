package com.drarara.commons.sql.snowflake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarara.commons.sql.meta.SQLDialectTemplates;

import org.junit.jupiter.api.Test;

class SnowflakeDialectTest {

	private final SnowflakeDialect dialect = new SnowflakeDialect();

	@Test
	void literalsEscapeQuotesAndBackslashes() {
		assertEquals("'it''s a \\\\ b'", dialect.toStringLiteral("it's a \\ b"));
		assertEquals("null", dialect.toStringLiteral(null));
	}

	@Test
	void ignoreNullsFollowsTheFunctionAndAnEmptyPartitionIsLeftOut() {
		assertEquals("last_value(v) IGNORE NULLS over ( order by d rows unbounded preceding)",
				dialect.resolveTemplatedRequest(SQLDialectTemplates.analyticFunctionWithWindow("last_value", "v", "", "d",
						"rows unbounded preceding", "true")));
		assertEquals("booland_agg(b) over (partition by g order by d )", dialect.resolveTemplatedRequest(
				SQLDialectTemplates.analyticFunctionWithWindow("minBoolean", "b", "g", "d", "", "false")));
	}
}
