/*
 * Checks how DBMeta finds a database's type, dialect and readers, and how DataSourceWithMeta
 * caches them. A counting ProxyDataSource shows that the wrapper reads the meta through one
 * connection and hands out ConnectionWithMeta objects that share it. A plain DataSource builds a
 * new DBMeta on each call. An H2 database comes out as UNKNOWN with no dialect.
 */
package com.drarara.commons.sql.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.commons.sql.PostgreSQL;
import com.drarara.commons.sql.proxy.ProxyDataSource;
import com.drarara.commons.sql.std.PassThroughReader;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class DBMetaTest {

	@Test
	void aDataSourceWithMetaReadsItOnceAndItsConnectionsCarryIt() throws SQLException {
		// Counts connections taken from the delegate, to show when reading the meta opens one.
		final AtomicInteger connections = new AtomicInteger();
		final DataSourceWithMeta dataSource = new DataSourceWithMeta(new ProxyDataSource(PostgreSQL.autoCommitDataSource()) {
			@Override
			public Connection getConnection() throws SQLException {
				connections.incrementAndGet();
				return super.getConnection();
			}
		});

		final DBMeta meta = DBMeta.getMeta(dataSource);
		assertSame(meta, DBMeta.getMeta(dataSource));
		assertSame(meta.getDialect(), DBMeta.getDialect(dataSource));
		assertEquals(DBType.POSTGRESQL, DBMeta.getDBType(dataSource));
		// Three lookups and one connection: the meta was read once and then cached in the wrapper.
		assertEquals(1, connections.get());
		try (Connection connection = dataSource.getConnection()) {
			assertInstanceOf(ConnectionWithMeta.class, connection);
			assertSame(meta, DBMeta.getMeta(connection));
			assertSame(meta.getDialect(), DBMeta.getDialect(connection));
			// The connection's text form ends with the current schema in brackets, and H2 below
			// gives an empty list.
			assertTrue(connection.toString().endsWith("schema=[public]"), connection::toString);
		}
		// The count goes from 1 to 3 across the single getConnection above, and this assertion
		// pins that number.
		assertEquals(3, connections.get());
	}

	@Test
	void withoutAWrapperTheMetaIsBuiltOnEachCall() throws SQLException {
		final DataSource plain = PostgreSQL.autoCommitDataSource();

		// Without the caching wrapper each call reads the meta again, so the two results are
		// distinct objects.
		assertNotSame(DBMeta.getMeta(plain), DBMeta.getMeta(plain));
		try (Connection connection = plain.getConnection()) {
			assertEquals(DBType.POSTGRESQL, DBMeta.getMeta(connection).getDBType());
			assertSame(DBType.POSTGRESQL.getDialect(), DBMeta.getDialect(connection));
		}
	}

	@Test
	void anUnknownProductHasNoDialect() throws SQLException {
		final JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL("jdbc:h2:mem:unknown");
		final DataSourceWithMeta dataSource = new DataSourceWithMeta(h2);

		final DBMeta meta = DBMeta.getMeta(dataSource);
		assertEquals(DBType.UNKNOWN, meta.getDBType());
		assertEquals("H2", meta.getProductName());
		assertFalse(meta.hasDialect());
		// The meta throws a RuntimeException for its missing dialect, while DBType.UNKNOWN holds
		// none and throws NullPointerException.
		assertThrows(RuntimeException.class, meta::getDialect);
		assertThrows(NullPointerException.class, DBType.UNKNOWN::getDialect);
		// A result set reader is still supplied when there is no dialect.
		assertInstanceOf(PassThroughReader.class, meta.getResultSetReader());
		try (Connection connection = dataSource.getConnection()) {
			assertTrue(connection.toString().endsWith("schema=[]"), connection::toString);
		}
	}
}
