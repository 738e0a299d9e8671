package com.drarara.commons.sql.meta;

import com.google.common.collect.ImmutableSet;
import com.drarara.commons.sql.oracle.OracleDialect;
import com.drarara.commons.sql.postgresql.PostgreSQLDialect;
import com.drarara.commons.sql.snowflake.SnowflakeDialect;
import com.drarara.commons.sql.sqlserver.SQLServerDialect;

import java.util.Set;

/**
 * Supported database types, each with its SQL dialect.
 */
public enum DBType{
	ORACLE(
			new OracleDialect()
			),
	POSTGRESQL(
			new PostgreSQLDialect()
			),
	SQLSERVER(
			new SQLServerDialect()
			),
	SNOWFLAKE(
			new SnowflakeDialect()
			),
	/**
	 * UNKNOWN carries no dialect, so getDialect throws for it; callers have to check for UNKNOWN
	 * before asking for the dialect.
	 */
	UNKNOWN(null);
	
	DBType(SQLDialect pDialect)
	{
		dialect = pDialect;
	}
	
	private final SQLDialect dialect;
	
	/**
	 * Throws NullPointerException rather than returning null, so the missing dialect shows up at
	 * the call site and not later.
	 */
	public SQLDialect getDialect(){
		if(dialect == null){
			throw new NullPointerException("No dialect for DBType " + this);
		}
		return dialect;
	}
	
	/**
	 * Indicate if error are safe in transaction for the given data base.
	 * 
	 * @return false only if the data base raising an error rollback the complete transaction without ability to catch the error without rollbacking those statement made in the same transaction.
	 */
	public boolean supportErrorsInTransaction()
	{
		// The default branch only fires if a constant is added without being listed here, so each
		// new DBType has to be put in one of the two groups.
		switch (this) {
		case SQLSERVER:
		case SNOWFLAKE:
		case ORACLE:
			return true;
		case POSTGRESQL:
		case UNKNOWN:
			return false;
		default:
			throw new IllegalStateException(this + ": unsupported DBTYpe");
		}
	}
	
	/**
	 * Built fresh on every call; the returned set keeps declaration order and cannot be modified.
	 */
	public static Set<DBType> valuesExcludingUnknown()
	{
		ImmutableSet.Builder<DBType> builder = ImmutableSet.builder();
		for(DBType dbType: DBType.values())
		{
			if(dbType != UNKNOWN)
			{
				builder.add(dbType);
			}
		}
		return builder.build();
	}

	public boolean supportCaseSensitivity()
	{
		// Only SQLSERVER reports case sensitivity; every other type, UNKNOWN included, returns
		// false.
		return this==SQLSERVER;
	}
}
