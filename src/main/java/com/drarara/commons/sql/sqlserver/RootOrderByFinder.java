package com.drarara.commons.sql.sqlserver;

import java.util.regex.Pattern;

/**
 * Finds out whether a query is ordered at its outer level, which OFFSET / FETCH pagination needs.
 */
public final class RootOrderByFinder {

	/**
	 * Word boundaries keep "border by" out; any run of whitespace may separate the two words.
	 */
	private static final Pattern ORDER_BY = Pattern.compile("\\border\\s+by\\b", Pattern.CASE_INSENSITIVE);

	private RootOrderByFinder() {
	}

	/**
	 * True when the query has an ORDER BY outside any parentheses, string literal, quoted
	 * identifier or comment: in "select * from (select a from t order by a) s" the order by
	 * belongs to the subquery, so the query is not ordered.
	 */
	public static boolean hasOrderBy(String sql) {
		// The outer level of the query, with everything else blanked out.
		final StringBuilder root = new StringBuilder(sql.length());
		int depth = 0;
		int i = 0;
		while (i < sql.length()) {
			final char c = sql.charAt(i);
			final int skipTo;
			if (c == '\'' || c == '"') {
				// A doubled quote inside ends this literal and starts the next one right away.
				skipTo = indexAfter(sql, String.valueOf(c), i + 1);
			} else if (sql.startsWith("--", i)) {
				// A line comment runs to the newline; one left open runs to the end of the text.
				skipTo = indexAfter(sql, "\n", i + 2);
			} else if (sql.startsWith("/*", i)) {
				skipTo = indexAfter(sql, "*/", i + 2);
			} else {
				if (c == '(') {
					depth++;
				} else if (c == ')') {
					depth--;
				}
				// Parentheses and everything between them become spaces, so words on either side
				// stay apart: "x)order by" still matches.
				root.append(depth == 0 && c != ')' ? c : ' ');
				i++;
				continue;
			}
			root.append(' ');
			i = skipTo;
		}
		return ORDER_BY.matcher(root).find();
	}

	/**
	 * The index just past the next occurrence of the token from the given index, or the end of the
	 * text when there is none.
	 */
	private static int indexAfter(String sql, String token, int from) {
		final int index = sql.indexOf(token, from);
		return index < 0 ? sql.length() : index + token.length();
	}
}
