package com.drarara.commons.sql.proxy;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Simple datasource proxy that passes all calls on to the underlying datasource.
 * 
 */
public class ProxyDataSource implements DataSource {

	/** The wrapped data source. */
	private final DataSource mWrappedDataSource;

	/** The wrapper support. */
	private final WrapperSupport mWrapperSupport;

	/**
	 * Instantiates a new proxy data source.
	 * 
	 * @param pWrappedDataSource
	 *            the wrapped data source
	 */
	public ProxyDataSource(DataSource pWrappedDataSource) {
		// Every method forwards to this data source. Subclasses override getConnection to add
		// checks or wrapping.
		mWrappedDataSource = pWrappedDataSource;
		// Unwrap and isWrapperFor consider both this proxy and the wrapped data source.
		mWrapperSupport = new WrapperSupport(this, pWrappedDataSource);
	}

	/**
	 * Gets the wrapped data source.
	 * 
	 * @return the wrapped data source
	 */
	public DataSource getWrappedDataSource() {
		return mWrappedDataSource;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T unwrap(Class<T> pIface) throws SQLException {
		return mWrapperSupport.unwrap(pIface);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isWrapperFor(Class<?> pIface) throws SQLException {
		return mWrapperSupport.isWrapperFor(pIface);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return mWrappedDataSource.getLogWriter();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLogWriter(PrintWriter pOut) throws SQLException {
		mWrappedDataSource.setLogWriter(pOut);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLoginTimeout(int pSeconds) throws SQLException {
		// The timeout is stored on the wrapped data source, so it affects all users of that
		// source.
		mWrappedDataSource.setLoginTimeout(pSeconds);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Connection getConnection() throws SQLException {
		// Connections are returned as the wrapped source gives them, without a ProxyConnection
		// around them.
		return mWrappedDataSource.getConnection();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Connection getConnection(String pUsername, String pPassword) throws SQLException {
		// Credentials are passed through unchanged and are not kept by the proxy.
		return mWrappedDataSource.getConnection(pUsername, pPassword);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getLoginTimeout() throws SQLException {
		return mWrappedDataSource.getLoginTimeout();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return mWrappedDataSource.getParentLogger();
	}

}
