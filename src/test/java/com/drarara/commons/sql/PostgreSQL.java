package com.drarara.commons.sql;

import com.drarara.commons.sql.datasource.SimpleDriverDataSource;
import com.drarara.commons.sql.meta.DataSourceWithMeta;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * The PostgreSQL the tests run on, set by -Dpg.host, pg.port, pg.user, pg.password, pg.database.
 */
public final class PostgreSQL {

	/**
	 * Defaults target a local server on the standard port with database test.
	 */
	public static final String URL = "jdbc:postgresql://" + System.getProperty("pg.host", "127.0.0.1") + ":"
			+ System.getProperty("pg.port", "5432") + "/" + System.getProperty("pg.database", "test");
	public static final String USER = System.getProperty("pg.user", "postgres");
	/**
	 * No default: when unset the password stays null.
	 */
	public static final String PASSWORD = System.getProperty("pg.password");

	/**
	 * Connections in manual commit mode, as SQLUtils.execute wants them, from the library's own
	 * driver data source.
	 */
	public static final DataSourceWithMeta TRANSACTIONAL = new DataSourceWithMeta(
			new SimpleDriverDataSource("org.postgresql.Driver", URL, USER, PASSWORD));

	/**
	 * Connections in autocommit, as the Spring JDBC templates use them.
	 */
	public static final DataSourceWithMeta AUTOCOMMIT = new DataSourceWithMeta(autoCommitDataSource());

	private PostgreSQL() {
	}

	public static DataSource autoCommitDataSource() {
		// Connections from the driver's data source start in autocommit, the JDBC default.
		final PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setURL(URL);
		dataSource.setUser(USER);
		dataSource.setPassword(PASSWORD);
		return dataSource;
	}

	public static void ddl(String... statements) {
		for (String statement : statements) {
			// Each statement runs on its own through the transactional source.
			SQLUtils.executeDDL(TRANSACTIONAL, statement);
		}
	}
}
