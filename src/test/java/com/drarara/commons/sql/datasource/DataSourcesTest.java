/*
 * Checks the data source wrappers: SimpleDriverDataSource, which hands a closed connection out
 * again, ThrowingSQLExceptionDataSource, RetryConnectDataSource, both AutoCommitDataSourceProxy
 * classes, and the proxy classes that forward calls to a wrapped object. FailingFirst counts every
 * connection request so that retry tests can check how many attempts were made.
 */
package com.drarara.commons.sql.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.commons.sql.PostgreSQL;
import com.drarara.commons.sql.proxy.ProxyConnection;
import com.drarara.commons.sql.proxy.ProxyDataSource;
import com.drarara.commons.sql.proxy.ProxyPreparedStatement;
import com.drarara.commons.sql.proxy.RetryConnectDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.postgresql.PGConnection;

class DataSourcesTest {

	/**
	 * Fails the first connections it is asked for, then hands out PostgreSQL ones.
	 */
	private static final class FailingFirst extends ProxyDataSource {
		/**
		 * Counts each getConnection call, failed or not, and is read once the retrying source
		 * returns or throws.
		 */
		final AtomicInteger attempts = new AtomicInteger();
		private final int failures;
		private final SQLException failure;

		FailingFirst(int failures, SQLException failure) {
			super(PostgreSQL.autoCommitDataSource());
			this.failures = failures;
			this.failure = failure;
		}

		@Override
		public Connection getConnection() throws SQLException {
			// The first failures calls throw the same exception instance, and later calls open a
			// real connection.
			if (attempts.incrementAndGet() <= failures) {
				throw failure;
			}
			return super.getConnection();
		}
	}

	private static Connection wrapped(Connection connection) {
		// Unwraps the proxy so that underlying physical connections can be compared.
		return ((ProxyConnection) connection).getWrappedConnection();
	}

	@Test
	void theDriverDataSourceHandsClosedConnectionsOutAgainInManualCommit() throws SQLException {
		final SimpleDriverDataSource dataSource = new SimpleDriverDataSource("org.postgresql.Driver", PostgreSQL.URL,
				PostgreSQL.USER, PostgreSQL.PASSWORD);

		final Connection first = dataSource.getConnection();
		// Connections from this source start with autocommit off.
		assertFalse(first.getAutoCommit());
		final Connection physical = wrapped(first);
		try (Statement statement = first.createStatement()) {
			// txid_current assigns a transaction id, so the next borrower can see whether the
			// transaction was ended on close.
			statement.execute("select txid_current()");
		}
		// Closing twice must not fail, and close hands the physical connection back to the source
		// instead of closing it.
		first.close();
		first.close();
		assertTrue(first.isClosed());
		// The credentials given here are ignored, and the connection comes from the source's own
		// configuration.
		final Connection second = dataSource.getConnection("ignored", "ignored");
		final Connection third = dataSource.getConnection();
		// second reuses the physical connection released by first, while third, asked for while
		// that one is in use, gets a new one.
		assertSame(physical, wrapped(second));
		try (ResultSet uncommitted = second.createStatement().executeQuery("select txid_current_if_assigned()")) {
			uncommitted.next();
			// No transaction id is assigned, so the transaction started through first did not
			// carry over.
			assertEquals(null, uncommitted.getObject(1));
		}
		assertNotSame(physical, wrapped(third));
		second.close();
		third.close();
		// Closing the data source closes the physical connection it holds.
		dataSource.close();
		assertTrue(physical.isClosed());

		// A URL the driver does not accept fails on getConnection, while an unknown driver class
		// already fails in the constructor.
		final SimpleDriverDataSource wrongUrl = new SimpleDriverDataSource("org.postgresql.Driver", "jdbc:other:x", null, null);
		assertThrows(SQLException.class, wrongUrl::getConnection);
		assertThrows(RuntimeException.class, () -> new SimpleDriverDataSource("no.such.Driver", PostgreSQL.URL, null, null));
	}

	@Test
	void theThrowingDataSourceFailsEveryCallWithItsMessage() {
		final ThrowingSQLExceptionDataSource dataSource = new ThrowingSQLExceptionDataSource("no database here");

		// Every call throws a SQLException with the constructor's message, unwrap included.
		assertEquals("no database here", assertThrows(SQLException.class, dataSource::getConnection).getMessage());
		assertEquals("no database here", assertThrows(SQLException.class, () -> dataSource.unwrap(DataSource.class)).getMessage());
		assertThrows(SQLException.class, dataSource::getParentLogger);
	}

