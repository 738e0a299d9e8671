package com.drarara.commons.sql;

import java.io.StringWriter;

/**
 * Parse SQL command in internal format. Extract parameter and create the
 * corresponding JDBC sql
 */
public class SQLStmtParser {

	/**
	 * Original SQL statement
	 */
	private final String mOriginalSQL;
	/**
	 * SQL JDBC format.
	 */
	private String mJdbcSQL = "";

	/**
	 * Parameters used in the statement.
	 */
	private final SQLParams mSQLParams = new SQLParams();

	/**
	 * Parameter separator.
	 */
	final protected static char[] SEPARATORS = {',', ' ', '\n', '\r', '(', ')', '\t'};
	
	/**
	 * Constructor
	 * 
	 * @param pOriginalSQL
	 *            String, SQL command in internal format.
	 */
	public SQLStmtParser(final String pOriginalSQL) {
		super();
		mOriginalSQL = pOriginalSQL;
		parse();
	}

	/**
	 * @return the Parameters used in the statements
	 */
	public SQLParams getSQLParams() {
		return mSQLParams;
	}

	/**
	 * @return the SQL statement in JDBC form.
	 */
	public String getJdbcSQL() {
		return mJdbcSQL;
	}

	/**
	 * Parse the original SQL statement.
	 */
	private void parse() {
		// Copies the SQL into mJdbcSQL, replacing each ":name" with "?" and numbering the
		// occurrences from 1. For example, "a=:x and b=:x" becomes "a=? and b=?", with x at
		// positions 1 and 2.
		boolean cont;
		int positionInStatement = 1;
		int i;
		boolean alreadyCopied = false;
		final int textLength = mOriginalSQL.length();
		final StringWriter jdbcSqlStringWriter = new StringWriter();
		for (i = 0; i < textLength; i++) {
			// This flag only stops the final copy of the current character when a quoted string or
			// a comment was just copied through its last character; the next pass starts after it.
			alreadyCopied = false;
			// copy quoted string
			if (i + 1 < textLength && mOriginalSQL.charAt(i) == '\'') {
				alreadyCopied = true;
				jdbcSqlStringWriter.append(mOriginalSQL.charAt(i));
				while (i + 1 < textLength && mOriginalSQL.charAt(i + 1) != '\'') {
					i++;
					jdbcSqlStringWriter.append(mOriginalSQL.charAt(i));
				}
				if (i < textLength - 1) {
					i++;
					jdbcSqlStringWriter.append(mOriginalSQL.charAt(i));
				}
			}
			if (i + 1 < textLength && mOriginalSQL.charAt(i) == '"') {
				// copy quoted string
				alreadyCopied = true;
				jdbcSqlStringWriter.append(mOriginalSQL.charAt(i));
				while (i + 1 < textLength && mOriginalSQL.charAt(i + 1) != '"') {
					i++;
					jdbcSqlStringWriter.append(mOriginalSQL.charAt(i));
				}
				if (i < textLength - 1) {
					i++;
					jdbcSqlStringWriter.append(mOriginalSQL.charAt(i));
				}
			}
			// comments are not parsed and copied as is
			if (i + 1 < textLength && mOriginalSQL.charAt(i) == '/' && mOriginalSQL.charAt(i + 1) == '*') {
				if (mOriginalSQL.indexOf("*/", i) != -1) {
					// Comment found
					while (!(mOriginalSQL.charAt(i) == '*' && mOriginalSQL.charAt(i + 1) == '/') && i + 1 < textLength) {
						jdbcSqlStringWriter.append(mOriginalSQL.charAt(i));
						i++;
					}
					if (i <= textLength - 2) {
						{
							jdbcSqlStringWriter.append(mOriginalSQL.charAt(i));
							jdbcSqlStringWriter.append(mOriginalSQL.charAt(i + 1));
						}
						i++;
						alreadyCopied = true;
					}
				}
			}
			// comments are not parsed and copied as is
			if (i + 1 < textLength && mOriginalSQL.charAt(i) == '-' && mOriginalSQL.charAt(i + 1) == '-') {
				// Comment and hint line
				while (i < textLength && mOriginalSQL.charAt(i) != '\n') {
					jdbcSqlStringWriter.append(mOriginalSQL.charAt(i));
					i++;
				}
				if (i <= textLength - 1) {
					{
						jdbcSqlStringWriter.append(mOriginalSQL.charAt(i));
						alreadyCopied = true;
					}
				}
			}
			// ":=" and "::" are skipped, as is a colon followed by a newline or preceded by "\". A
			// lone colon at the end of the text is copied as is.
			if (i + 1 < textLength 
					&& mOriginalSQL.charAt(i) == ':' 
					&& mOriginalSQL.charAt(i + 1) != '=' 
					&& mOriginalSQL.charAt(i + 1) != ':' 
					&& mOriginalSQL.charAt(i + 1) != '\n' 
					&& (i == 0 || mOriginalSQL.charAt(i-1) != ':') // not part of the :: postgres cast operator
					&& (i == 0 || mOriginalSQL.charAt(i-1) != '\\') // not the start of a "special char" like "\n"...
					) {
				// Parameter Found
				cont = true;
				String vname = "";
				final int positionInText = i;
				i++;
				// A name runs until a separator or the end of the text, so any other character,
				// such as ";" or "=", becomes part of the name.
				while (cont && i < textLength) {
					for (int j = 0; j < SEPARATORS.length; j++) {
						if (mOriginalSQL.charAt(i) == SEPARATORS[j]) {
							cont = false;
						}
					}
					if (cont) {
						vname += mOriginalSQL.charAt(i);
						i++;
					}
				}
				// A colon followed directly by a separator gives an empty name. No "?" is written
				// and the colon itself is dropped.
				if (vname.length() > 0) {
					mSQLParams.addParam(vname, positionInText, positionInStatement);
					positionInStatement++;
					jdbcSqlStringWriter.append('?');
				}
			}
			// This copies the current character, which is the separator that ended a parameter
			// name. When i has reached textLength, nothing is copied.
			if (!alreadyCopied && i <= textLength - 1) {
				jdbcSqlStringWriter.append(mOriginalSQL.charAt(i));
			}
		}
		mJdbcSQL = jdbcSqlStringWriter.toString();
	}
}
