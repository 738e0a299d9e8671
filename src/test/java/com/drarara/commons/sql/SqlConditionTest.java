/*
 * Checks how SqlCondition joins condition texts with and, or and not, merges their named bindings,
 * skips null parts, and rejects conflicting bindings or blank text.
 */
package com.drarara.commons.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SqlConditionTest {

	private final SqlCondition a = new SqlCondition("a = :a", Map.of("a", 1));
	/**
	 * b binds the name a to the same value 1 as condition a, so merging the two must not count as
	 * a conflict.
	 */
	private final SqlCondition b = new SqlCondition("b = :b or b = :a", Map.of("b", 2, "a", 1));

	@Test
	void andOrNotCombineTextsAndMergeBindings() {
		// The null given to and is dropped, so and joins two parts, and each part is wrapped in
		// parentheses before joining, as the nested text below shows.
		final SqlCondition combined = SqlCondition.not(SqlCondition.or(SqlCondition.and(a, null, b), a));

		assertEquals("not (((a = :a) and (b = :b or b = :a)) or (a = :a))", combined.getCondition());
		assertEquals(Map.of("a", 1, "b", 2), combined.getBindings());
	}

	@Test
	void nullsAreSkippedAndASingleConditionIsKeptAsIs() {
		assertSame(a, SqlCondition.and(null, a));
		assertNull(SqlCondition.or((SqlCondition) null));
	}

	@Test
	void aBindingWithTwoValuesCannotBeMerged() {
		final SqlCondition other = new SqlCondition("c = :a", Map.of("a", 3));

		// Both sides bind the name a, one to 1 and one to 3, so the merge throws instead of
		// picking either value.
		assertThrows(IllegalArgumentException.class, () -> SqlCondition.and(a, other));
	}

	@Test
	void aConditionNeedsText() {
		assertThrows(IllegalArgumentException.class, () -> new SqlCondition("  "));
	}
}
