/*
 * Supplies the Snowflake choices behind the generic dialect: a TypeInfo for each logical type, SQL
 * fragments for functions, pagination, intervals and literals, and converters for UUIDs and dates.
 * Templated requests go to a resolver, and upserts are built with the Oracle MERGE builder. Each
 * dialect instance holds one resolver and one converter of each kind and returns the same ones on
 * every call.
 */
package com.drarara.commons.sql.snowflake;

import com.google.common.base.Preconditions;
import com.drarara.commons.sql.builder.SqlBuilder;
import com.drarara.commons.sql.conversion.IDBConverter;
import com.drarara.commons.sql.conversion.SqlDate2LocalDateConverter;
import com.drarara.commons.sql.conversion.String2UUIDConverter;
import com.drarara.commons.sql.meta.AbstractDialect;
import com.drarara.commons.sql.meta.SQLDialect;
import com.drarara.commons.sql.oracle.OracleSqlBuilder;

import java.sql.Types;
import java.time.LocalDate;
import java.util.UUID;

/**
 * Snowflake flavour of the dialect: physical type names, SQL fragments and converters used to
 * build Snowflake statements.
 */
public class SnowflakeDialect extends AbstractDialect {

	/**
	 * Created once per dialect, so every resolveTemplatedRequest call shares this resolver.
	 */
	private final SnowflakeDialectTemplateResolver resolver = new SnowflakeDialectTemplateResolver();
	private final IDBConverter<String, UUID> uuidConverter = new String2UUIDConverter();
	private final IDBConverter dateConverter = new SqlDate2LocalDateConverter();

	@Override
	public SQLDialect.TypeInfo getBlobPhysicalType() {
		return SQLDialect.TypeInfo.create("BINARY", Types.BINARY, "BINARY");
	}

	@Override
	public SQLDialect.TypeInfo getBooleanPhysicalType() {
		return SQLDialect.TypeInfo.create("BOOLEAN", Types.BOOLEAN, "BOOLEAN");
	}

	@Override
	public SQLDialect.TypeInfo getClobPhysicalType() {
		return SQLDialect.TypeInfo.create("VARCHAR", Types.VARCHAR, "VARCHAR");
	}

	@Override
	public SQLDialect.TypeInfo getDatePhysicalType() {
		return SQLDialect.TypeInfo.create("DATE", Types.DATE, "DATE");
	}

	@Override
	public SQLDialect.TypeInfo getNumberPhysicalType() {
		// The first name keeps {precision} and {scale} placeholders, while the third is the bare
		// type name.
		return SQLDialect.TypeInfo.create("NUMBER({precision}, {scale})", Types.NUMERIC, "NUMBER");
	}

	@Override
	public SQLDialect.TypeInfo getUuidPhysicalType() {
		// Snowflake has no UUID type: UUIDs are stored as their text, as UUID_STRING() gives them.
		return SQLDialect.TypeInfo.create("VARCHAR(36)", Types.VARCHAR, "VARCHAR");
	}

	@Override
	public SQLDialect.TypeInfo getTimestampPhysicalType() {
		// TIMESTAMP_NTZ holds a timestamp without a time zone.
		return SQLDialect.TypeInfo.create("TIMESTAMP_NTZ({precision})", Types.TIMESTAMP, "TIMESTAMP_NTZ");
	}

	@Override
	public SQLDialect.TypeInfo getVarcharPhysicalType() {
		return SQLDialect.TypeInfo.create("VARCHAR({length})", Types.VARCHAR, "VARCHAR");
	}

	@Override
	public String resolveTemplatedRequest(final String templatedRequest) {
		Preconditions.checkNotNull(templatedRequest);
		return resolver.resolveTemplate(templatedRequest);
	}

	@Override
	public String getValidateConnectionQuery() {
		return "select 1";
	}

	@Override
	public String newUUIDFunction() {
		return "uuid_string()";
	}

	@Override
	public IDBConverter uuidConverter() {
		return uuidConverter;
	}

	@Override
	public IDBConverter<Object, LocalDate> dateConverter() {
		return dateConverter;
	}

	/**
	 * Unquoted Snowflake identifiers are stored upper-cased, so names are upper-cased to match.
	 */
	@Override
	public String toDBIdentifier(final String identifier) {
		// For example, order_id becomes ORDER_ID. A null identifier fails at checkNotNull with a
		// NullPointerException.
		return Preconditions.checkNotNull(identifier).toUpperCase();
	}

	@Override
	public String nextSeqValFunction(final String sequenceName) {
		// A sequence named my_seq gives my_seq.nextval.
		return sequenceName + ".nextval";
	}

	@Override
	public String currentTimestampFunction() {
		return "current_timestamp";
	}

	@Override
	public String currentDateFunction() {
		return "current_date";
	}

	@Override
	public String selectFromDualExpression(final String expression) {
		return "select " + expression;
	}

	@Override
	public String currentSchemaFunction() {
		return "current_schema()";
	}

	@Override
	public String currentUserFunction() {
		return "current_user()";
	}

	@Override
	public String currentDatabaseFunction() {
		return "current_database()";
	}

	@Override
	public String appendPagination(final String baseQuery, String offsetBindName, String limitBindName) {
		// Both values are named parameters bound later. With names off and lim the query gains a
		// line LIMIT :lim and then a line OFFSET :off, and no ORDER BY is added.
		return baseQuery + "\nLIMIT :" + limitBindName + "\nOFFSET :" + offsetBindName;
	}

	@Override
	public String getRowLimitClause(final int offset, final int limit) {
		// Offset 20 and limit 10 give LIMIT 10 OFFSET 20.
		return "LIMIT " + limit + " OFFSET " + offset;
	}

	@Override
	public String getFromRowLimitClause(final int fromRowNum) {
		// OFFSET follows a LIMIT, where NULL is no limit.
		return "LIMIT NULL OFFSET " + fromRowNum;
	}

	/**
	 * Moves the date by the seconds then the milliseconds, in the direction of the operator, + or
	 * -.
	 */
	@Override
	public String getInterval(final String date, String operator, final long seconds, final long milliseconds) {
		// With date d, operator - and values 90 and 500 this gives dateadd(millisecond, -500,
		// dateadd(second, -90, d)).
		return "dateadd(millisecond, " + operator + milliseconds + ", dateadd(second, " + operator + seconds + ", " + date + "))";
	}

	/**
	 * The MERGE of the Oracle builder is valid Snowflake SQL.
	 */
	@Override
	public SqlBuilder sqlBuilder() {
		return new OracleSqlBuilder();
	}

	/**
	 * A backslash starts an escape sequence in Snowflake literals, so it is doubled too.
	 */
	@Override
	public String toStringLiteral(final String pString) {
		// For example, a\b becomes a\\b before the ISO quoting. A null string is passed on
		// unchanged.
		return toIsoStringLiteral(pString == null ? null : pString.replace("\\", "\\\\"));
	}

	@Override
	public String getStringConcatOperator() {
		// Snowflake joins strings with the standard || operator.
		return "||";
	}

	@Override
	public boolean isBlobAggregable() {
		// Blobs map to BINARY above, and these are reported as usable in aggregates.
		return true;
	}

	@Override
	public boolean isClobAggregable() {
		// Clobs map to VARCHAR, which can be aggregated like any text.
		return true;
	}
}
