package com.drarara.commons.sql;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.drarara.commons.util.collections.GuavaCollectors;

import java.util.Map;

/**
 * Represents a "SQL" query (warning: the nature of the query can be SQL but also others like SPARQL). This query is
 * passed as:
 *
 * <ul>
 * <li>a static (objects are immutable) sql string
 * <li>and its parameters.
 * </ul>
 */
public final class SqlQuery {

	private final String sql;
	private final ImmutableMap<String, SqlTypedValue> parameters;


	private SqlQuery(String sql, ImmutableMap<String, SqlTypedValue> parameterValues) {
		this.sql = sql;
		this.parameters = parameterValues;
	}

	/**
	 * Builds a sql query with parameters (untyped)
	 *
	 * @param sql
	 *            the sql expression (sql,sparql,...).
	 * @param parameterValues
	 *            the parameter map.
	 * @deprecated use {@link #createSqlQuery(String, Map)} instead
	 * @return created sql query
	 */
	@Deprecated
	public static SqlQuery createUntypedSqlQuery(String sql, Map<String, Object> parameterValues) {
		Preconditions.checkNotNull(sql);
		Preconditions.checkNotNull(parameterValues);
		// Every value is wrapped as an unknown type, so the driver infers its SQL type at binding
		// time.
		return new SqlQuery(sql, parameterValues.entrySet().stream().collect(GuavaCollectors.toImmutableMap(
				Map.Entry::getKey, e -> SqlTypedValue.createForUnknownType(e.getValue()))));
	}

	/**
	 * Builds a sql query without parameters.
	 * 
	 * @param sql
	 *            the sql expression (sql,sparql,...). No parameters may be used.
	 * @return created sql query without parameters
	 */
	public static SqlQuery createSqlQuery(String sql) {
		return new SqlQuery(sql, ImmutableMap.of());
	}
	
	/**
	 * Builds a sql query with typed parameters.
	 * 
	 * @param sql
	 *            the sql expression (sql,sparql,...).
	 * @param parameterValues
	 *            the parameter map, keyed by query parameter name.
	 * @return created sql query
	 */
	public static SqlQuery createSqlQuery(String sql, Map<String, SqlTypedValue> parameterValues) {
		Preconditions.checkNotNull(sql);
		Preconditions.checkNotNull(parameterValues);
		// The map is copied, so later changes to the caller's map do not affect this query;
		// ImmutableMap also rejects null keys or values.
		return new SqlQuery(sql, ImmutableMap.copyOf(parameterValues));
	}

	public String getSql() {
		return this.sql;
	}

	/**
	 * @deprecated use {@link #getTypedParameters()} instead
	 * @return raw parameters
	 */
	@Deprecated
	public Map<String, Object> getParameters() {
		// Builds a new map on each call; ImmutableMap rejects null entries, so a parameter whose
		// value is null makes this call fail.
		return parameters.entrySet().stream().collect(GuavaCollectors.toImmutableMap(Map.Entry::getKey, e -> e.getValue().value()));
	}

	public Map<String, SqlTypedValue> getTypedParameters() {
		return this.parameters;
	}

	@Override
	public String toString() {
		return "SqlQuery [sql=" + sql + ", parameters=" + parameters + "]";
	}
}
