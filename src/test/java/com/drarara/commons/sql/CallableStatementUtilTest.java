/*
 * Runs a PostgreSQL function through CallableStatementUtil inside a transaction and checks two
 * things. The IN, INOUT and OUT values must come back in the CallParam objects. A failing call
 * must throw SQLCoreException whose message names the failing step and the statement. The function
 * is created once before all tests and dropped after them.
 */
package com.drarara.commons.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.commons.sql.exception.SQLCoreException;

import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CallableStatementUtilTest {

	@BeforeAll
	static void createFunction() {
		// Drops first, so a function left behind by an earlier run does not make the create fail.
		dropFunction();
		PostgreSQL.ddl("create function callable_sum(a int, inout b int, out label text) language plpgsql as "
				+ "$$ begin b := a + b; label := 'sum ' || b; end $$");
	}

	@AfterAll
	static void dropFunction() {
		PostgreSQL.ddl("drop function if exists callable_sum");
	}

	@Test
	void outAndInOutValuesAreCopiedBackIntoTheParameters() {
		final CallParam a = CallParam.inParam(2);
		// b goes in as 3, and the function sets it to a + b = 2 + 3 = 5.
		final CallParam b = CallParam.inOutParam(3, Types.INTEGER);
		final CallParam label = CallParam.outParam(Types.VARCHAR);

		SQLUtils.execute(PostgreSQL.TRANSACTIONAL, c -> {
			CallableStatementUtil.executeCallableStatement(c, "{call callable_sum(?, ?, ?)}", a, b, label);
			return null;
		});

		// An IN parameter keeps the value it was given.
		assertEquals(2, a.getValue());
		assertEquals(5, b.getValue());
		assertEquals("sum 5", label.getValue());
	}

	@Test
	void aFailingCallIsReportedWithItsStatement() {
		// The three expected messages cover a failure at execution, at binding a second value for
		// the single placeholder, and at registering an OUT parameter.
		assertEquals("Error executing the statement:\n{call callable_missing(?)}", callError(CallParam.inParam(1)).getMessage());
		assertEquals("Error binding parameter 2 at position 2 with SQL type -1 to the value 2 in:\n{call callable_missing(?)}",
				callError(CallParam.inParam(1), CallParam.inParam(2)).getMessage());
		assertEquals("Error registering the OUT parameter at position 2 with SQL type 2002 and type name null in:\n{call callable_missing(?)}",
				callError(CallParam.inParam(1), CallParam.outParam(Types.STRUCT)).getMessage());
	}

	/**
	 * Runs the call against a function that does not exist and returns the thrown exception, so
	 * its message can be checked.
	 */
	private static SQLCoreException callError(CallParam... params) {
		return assertThrows(SQLCoreException.class, () -> SQLUtils.execute(PostgreSQL.TRANSACTIONAL, c -> {
			CallableStatementUtil.executeCallableStatement(c, "{call callable_missing(?)}", params);
			return null;
		}));
	}
}
