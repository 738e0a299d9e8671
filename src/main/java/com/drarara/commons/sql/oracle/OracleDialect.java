/*
 * Supplies Oracle-specific SQL for the shared dialect API: physical column types, built-in
 * function expressions, pagination clauses, literal quoting and value converters. The constructor
 * builds one OracleDialectTemplateResolver and the converters, and later calls reuse them.
 * resolveTemplatedRequest and newUUID go through that resolver, while most other methods return
 * fixed Oracle text.
 */
package com.drarara.commons.sql.oracle;

import com.google.common.base.Preconditions;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.builder.SqlBuilder;
import com.drarara.commons.sql.conversion.ByteArray2UUIDConverter;
import com.drarara.commons.sql.conversion.IDBConverter;
import com.drarara.commons.sql.conversion.SqlDate2LocalDateConverter;
import com.drarara.commons.sql.conversion.Varchar2BooleanConverter;
import com.drarara.commons.sql.meta.AbstractDialect;
import com.drarara.commons.sql.meta.SQLDialect;
import com.drarara.commons.sql.meta.SQLDialectTemplates;
import com.drarara.commons.sql.sqlserver.RootOrderByFinder;

import java.sql.Connection;
import java.sql.Types;
import java.time.LocalDate;
import java.util.UUID;

import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

public class OracleDialect extends AbstractDialect {

	/**
	 * Translates neutral templates into Oracle SQL; both resolveTemplatedRequest and newUUID
	 * depend on it.
	 */
	private final OracleDialectTemplateResolver resolver;
	private final String newUUIDFunction;
	/**
	 * Turns the RAW(16) byte arrays read from the database into UUID values for newUUID and for
	 * callers of uuidConverter().
	 */
	private final IDBConverter<byte[], UUID> uuidConverter;
	private final IDBConverter booleanConverter;
	private final IDBConverter dateConverter;

	public OracleDialect() {
		super();

		// Must be assigned before the next statement, which already resolves the newUUID template
		// through it.
		resolver = new OracleDialectTemplateResolver();
		newUUIDFunction = resolver.resolveTemplate(SQLDialectTemplates.newUUID());
		uuidConverter = new ByteArray2UUIDConverter();
		booleanConverter = new Varchar2BooleanConverter();
		dateConverter = new SqlDate2LocalDateConverter();
	}

	@Override
	public SQLDialect.TypeInfo getBlobPhysicalType() {
		return SQLDialect.TypeInfo.create("BLOB", Types.BLOB, "BLOB");
	}

	@Override
	public SQLDialect.TypeInfo getBooleanPhysicalType() {
		// Booleans are held as a one-character string; the resolver's nullSafeBoolean template
		// treats '1' as true and anything else as false.
		return SQLDialect.TypeInfo.create("CHAR(1 CHAR)", Types.CHAR, "CHAR");
	}

	@Override
	public SQLDialect.TypeInfo getClobPhysicalType() {
		return SQLDialect.TypeInfo.create("CLOB", Types.CLOB, "CLOB");
	}

	@Override
	public SQLDialect.TypeInfo getDatePhysicalType() {
		// Oracle DATE also carries a time of day, so it is reported to JDBC as TIMESTAMP rather
		// than DATE.
		return SQLDialect.TypeInfo.create("DATE", Types.TIMESTAMP, "DATE");
	}

	@Override
	public SQLDialect.TypeInfo getNumberPhysicalType() {
		// The type name keeps {precision} and {scale} in braces instead of fixed sizes.
		return SQLDialect.TypeInfo.create("NUMBER({precision}, {scale})", Types.NUMERIC, "NUMBER");
	}

	@Override
	public SQLDialect.TypeInfo getUuidPhysicalType() {
		// UUIDs are stored as 16 raw bytes, the same form sys_guid() returns and uuidConverter
		// reads back.
		return SQLDialect.TypeInfo.create("RAW(16)", Types.VARBINARY, "RAW");
	}

	@Override
	public SQLDialect.TypeInfo getTimestampPhysicalType() {
		return SQLDialect.TypeInfo.create("TIMESTAMP({precision})", Types.TIMESTAMP, "TIMESTAMP");
	}

	@Override
	public SQLDialect.TypeInfo getVarcharPhysicalType() {
		return SQLDialect.TypeInfo.create("VARCHAR2({length} CHAR)", Types.VARCHAR, "VARCHAR2");
	}

	@Override
	public String resolveTemplatedRequest(final String templatedRequest) {
		Preconditions.checkNotNull(templatedRequest);
		return resolver.resolveTemplate(templatedRequest);
	}

	@Override
	public UUID newUUID(final Connection connection) {
		final byte[] res = (byte[]) SQLUtils.querySingleValue(connection,
				selectFromDualExpression(resolveTemplatedRequest(SQLDialectTemplates.newUUID())));
		return uuidConverter.convertFromDB(res, UUID.class);
	}

