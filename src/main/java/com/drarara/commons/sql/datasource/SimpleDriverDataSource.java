/*
 * A DataSource that opens connections through a JDBC Driver instance loaded by class name and
 * keeps a list of idle physical connections for reuse. getConnection takes the oldest idle
 * connection or opens a new one, resets its autocommit and hands it out wrapped in
 * ConnectionProxy. Closing the proxy rolls back uncommitted work and puts the physical connection
 * back on the shared list instead of closing it. close() on the data source closes only the idle
 * ones. The list has no size limit, and all access to it is synchronized on the list itself.
 */
package com.drarara.commons.sql.datasource;

import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.proxy.ProxyConnection;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.slf4j.LoggerFactory;

public class SimpleDriverDataSource implements DataSource {
	/**
	 * Wraps one physical connection for one borrowing; each getConnection call makes a new proxy,
	 * so mClosed belongs to that borrowing and not to the physical connection.
	 */
	final private class ConnectionProxy extends ProxyConnection {

		private boolean mClosed;

		private ConnectionProxy(final Connection pWrappedConnection) {
			super(pWrappedConnection);
		}

		@Override
		public boolean isClosed() throws SQLException {
			// After close the proxy reports closed, even though the physical connection stays open
			// in the pool.
			if (mClosed) {
				return true;
			} else {
				return super.isClosed();
			}
		}

		@Override
		public void close() throws SQLException {
			// Closing twice must not hand the same connection back to the pool twice
			if (mClosed) {
				return;
			}
			mClosed = true;
			// Work left uncommitted is rolled back, so that the next user of the connection neither
			// sees nor commits it; a connection that fails to roll back is closed, not reused.
			try {
				if (!getWrappedConnection().getAutoCommit()) {
					getWrappedConnection().rollback();
				}
			} catch (SQLException e) {
				// mClosed is already true here, so calling close() again after this exception
				// returns without touching the connection.
				SQLUtils.close(getWrappedConnection());
				throw e;
			}
			// Appended at the end while getConnection removes from the front, so the longest-idle
			// connection is reused first.
			synchronized (mAvailableConnectionList) {
				mAvailableConnectionList.add(getWrappedConnection());
			}
		}
	}

	private final String mURL;

	private PrintWriter mLogWriter;

	private int mLoginTimeout;

	/**
	 * Nothing in this class assigns it, so it stays false and every connection handed out has
	 * autocommit off.
	 */
	private boolean mAutoCommit;

	/**
	 * Idle physical connections, guarded by synchronizing on the list in getConnection, close and
	 * ConnectionProxy.close.
	 */
	private List<Connection> mAvailableConnectionList = new ArrayList<>();

	private Driver mJdbcDriver;

	private Properties mProperties;

	/**
	 * Loads the driver class through this class's own class loader.
	 */
	public SimpleDriverDataSource(final String pDriver, final String pURL, final String pUser, final String pPassword) {
		this(SimpleDriverDataSource.class.getClassLoader(), pDriver, pURL, pUser, pPassword);
	}

	public SimpleDriverDataSource(final ClassLoader classLoader, final String pDriverClassName, final String pURL,
			final String pUser, final String pPassword) {
	  this(classLoader, pDriverClassName, pURL, credentialProperties(pUser, pPassword));
	}

	/**
	 * A null user or password is left out, so credentialProperties("app", null) holds only
	 * user=app.
	 */
	public static final Properties credentialProperties(final String pUser, final String pPassword) {
    Properties props = new Properties();
    if (pUser != null) {
      props.put("user", pUser);
    }
    if (pPassword != null) {
      props.put("password", pPassword);
    }
    return props;
  }

  public SimpleDriverDataSource(final ClassLoader classLoader, final String pDriverClassName, final String pURL, Properties properties) {
		try {
			final Class<?> driverClass = classLoader.loadClass(pDriverClassName);
			// Connections come from this instance's connect method, not from DriverManager.
			mJdbcDriver = (Driver) driverClass.newInstance();
		} catch (final Exception e) {
			// Any failure, including a class that is not a Driver, is rethrown unchecked with the
			// class name.
			throw new RuntimeException("Error loading driver " + pDriverClassName, e);
		}
		mURL = pURL;
		mProperties = properties;
	}

	@Override
	public Connection getConnection() throws SQLException {
		Connection connection = null;
		// Only the removal runs under the lock; a new connection is opened outside it, so other
		// callers are not held up.
		synchronized (mAvailableConnectionList) {
			if (!mAvailableConnectionList.isEmpty()) {
				connection = mAvailableConnectionList.remove(0);
			} else {
				connection = null;
			}
		}
		if (connection == null) {
			try {
				connection = mJdbcDriver.connect(mURL, mProperties);
				// Driver.connect returns null when the driver does not accept the URL, which is
				// turned into an SQLException here.
				if (connection == null) {
					throw new SQLException(mJdbcDriver.getClass().getName() + ".connect() returned null for URL: " + mURL);
				}
			} catch (SQLException e) {
				// Logs user@URL, so user app gives app@ followed by the URL, or the URL alone when
				// there is no user; the password is not logged.
				String userName = mProperties.getProperty("user");
				String urlAndUser = (userName == null ? "" : userName + "@") + mURL;
				LoggerFactory.getLogger(getClass())
					.error("Error creating connection for {} using driver {}", urlAndUser, mJdbcDriver.getClass().getName());
				throw e;
			}
		}

		// If the connection was closed by error or if we fetched back
		// an older connection in mAvailableConnectionList with a different
		// autocommit setting restore the desired autocommit value
		try {
			connection.setAutoCommit(mAutoCommit);
		} catch (SQLException e) {
			// A stale connection is closed rather than lost.
			SQLUtils.close(connection);
			throw e;
		}

		// A fresh proxy on each call, so the connection returns to the pool only when this proxy
		// is closed.
		return new ConnectionProxy(connection);
	}

	@Override
	public Connection getConnection(final String pUsername, final String pPassword) throws SQLException {
		// The given username and password are not used; the properties from the constructor apply.
		return getConnection();
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return mLogWriter;
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return mLoginTimeout;
	}

	@Override
	public void setLogWriter(final PrintWriter pOut) throws SQLException {
		mLogWriter = pOut;

	}

	@Override
	public void setLoginTimeout(final int pSeconds) throws SQLException {
		mLoginTimeout = pSeconds;
	}

	/**
	 * Reports that it wraps nothing, and unwrap returns null instead of throwing.
	 */
	@Override
	public boolean isWrapperFor(final Class<?> pIface) throws SQLException {
		return false;
	}

	@Override
	public <T> T unwrap(final Class<T> pIface) throws SQLException {
		return null;
	}

	/**
	 * Closes and drops only idle connections; borrowed ones rejoin the list when their proxies are
	 * closed.
	 */
	public void close() {
		synchronized (mAvailableConnectionList) {
			for (final Connection conn : mAvailableConnectionList) {
				SQLUtils.close(conn);
			}
			mAvailableConnectionList.clear();
		}
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
