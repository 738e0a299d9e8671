/*
 * Pairs a query parameter value with an optional JDBC type code and type name. Values built by
 * createForUnknownType carry a sentinel type instead, and toMapSqlParameterSource turns a
 * name-keyed map of either kind into Spring parameters.
 */
package com.drarara.commons.sql;

import com.google.auto.value.AutoValue;
import com.google.common.base.Preconditions;
import com.drarara.commons.util.annotations.ParametersAndReturnValuesAreNonnullByDefault;

import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Typed values for SQL queries.
 */
@ParametersAndReturnValuesAreNonnullByDefault
@AutoValue
public abstract class SqlTypedValue {

	/**
	 * Sentinel marking an untyped value. Both type() and typeName() throw IllegalStateException on
	 * it, so code that must accept untyped values reads _type() directly.
	 */
	private static final int UNKNOWN_TYPE = Integer.MAX_VALUE;

	@Nullable
	public abstract Object value();

	abstract int _type();

	abstract String _typeName();
	
	public int type() {
		Preconditions.checkState(_type() != UNKNOWN_TYPE, "Type is not known");
		return _type();
	}
	
	public String typeName() {
		Preconditions.checkState(_type() != UNKNOWN_TYPE, "Type is not known");
		return _typeName();
	}
	
	public static SqlTypedValue create(@Nullable Object value, int type, String typeName) {
		return new AutoValue_SqlTypedValue(value, type, typeName);
	}
	
	public static SqlTypedValue createForUnknownType(@Nullable Object value) {
		return new AutoValue_SqlTypedValue(value, UNKNOWN_TYPE, "unknown");
	}

	public static MapSqlParameterSource toMapSqlParameterSource(Map<String, SqlTypedValue> map) {
		final MapSqlParameterSource parameterSource = new MapSqlParameterSource();
		map.forEach((name, sqlTypedValue) -> {
			// Untyped values are added without a type so that Spring picks one itself; calling
			// type() on them would throw.
			if (sqlTypedValue._type() == UNKNOWN_TYPE) {
				parameterSource.addValue(name, sqlTypedValue.value());
			} else {
				parameterSource.addValue(name, sqlTypedValue.value(), sqlTypedValue.type(), sqlTypedValue.typeName());
			}
		});
		return parameterSource;
	}
}
