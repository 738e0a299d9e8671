package com.drarara.commons.sql.postgresql;

import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.meta.AbstractDialect;

import java.sql.Connection;
import java.util.List;

public class PostgreSQLDialect extends AbstractDialect {
	
	public PostgreSQLDialect() {
		super();
	}

	@Override
	public String getValidateConnectionQuery() {
		return "select 1";
	}
	
	@Override
	public String getCurrentSchema(Connection pConnection) {
		return (String) SQLUtils.querySingleValue(pConnection,"select current_schema");
	}
	@Override
	public String newUUIDFunction() {
		// uuid_generate_v1 comes from the uuid-ossp extension, which the database must have
		// installed.
		return "uuid_generate_v1()";
	}

	/**
	 * The sequence name is inserted as is, with no quoting, so the caller supplies it in the form
	 * nextval expects.
	 */
	@Override
	public String nextSeqValFunction(String pSequenceName) {
		return new StringBuilder("nextval(")
				.append(pSequenceName).append(")").toString();
	}

	@Override
	public String currentTimestampFunction() {
		return "statement_timestamp()";
	}

	@Override
	public String selectFromDualExpression(String pExpression) {
		return new StringBuilder("select ")
				.append(pExpression).toString();
	}

	@Override
	public String currentSchemaFunction() {
		return "current_schema";
	}

	@Override
	public String currentUserFunction() {
		return "current_user";
	}

	/**
	 * LIMIT is end minus start and OFFSET is start, so start is zero-based and end exclusive:
	 * start 20, end 30 returns rows 21 to 30.
	 */
	@Override
	public String wrapForPagination(String pBaseQuery, List<String> pExposedColumnNames, String pStartBindName,
			String pEndBindName) {
		final StringBuilder bldr = new StringBuilder(pBaseQuery);
		bldr.append("\n");
		bldr.append("LIMIT :").append(pEndBindName).append(" - :").append(pStartBindName)
		.append("\n");
		bldr.append("OFFSET :").append(pStartBindName);
		return bldr.toString();
	}

	/**
	 * Doubling embedded quotes keeps the name as one identifier: a"b becomes "a""b".
	 */
	@Override
	public String quotedIdentifier(String identifier) {
		return new StringBuilder("\"")
				.append(identifier.replace("\"", "\"\""))
				.append("\"")
				.toString();
	}
}
