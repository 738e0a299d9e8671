package com.drarara.commons.sql.oracle.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.admin.DBAdminFactory;
import com.drarara.commons.sql.exception.SQLCoreException;
import com.drarara.commons.sql.proxy.ProxyConnection;
import com.drarara.commons.sql.proxy.ProxyDataSource;
import com.drarara.stubs.VendorDatabase;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * The PL/SQL block the Oracle admin sends, caught before the stand-in database would have to run it.
 */
class OracleAdminTest {

	/**
	 * Maps parameter index to bound value, and the TreeMap keeps the indexes in order for the
	 * comparison.
	 */
	private final Map<Object, Object> bound = new TreeMap<>();
	private final ProxyDataSource oracle = new ProxyDataSource(VendorDatabase.ORACLE.dataSource("grant")) {
		@Override
		public Connection getConnection() throws SQLException {
			return new ProxyConnection(super.getConnection()) {
				@Override
				public PreparedStatement prepareStatement(String sql) {
					// The dynamic proxy records each setter's first two arguments, index and
					// value. close does nothing, and any other call, such as execute, throws.
					return (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PreparedStatement.class},
							(statement, method, args) -> {
								if (method.getName().startsWith("set")) {
									return bound.put(args[0], args[1]);
								}
								if (method.getName().equals("close")) {
									return null;
								}
								throw new SQLException("PL/SQL is not played here");
							});
				}
			};
		}
	};

	@Test
	void theSchemaGrantBindsTheNamesAndGrantsExecuteOnTheSchemasCode() {
		final SQLCoreException sent = assertThrows(SQLCoreException.class,
				() -> DBAdminFactory.createDBAdmin(oracle, "sa").grantSchemaExecuteToUser("HR", "APP"));

		// The schema is bound twice because :V_SCHEMA appears in two places in the block, at
		// positions 1 and 3, with :V_USER between them.
		assertEquals(Map.of(1, "HR", 2, "APP", 3, "HR"), bound);
		// The filter keeps only lines with binds, the object type list or the grant. Names reach
		// the dynamic GRANT only after passing through DBMS_ASSERT.
		assertEquals(List.of(
				"v_owner VARCHAR2(261) := DBMS_ASSERT.ENQUOTE_NAME(DBMS_ASSERT.SCHEMA_NAME(:V_SCHEMA), FALSE);",
				"v_grantee VARCHAR2(128) := DBMS_ASSERT.SIMPLE_SQL_NAME(:V_USER);",
				"FOR o IN (SELECT object_name FROM all_objects WHERE owner = :V_SCHEMA",
				"AND object_type IN ('PROCEDURE', 'FUNCTION', 'PACKAGE', 'TYPE')) LOOP",
				"EXECUTE IMMEDIATE 'GRANT EXECUTE ON ' || v_owner || '.' || DBMS_ASSERT.ENQUOTE_NAME(o.object_name, FALSE)",
				"|| ' TO ' || v_grantee;"), sent.getMessage().lines().map(String::trim)
						.filter(line -> line.contains(":V_") || line.contains("object_type") || line.contains("GRANT") || line.contains(" TO "))
						.collect(Collectors.toList()));
	}

	@Test
	void aUserNamedInLowerCaseHasItsSessionKilledOnItsOwnInstance() {
		final DataSource oracle = VendorDatabase.ORACLE.dataSource("sessions");
		// Quoted names keep the upper-case view names, and the # in SERIAL#, as given.
		SQLUtils.executeDDL(oracle, "create table \"GV$SESSION\" (inst_id int, sid int, \"SERIAL#\" int, paddr int, username varchar(30), program varchar(30))");
		SQLUtils.executeDDL(oracle, "create table \"GV$PROCESS\" (inst_id int, addr int, spid int)");
		SQLUtils.executeDDL(oracle, "insert into \"GV$SESSION\" values (2, 7, 8, 9, 'SCOTT', 'app')");
		SQLUtils.executeDDL(oracle, "insert into \"GV$PROCESS\" values (2, 9, 10)");

		final SQLCoreException kill = assertThrows(SQLCoreException.class,
				() -> DBAdminFactory.createDBAdmin(oracle, "sa").killAllUserSessions("scott", false));
		// The lower-case user name matched SCOTT, and the kill names sid 7, serial 8 and instance
		// 2 from the session row.
		assertTrue(kill.getMessage().contains("ALTER SYSTEM KILL SESSION '7,8,@2'"), kill.getMessage());
	}
}
