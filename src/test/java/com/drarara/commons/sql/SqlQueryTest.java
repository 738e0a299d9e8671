/*
 * Checks that SqlQuery keeps typed parameter values, and the raw values of an untyped query, by
 * running one query on PostgreSQL through a Spring named-parameter template.
 */
package com.drarara.commons.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport;

import java.sql.Types;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SqlQueryTest {

	@Test
	void typedAndUntypedParametersAreBound() {
		final SqlQuery query = SqlQuery.createSqlQuery("select :typed || '/' || :untyped",
				Map.of("typed", SqlTypedValue.create("a", Types.VARCHAR, "varchar"), "untyped", SqlTypedValue.createForUnknownType(2)));

		// The typed value binds as VARCHAR, while the untyped 2 is left for the driver to type,
		// and the two are concatenated into a/2.
		assertEquals("a/2", CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(PostgreSQL.AUTOCOMMIT).queryForObject(
				query.getSql(), SqlTypedValue.toMapSqlParameterSource(query.getTypedParameters()), String.class));
		assertEquals(Types.VARCHAR, query.getTypedParameters().get("typed").type());
		// A value created for an unknown type has no JDBC type to report, so asking for one
		// throws.
		assertThrows(IllegalStateException.class, () -> query.getTypedParameters().get("untyped").type());
	}

	@Test
	@SuppressWarnings("deprecation")
	void anUntypedQueryKeepsItsRawValues() {
		final SqlQuery query = SqlQuery.createUntypedSqlQuery("select :a", Map.of("a", 1));

		assertEquals(Map.of("a", 1), query.getParameters());
		// The raw values of an untyped query are still offered as typed ones, each wrapped as an
		// unknown-type value.
		assertEquals(SqlTypedValue.createForUnknownType(1), query.getTypedParameters().get("a"));
	}
}
