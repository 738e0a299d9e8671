package com.drarara.commons.sql.sqlserver;

import com.google.common.base.Preconditions;
import com.drarara.commons.sql.builder.SqlBuilder;
import com.drarara.commons.sql.conversion.Bit2BooleanConverter;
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
 * SQL Server flavour of the dialect: physical type names, SQL fragments and converters used to
 * build SQL Server statements.
 */
public class SQLServerDialect extends AbstractDialect {

	private final SQLServerDialectTemplateResolver resolver = new SQLServerDialectTemplateResolver();
	private final IDBConverter<String, UUID> uuidConverter = new String2UUIDConverter();
	/**
	 * Goes with the BIT boolean type below.
	 */
	private final IDBConverter booleanConverter = new Bit2BooleanConverter();
	private final IDBConverter dateConverter = new SqlDate2LocalDateConverter();

	@Override
	public SQLDialect.TypeInfo getBlobPhysicalType() {
		return SQLDialect.TypeInfo.create("VARBINARY(MAX)", Types.VARBINARY, "VARBINARY");
	}

	@Override
	public SQLDialect.TypeInfo getBooleanPhysicalType() {
		return SQLDialect.TypeInfo.create("BIT", Types.BIT, "BIT");
	}

	@Override
	public SQLDialect.TypeInfo getClobPhysicalType() {
		return SQLDialect.TypeInfo.create("NVARCHAR(MAX)", Types.NVARCHAR, "NVARCHAR");
	}

	@Override
	public SQLDialect.TypeInfo getDatePhysicalType() {
		return SQLDialect.TypeInfo.create("DATE", Types.DATE, "DATE");
	}

	@Override
	public SQLDialect.TypeInfo getNumberPhysicalType() {
		return SQLDialect.TypeInfo.create("NUMERIC({precision}, {scale})", Types.NUMERIC, "NUMERIC");
	}

	@Override
	public SQLDialect.TypeInfo getUuidPhysicalType() {
		// The driver reads a uniqueidentifier as its text, hence the string to UUID converter.
		return SQLDialect.TypeInfo.create("UNIQUEIDENTIFIER", Types.CHAR, "UNIQUEIDENTIFIER");
	}

	@Override
	public SQLDialect.TypeInfo getTimestampPhysicalType() {
		// {precision} is left in the name unfilled; DATETIME2 stores no time zone.
		return SQLDialect.TypeInfo.create("DATETIME2({precision})", Types.TIMESTAMP, "DATETIME2");
	}

	@Override
	public SQLDialect.TypeInfo getVarcharPhysicalType() {
		return SQLDialect.TypeInfo.create("NVARCHAR({length})", Types.NVARCHAR, "NVARCHAR");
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
		return "newid()";
	}

	@Override
	public IDBConverter uuidConverter() {
		return uuidConverter;
	}

	@Override
	public IDBConverter booleanConverter() {
		return booleanConverter;
	}

	@Override
	public IDBConverter<Object, LocalDate> dateConverter() {
		return dateConverter;
	}

	/**
	 * Names are kept as given: the database collation decides whether their case matters.
	 */
	@Override
	public String toDBIdentifier(final String identifier) {
		// A null identifier fails with a NullPointerException; otherwise the same string is
		// returned.
		return Preconditions.checkNotNull(identifier);
	}

	@Override
	public String nextSeqValFunction(final String sequenceName) {
		return "next value for " + sequenceName;
	}

	@Override
	public String currentTimestampFunction() {
		return "SYSDATETIME()";
	}

	@Override
	public String currentDateFunction() {
		// Casting to date drops the time of day.
		return "cast(SYSDATETIME() as date)";
	}

	@Override
	public String selectFromDualExpression(final String expression) {
		return "select " + expression;
	}

	@Override
	public String currentSchemaFunction() {
		return "SCHEMA_NAME()";
	}

	@Override
	public String currentUserFunction() {
		return "CURRENT_USER";
	}

	@Override
	public String currentDatabaseFunction() {
		return "DB_NAME()";
	}

	/**
	 * OFFSET / FETCH needs an order by, so an unordered query is ordered by its first column.
	 */
	@Override
	public String appendPagination(final String baseQuery, String offsetBindName, String limitBindName) {
		// An unordered "select a from t" with off and lim gets "order by 1", then "OFFSET :off
		// ROWS" and "FETCH NEXT :lim ROWS ONLY", each on its own line. An order by that sits only
		// in a subquery or a comment does not count.
		return (RootOrderByFinder.hasOrderBy(baseQuery) ? baseQuery : baseQuery + "\norder by 1")
				+ "\nOFFSET :" + offsetBindName + " ROWS \nFETCH NEXT :" + limitBindName + " ROWS ONLY";
	}

	@Override
	public String getRowLimitClause(final int offset, final int limit) {
		// Offset 20 and limit 10 give "OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY"; nothing adds an
		// order by here, so the query must already have one.
		return "OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
	}

	@Override
	public String getFromRowLimitClause(final int fromRowNum) {
		// There is no FETCH, so this returns every row from fromRowNum on; it still needs an order
		// by.
		return "OFFSET " + fromRowNum + " ROWS";
	}

	/**
	 * Moves the date by the seconds then the milliseconds, in the direction of the operator, + or
	 * -.
	 */
	@Override
	public String getInterval(final String date, String operator, final long seconds, final long milliseconds) {
		return "dateadd(millisecond, " + operator + milliseconds + ", dateadd(second, " + operator + seconds + ", " + date + "))";
	}

	/**
	 * The MERGE of the Oracle builder is valid SQL Server, which wants it ended by a semicolon.
	 */
	@Override
	public SqlBuilder sqlBuilder() {
		// Each build makes a new OracleSqlBuilder and appends the semicolon to its output.
		return descriptor -> new OracleSqlBuilder().build(descriptor) + ";";
	}

	/**
	 * Text is NVARCHAR, so a literal is national (N'...') and keeps the characters outside the code
	 * page.
	 */
	@Override
	public String toStringLiteral(final String pString) {
		// Null gives the plain null literal with no N; "abc" gets N in front of its literal.
		return pString == null ? toIsoStringLiteral(null) : "N" + toIsoStringLiteral(pString);
	}

	@Override
	public String getStringConcatOperator() {
		// SQL Server joins strings with +, not ||.
		return "+";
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
