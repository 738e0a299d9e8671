/*
 * Checks that an ORDER BY is found only at the top level of a query, never inside strings, quoted
 * names, comments, subqueries or window clauses. It also checks that SQL Server pagination adds
 * "order by 1" only when no such clause exists, since OFFSET ... FETCH needs one.
 */
package com.drarara.commons.sql.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RootOrderByFinderTest {

	@Test
	void onlyAnOrderByAtTheRootCounts() {
		// Case and a line break between the two words do not matter.
		assertTrue(RootOrderByFinder.hasOrderBy("select a from (select a from t) s ORDER\n BY a"));
		assertTrue(RootOrderByFinder.hasOrderBy("select 'it''s' a from t order by a"));
		assertFalse(RootOrderByFinder.hasOrderBy("select a from (select a from t order by a) s"));
		assertFalse(RootOrderByFinder.hasOrderBy("select row_number() over (order by a) from t"));
		assertFalse(RootOrderByFinder.hasOrderBy("select 'x order by y', \"order by\" from t"));
		assertFalse(RootOrderByFinder.hasOrderBy("select a from t -- order by a\n"));
		assertFalse(RootOrderByFinder.hasOrderBy("select a /* order by a */ from t"));
		// reorder and by_x are not whole keywords.
		assertFalse(RootOrderByFinder.hasOrderBy("select reorder by_x from t"));
	}

	@Test
	void paginationAddsAnOrderOnlyWhenTheRootHasNone() {
		final SQLServerDialect dialect = new SQLServerDialect();

		// Only the inner query has an ORDER BY, so "order by 1" is added before the named :o and
		// :l parameters.
		assertEquals("select a from (select a from t order by a) s\norder by 1\nOFFSET :o ROWS \nFETCH NEXT :l ROWS ONLY",
				dialect.appendPagination("select a from (select a from t order by a) s", "o", "l"));
		assertEquals("select a from t order by a desc\nOFFSET :o ROWS \nFETCH NEXT :l ROWS ONLY",
				dialect.appendPagination("select a from t order by a desc", "o", "l"));
	}
}