	@Override
	public String getValidateConnectionQuery() {
		return "select 1 from dual";
	}

	@Override
	public String newUUIDFunction() {
		return "sys_guid()";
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
	public String toDBIdentifier(final String identifier) {
		// Oracle folds unquoted identifiers to upper case, so "customer" becomes "CUSTOMER"; a
		// null identifier throws NullPointerException.
		return Preconditions.checkNotNull(identifier).toUpperCase();
	}

	@Override
	public String nextSeqValFunction(final String sequenceName) {
		// The name is used as given, without quoting: "ORDER_SEQ" gives "ORDER_SEQ.NEXTVAL".
		return sequenceName + ".NEXTVAL";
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
		return "select " + expression + " from dual";
	}

	@Override
	public String currentSchemaFunction() {
		return "sys_context( 'userenv', 'current_schema' )";
	}

	@Override
	public String appendPagination(final String baseQuery, String offsetBindName, String limitBindName) {
		String fullquery = baseQuery;
		if (!RootOrderByFinder.hasOrderBy(baseQuery)) {
			// An order by is required.
			fullquery = fullquery + "\norder by 1";
		}
		fullquery += "\nOFFSET :" + offsetBindName + " ROWS \nFETCH NEXT :" + limitBindName + " ROWS ONLY";
		return fullquery;
	}

	@Override
	public String currentUserFunction() {
		return "sys_context( 'userenv', 'SESSION_USER' )";
	}

	@Override
	public String getRowLimitClause(final int offset, final int limit) {
		// Values are written inline rather than bound: offset 20 and limit 10 give "OFFSET 20 ROWS
		// FETCH NEXT  10 ROWS ONLY".
		return "OFFSET " + offset + " ROWS  FETCH NEXT  " + limit + " ROWS ONLY";
	}

	@Override
	public String getFromRowLimitClause(final int fromRowNum) {
		return "OFFSET " + fromRowNum + " ROWS";
	}

	@Override
	public String getInterval(final String date, String operator, final long seconds, final long milliseconds) {
		// milliseconds are the fractional part, padded to three digits
		return date + " " + operator + " INTERVAL '" + seconds + "." + String.format("%03d", milliseconds) + "' SECOND(9,3)";
	}

	@Override
	public LobHandler createLobHandler() {
		final DefaultLobHandler lobHandler = new DefaultLobHandler();
		// Makes the Spring handler copy byte arrays and strings into temporary JDBC Blob and Clob
		// objects instead of binding them directly.
		lobHandler.setCreateTemporaryLob(true);
		return lobHandler;
	}

	@Override
	public SqlBuilder sqlBuilder() {
		return new OracleSqlBuilder();
	}

	/**
	 * Builds a PL/SQL block for the caller to execute. On version 11 or later it gathers
	 * statistics for the current user's table with an automatic sample size, cascading to indexes
	 * and using one bucket per column; older versions sample 30 percent in the current schema. The
	 * table name is quoted as a string literal.
	 */
	public static String analyzeTableStats(final String tableName) {
		return "begin\n" +
				"  if (dbms_db_version.version >= 11) then\n" +
				"    dbms_stats.gather_table_stats(\n" +
				"      ownname => user,\n" +
				"      tabname => " + toIsoStringLiteral(tableName) + ", \n" +
				"      estimate_percent => dbms_stats.auto_sample_size, \n" +
				"      cascade => TRUE,\n" +
				"      no_invalidate => false, \n" +
				"      method_opt => 'for all columns size 1'\n" +
				"    );\n" +
				"  else\n" +
				"    dbms_stats.gather_table_stats(\n" +
				"      ownname => sys_context('USERENV', 'CURRENT_SCHEMA'),\n" +
				"      tabname => " + toIsoStringLiteral(tableName) + ",\n" +
				"      estimate_percent => 30,\n" +
				"      no_invalidate => false);\n" +
				"    end if;\n" +
				"end;";
	}

	@Override
	public String toStringLiteral(final String pString) {
		return toIsoStringLiteral(pString);
	}

	@Override
	public IDBConverter<Object, LocalDate> dateConverter() {
		return dateConverter;
	}

	@Override
	public String getStringConcatOperator() {
		return "||";
	}

	/**
	 * Oracle cannot sort or group on LOB columns, so this flag and the two aggregation flags below
	 * are all false.
	 */
	@Override
	public boolean isClobSortable() {
		return false;
	}

	@Override
	public boolean isBlobAggregable() {
		return false;
	}

	@Override
	public boolean isClobAggregable() {
		return false;
	}

	@Override
	public String currentDatabaseFunction() {
		// Reports the instance name as the current database.
		return "sys_context('userenv','instance_name')";
	}
}
