/*
 * Exercises PostgreSQLAdmin on a PostgreSQL server. It covers creating users with their own
 * schemas under the KEEP, RECREATE and KILL_AND_RECREATE strategies, granting schema usage,
 * killing sessions, dropping users with their schemas, maintenance calls, and the operations it
 * refuses. Both users are dropped after each test, so every test starts without them. query reads
 * one value from the server catalogs over the transactional data source.
 */
package com.drarara.commons.sql.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.commons.sql.PostgreSQL;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.admin.DBAdmin.UserExistsStrategy;
import com.drarara.commons.sql.datasource.SimpleDriverDataSource;
import com.drarara.commons.sql.meta.DataSourceWithMeta;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PostgreSQLAdminTest {

	private static final String USER = "admin_test_user";
	private static final String OTHER = "admin_test_other";

	/**
	 * The admin works through the transactional data source as the server's configured user.
	 */
	private final DBAdmin admin = DBAdminFactory.createDBAdmin(PostgreSQL.TRANSACTIONAL, PostgreSQL.USER);

	@AfterEach
	void dropUsers() {
		// Dropping a user that does not exist returns false instead of failing, so this cleanup
		// works whatever state a test leaves.
		admin.dropUserAndSchemaCascade(USER);
		admin.dropUserAndSchemaCascade(OTHER);
	}

	private static Object query(String sql, Map<String, Object> params) {
		return SQLUtils.execute(PostgreSQL.TRANSACTIONAL, c -> SQLUtils.querySingleValue(c, sql, SQLUtils.GUESS_JDBC_TYPE, params));
	}

	private static boolean hasTable() {
		// count(*) comes back as a Long, hence the cast, and the result is true when the user's
		// schema holds exactly one table.
		return (Long) query("select count(*) from pg_tables where schemaname = :s", Map.of("s", USER)) == 1;
	}

	@Test
	void usersGetTheirOwnSchemaAndAreKeptOrRecreated() {
		assertInstanceOf(PostgreSQLAdmin.class, admin);
		assertSame(PostgreSQL.TRANSACTIONAL, admin.getAdminDataSource());
		assertFalse(admin.doesUserExists(USER));

		admin.createUserWithSchema(USER, "secret", UserExistsStrategy.KEEP);
		assertTrue(admin.doesUserExists(USER));
		// User names are matched case-sensitively, so the upper-cased name is not found.
		assertFalse(admin.doesUserExists(USER.toUpperCase()));
		// The schema is named after the user and owned by it.
		assertEquals(USER, query("select schema_owner from information_schema.schemata where schema_name = :s", Map.of("s", USER)));
		PostgreSQL.ddl("create table " + USER + ".kept (id int)");

		// KEEP leaves an existing user and its schema, table included, as they are, while RECREATE
		// and KILL_AND_RECREATE both recreate the user, so the table is gone.
		admin.createUserWithSchema(USER, "secret", UserExistsStrategy.KEEP);
		assertTrue(hasTable());
		admin.createUserWithSchema(USER, "secret", UserExistsStrategy.RECREATE);
		assertFalse(hasTable());
		PostgreSQL.ddl("create table " + USER + ".kept (id int)");
		admin.createUserWithSchema(USER, "secret", UserExistsStrategy.KILL_AND_RECREATE);
		assertFalse(hasTable());
		assertTrue(admin.doesUserExists(USER));
	}

	@Test
	void schemaUsageIsGrantedAndUsersAreDroppedWithTheirSchema() {
		admin.createUserWithSchema(USER, "secret", UserExistsStrategy.KEEP);
		admin.createUserWithSchema(OTHER, "secret", UserExistsStrategy.KEEP);
		final Map<String, Object> privilege = Map.of("u", OTHER, "s", USER);
		// OTHER has no usage right on USER's schema until the grant below.
		assertEquals(false, query("select has_schema_privilege(:u, :s, 'USAGE')", privilege));

		admin.grantSchemaExecuteToUser(USER, OTHER);
		assertEquals(true, query("select has_schema_privilege(:u, :s, 'USAGE')", privilege));

		// No session is open as USER, so none is killed.
		assertEquals(0, admin.killAllUserSessions(USER, true));
		// Dropping returns true while the user exists and false once it is gone, and each user's
		// schema goes with it, as the final count shows.
		assertTrue(admin.dropUserAndSchemaCascade(USER, true));
		assertTrue(admin.dropUserAndSchemaCascade(OTHER, false));
		assertFalse(admin.dropUserAndSchemaCascade(OTHER));
		assertFalse(admin.doesUserExists(USER));
		assertEquals(0L, query("select count(*) from information_schema.schemata where schema_name in (:a, :b)", Map.of("a", USER, "b", OTHER)));
	}

	@Test
	void maintenanceRunsOnTheAdminConnection() {
		admin.flushExecutionPlanCache();
		((PostgreSQLAdmin) admin).runVacuum();
		// After the cache flush and the vacuum, a plain query must still succeed.
		assertEquals(1, query("select 1", Map.of()));
	}

	@Test
	void copiesExportsAndLinksAreRefusedButTheRestoredUserIsCreated() {
		// A snapshot that overrides nothing of SchemaSnapshot.
		final SchemaSnapshot snapshot = new SchemaSnapshot() {
		};

		// A second admin whose connections set password_encryption to md5 through the URL options,
		// so that passwords it sets are stored as md5 hashes.
		final DBAdmin md5Admin = DBAdminFactory.createDBAdmin(new DataSourceWithMeta(new SimpleDriverDataSource("org.postgresql.Driver",
				PostgreSQL.URL + "?options=-c%20password_encryption=md5", PostgreSQL.USER, PostgreSQL.PASSWORD)), PostgreSQL.USER);
		// The restore throws, yet the user it was restoring into already exists afterwards.
		assertThrows(RuntimeException.class, () -> md5Admin.restoreSchema(snapshot, USER));
		assertTrue(admin.doesUserExists(USER));
		// PostgreSQL stores an md5 password as md5 followed by the hash of password plus role
		// name. The second clause checks that the stored hash is not the one a password equal to
		// the user name would give.
		assertEquals(true, query("select rolpassword like 'md5%' and rolpassword <> 'md5' || md5(rolname || rolname) from pg_authid where rolname = :u", Map.of("u", USER)));
		// Copying from a snapshot fails with a runtime error, while copying a live schema,
		// exporting, importing and remote links are all unsupported.
		assertThrows(RuntimeException.class, () -> SchemaSource.fromSnapshot(snapshot).copyTo(admin, OTHER));
		assertThrows(UnsupportedOperationException.class, () -> SchemaSource.fromDbSchema(USER).copyTo(admin, OTHER));
		assertThrows(UnsupportedOperationException.class, () -> admin.copySchema(USER, null, OTHER, null, List.of()));
		assertThrows(UnsupportedOperationException.class, () -> admin.exportSchema(USER, Path.of("x.dmp"), List.of()));
		assertThrows(UnsupportedOperationException.class, () -> admin.importSchema(USER, Path.of("x.dmp")));
		assertThrows(UnsupportedOperationException.class, () -> admin.createRemoteLink("l", "h", 1, "s", "u", "p"));
		assertThrows(UnsupportedOperationException.class, () -> admin.dropRemoteLink("l"));
	}
}