	@Test
	void retriesEndWithTheLastFailureOrAConnection() throws SQLException {
		// Two delays allow three attempts, so two recoverable failures are followed by a
		// successful third attempt.
		final FailingFirst busy = new FailingFirst(2, new SQLRecoverableException("busy"));
		final RetryConnectDataSource retrying = new RetryConnectDataSource(busy);
		retrying.setAttemptDelays(new long[] {1, 1});
		try (Connection connection = retrying.getConnection()) {
			assertTrue(connection.isValid(1));
		}
		assertEquals(3, busy.attempts.get());

		final FailingFirst down = new FailingFirst(5, new SQLRecoverableException("down"));
		final RetryConnectDataSource exhausted = new RetryConnectDataSource(down);
		exhausted.setAttemptDelays(new long[] {1, 1});
		// Five failures outlast the three attempts, so the last failure is thrown with its message
		// and no fourth attempt is made.
		assertEquals("down", assertThrows(SQLException.class, exhausted::getConnection).getMessage());
		assertEquals(3, down.attempts.get());

		final FailingFirst refused = new FailingFirst(5, new SQLException("refused"));
		final RetryConnectDataSource onlyRecoverable = new RetryConnectDataSource(refused);
		// With retries limited to recoverable failures, a plain SQLException ends after a single
		// attempt.
		onlyRecoverable.setRetryOnlyRecovarable(true);
		assertThrows(SQLException.class, onlyRecoverable::getConnection);
		assertEquals(1, refused.attempts.get());
	}

	@Test
	void bothAutoCommitProxiesHandOutManualCommitConnections() throws SQLException {
		// Two classes of the same name in different packages are held to the same behaviour.
		for (Function<DataSource, DataSource> proxy : java.util.List.<Function<DataSource, DataSource>>of(
				com.drarara.commons.sql.AutoCommitDataSourceProxy::new,
				com.drarara.commons.sql.proxy.AutoCommitDataSourceProxy::new)) {
			final DataSource dataSource = proxy.apply(PostgreSQL.autoCommitDataSource());
			try (Connection connection = dataSource.getConnection();
					Connection withCredentials = dataSource.getConnection(PostgreSQL.USER, PostgreSQL.PASSWORD)) {
				// Connections from either proxy, with or without credentials, have autocommit off.
				assertFalse(connection.getAutoCommit());
				assertFalse(withCredentials.getAutoCommit());
			}
		}
	}

	@Test
	void proxiesPassEveryCallOnAndUnwrapToThemselvesOrTheWrappedObject() throws SQLException {
		final DataSource target = PostgreSQL.autoCommitDataSource();
		final ProxyDataSource dataSource = new ProxyDataSource(target);
		// Calls on the proxy reach the target, so the login timeout set here is read back from the
		// target.
		assertEquals(target.getParentLogger(), dataSource.getParentLogger());
		dataSource.setLoginTimeout(7);
		assertEquals(7, target.getLoginTimeout());

		try (Connection connection = new ProxyConnection(dataSource.getConnection())) {
			assertEquals("public", connection.getSchema());
			assertEquals(0, connection.getNetworkTimeout());
			assertTrue(connection.isWrapperFor(PGConnection.class));
			// unwrap returns the proxy itself when asked for its own class, and the driver's
			// connection when asked for PGConnection.
			assertSame(connection, connection.unwrap(ProxyConnection.class));
			assertTrue(connection.unwrap(PGConnection.class) instanceof PGConnection);

			try (PreparedStatement statement = new ProxyPreparedStatement(connection.prepareStatement("select ?::int + 1"))) {
				statement.setInt(1, 41);
				// closeOnCompletion closes the statement once its result set is closed, which is
				// checked after the inner try.
				statement.closeOnCompletion();
				assertTrue(statement.isCloseOnCompletion());
				assertSame(statement, statement.unwrap(PreparedStatement.class));
				try (ResultSet resultSet = statement.executeQuery()) {
					resultSet.next();
					assertEquals(42, resultSet.getInt(1));
				}
				assertTrue(statement.isClosed());
			}
		}
	}
}
