/*
 * Supplies the PostgreSQL answers to the hooks of AbstractDialect as fixed SQL fragments, physical
 * type descriptors and helper objects. Most methods are stateless and build strings from their
 * arguments. Templated requests go to a resolver and dates to a converter, both held in fields
 * created once per dialect instance and reused by every call. Paging is offered in two forms: with
 * named bind parameters, or with integer values written straight into the SQL.
 */
package com.drarara.commons.sql.postgresql;

import com.google.common.base.Preconditions;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.builder.SqlBuilder;
import com.drarara.commons.sql.conversion.IDBConverter;
import com.drarara.commons.sql.conversion.SqlDate2LocalDateConverter;
import com.drarara.commons.sql.meta.AbstractDialect;
import com.drarara.commons.sql.meta.SQLDialect;
import com.drarara.commons.sql.oracle.OracleSqlBuilder;

import java.sql.Connection;
import java.sql.Types;
import java.time.LocalDate;

/**
 * PostgreSQL flavour of the dialect: physical type names, SQL fragments and converters used to
 * build PostgreSQL statements.
 */
public class PostgreSQLDialect extends AbstractDialect {

	private final PostgreSQLDialectTemplateResolver resolver = new PostgreSQLDialectTemplateResolver();
	/**
	 * Declared as a raw IDBConverter, so the generic type that dateConverter() returns is an
	 * unchecked conversion.
	 */
	private final IDBConverter dateConverter = new SqlDate2LocalDateConverter();
	
	public PostgreSQLDialect() {
		super();
	}

	@Override
	public String getValidateConnectionQuery() {
		return "select 1";
	}
	
	@Override
	public String getCurrentSchema(Connection pConnection) {
		// The cast throws ClassCastException if the single value returned is not a String.
		return (String) SQLUtils.querySingleValue(pConnection,"select current_schema");
	}
	@Override
	public String newUUIDFunction() {
		// This function comes from the uuid-ossp extension, which has to be installed in the
		// database.
		return "uuid_generate_v1()";
	}

	/**
	 * nextval takes the sequence name as a string literal.
	 */
	@Override
	public String nextSeqValFunction(String pSequenceName) {
		return new StringBuilder("nextval(")
				.append(toIsoStringLiteral(pSequenceName)).append(")").toString();
	}

	@Override
	public String currentTimestampFunction() {
		// Gives the start time of the current statement, unlike now(), which stays fixed for the
		// whole transaction.
		return "statement_timestamp()";
	}

	@Override
	public String selectFromDualExpression(String pExpression) {
		// PostgreSQL accepts SELECT with no FROM clause, so no dual table is needed.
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
	 * LIMIT takes the row count and OFFSET the zero-based first row: offset 20, limit 10 returns
	 * rows 21 to 30.
	 */
	@Override
	public String appendPagination(String pBaseQuery, String pOffsetBindName, String pLimitBindName) {
		final StringBuilder bldr = new StringBuilder(pBaseQuery);
		// The newline keeps LIMIT from joining the last token of the base query or falling inside
		// a trailing -- comment. With bind names off and lim the query ends "\nLIMIT :lim\nOFFSET
		// :off".
		bldr.append("\n");
		bldr.append("LIMIT :").append(pLimitBindName)
		.append("\n");
		bldr.append("OFFSET :").append(pOffsetBindName);
		return bldr.toString();
	}

	@Override
	public String toDBIdentifier(String identifier) {
		// Doubles each embedded quote before wrapping, so a"b becomes "a""b". Quoted names keep
		// their case in PostgreSQL.
		return new StringBuilder("\"")
				.append(identifier.replace("\"", "\"\""))
				.append("\"")
				.toString();
	}

	@Override
	public SQLDialect.TypeInfo getBlobPhysicalType() {
		return SQLDialect.TypeInfo.create("BYTEA", Types.BINARY, "BYTEA");
	}

	@Override
	public SQLDialect.TypeInfo getBooleanPhysicalType() {
		return SQLDialect.TypeInfo.create("BOOLEAN", Types.BOOLEAN, "BOOLEAN");
	}

	@Override
	public SQLDialect.TypeInfo getClobPhysicalType() {
		// TEXT has no length limit, and it is read through the VARCHAR JDBC type.
		return SQLDialect.TypeInfo.create("TEXT", Types.VARCHAR, "TEXT");
	}

	@Override
	public SQLDialect.TypeInfo getDatePhysicalType() {
		return SQLDialect.TypeInfo.create("DATE", Types.DATE, "DATE");
	}

	@Override
	public SQLDialect.TypeInfo getNumberPhysicalType() {
		// The {precision} and {scale} placeholders are left unresolved in the DDL pattern.
		return SQLDialect.TypeInfo.create("NUMERIC({precision}, {scale})", Types.NUMERIC, "NUMERIC");
	}

	@Override
	public SQLDialect.TypeInfo getUuidPhysicalType() {
		// The driver reads a uuid column as a java.util.UUID, so no converter is needed.
		return SQLDialect.TypeInfo.create("UUID", Types.OTHER, "UUID");
	}

	@Override
	public SQLDialect.TypeInfo getTimestampPhysicalType() {
		return SQLDialect.TypeInfo.create("TIMESTAMP({precision})", Types.TIMESTAMP, "TIMESTAMP");
	}

	@Override
	public SQLDialect.TypeInfo getVarcharPhysicalType() {
		return SQLDialect.TypeInfo.create("VARCHAR({length})", Types.VARCHAR, "VARCHAR");
	}

	@Override
	public String resolveTemplatedRequest(String pTemplatedRequest) {
		Preconditions.checkNotNull(pTemplatedRequest);
		// The null check fails before the resolver is reached.
		return resolver.resolveTemplate(pTemplatedRequest);
	}

	/**
	 * PostgreSQL runs the MERGE of the Oracle builder as it is (from version 15).
	 */
	@Override
	public SqlBuilder sqlBuilder() {
		return new OracleSqlBuilder();
	}

	@Override
	public IDBConverter<Object, LocalDate> dateConverter() {
		return dateConverter;
	}

	@Override
	public String currentDateFunction() {
		return "current_date";
	}

	@Override
	public String currentDatabaseFunction() {
		return "current_database()";
	}

	@Override
	public String toStringLiteral(String pString) {
		return toIsoStringLiteral(pString);
	}

	@Override
	public String getRowLimitClause(int pOffset, int pLimit) {
		// The ints are written as literals, so no bind step is needed: offset 20 and limit 10 give
		// "LIMIT 10 OFFSET 20".
		return "LIMIT " + pLimit + " OFFSET " + pOffset;
	}

	@Override
	public String getFromRowLimitClause(int pFromRowNum) {
		// OFFSET with no LIMIT returns every row from that point on.
		return "OFFSET " + pFromRowNum;
	}

	@Override
	public String getStringConcatOperator() {
		// In PostgreSQL, || yields NULL if either operand is NULL.
		return "||";
	}

	/**
	 * Milliseconds are the fractional part of the seconds, padded to three digits.
	 */
	@Override
	public String getInterval(String pDate, String pOperator, long pSeconds, long pMilliseconds) {
		// Seconds 2 and milliseconds 5 give "d + INTERVAL '2.005 seconds'".
		return pDate + " " + pOperator + " INTERVAL '" + pSeconds + "." + String.format("%03d", pMilliseconds) + " seconds'";
	}

	@Override
	public boolean isBlobAggregable() {
		return true;
	}

	@Override
	public boolean isClobAggregable() {
		return true;
	}
}
