/*
 * Checks that DBResourceLoader prefers a resource named for the database type and falls back to
 * the plain name. The test class anchors the lookup. A loader built for UNKNOWN works only when a
 * type is passed explicitly.
 */
package com.drarara.commons.sql.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.commons.sql.PostgreSQL;
import com.drarara.commons.sql.SQLUtils;

import org.junit.jupiter.api.Test;

class DBResourceLoaderTest {

	@Test
	void theDatabaseTypesResourceIsFoundThenThePlainOne() {
		final DBResourceLoader loader = new DBResourceLoader(DBMeta.getDBType(PostgreSQL.TRANSACTIONAL), DBResourceLoaderTest.class);

		final String suffixed = loader.getResourceAsString("loader/version.sql");
		// Running the loaded SQL returns postgresql, which proves the type-named file was picked
		// over the plain one.
		assertEquals("postgresql", SQLUtils.execute(PostgreSQL.TRANSACTIONAL, c -> SQLUtils.querySingleValue(c, suffixed)));
		assertEquals(suffixed, loader.getResourceAsString("loader/version-{DBTYPE}.sql"));
		assertEquals("select 'any database'\n", loader.getResourceAsString(DBType.ORACLE, "loader/version.sql"));
		assertEquals("select 'any database'\n", loader.getResourceAsString(DBType.SNOWFLAKE, "loader/version-{DBTYPE}.sql"));
	}

	@Test
	void aMissingResourceOrAnUnknownDatabaseIsRefused() {
		final DBResourceLoader loader = new DBResourceLoader(DBType.UNKNOWN, DBResourceLoaderTest.class);

		// The tried names show the rule. Without a placeholder the type is inserted before the
		// extension as -ORACLE. With {DBTYPE} the type replaces the placeholder, and the fallback
		// drops the placeholder together with its separator.
		assertEquals("No resource found for loader/none.sql tried [loader/none-ORACLE.sql, loader/none.sql]",
				assertThrows(IllegalArgumentException.class, () -> loader.getResourceAsStream(DBType.ORACLE, "loader/none.sql"))
						.getMessage());
		assertEquals("No resource found for loader/none_{DBTYPE}.sql tried [loader/none_ORACLE.sql, loader/none.sql]",
				assertThrows(IllegalArgumentException.class, () -> loader.getResourceAsStream(DBType.ORACLE, "loader/none_{DBTYPE}.sql"))
						.getMessage());
		// Without an explicit type, a loader built for UNKNOWN refuses with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> loader.getResourceAsString("loader/version.sql"));
	}
}
