/*
 * Wraps a DataSource and tries to turn autocommit off on each connection it hands out. Both
 * getConnection overloads take a connection from the wrapped source and pass it to
 * checkConnection. That method runs doCheckConnection and closes the connection if the check
 * throws. doCheckConnection reads the autocommit flag and stops if it is already false; otherwise
 * it calls setAutoCommit(false), reads the flag again and logs the result.
 */
package com.drarara.commons.sql.proxy;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoCommitDataSourceProxy extends ProxyDataSource {
	/** Logger. */
	private Logger mLogger = LoggerFactory.getLogger(AutoCommitDataSourceProxy.class);

	public AutoCommitDataSourceProxy(DataSource pBaseDataSource) {
		super(pBaseDataSource);
	}

	@Override
	public Connection getConnection() throws SQLException {
		Connection conn = getWrappedDataSource().getConnection();
		// The connection already exists when it is checked, so checkConnection must close it on
		// failure or it would leak.
		return checkConnection(conn);
	}

	/**
	 * Returns the connection it was given. On a RuntimeException the connection is closed, and a
	 * failing close is only logged so that it cannot replace the original exception, which is then
	 * rethrown.
	 */
	private Connection checkConnection(Connection pConnection) throws IllegalStateException {
		try {
			doCheckConnection(pConnection);
			return pConnection;
		} catch (RuntimeException ex) {
			try {
				pConnection.close();
			} catch (SQLException ex2) {
				mLogger.warn("Exception during connection close", ex2);
			}
			throw ex;
		}

	}

	/**
	 * Protected so a subclass can apply its own rule; any RuntimeException thrown here makes
	 * checkConnection close the connection.
	 */
	protected void doCheckConnection(Connection pConn) throws IllegalStateException {
		boolean autocommit=true;
		try {
			autocommit = pConn.getAutoCommit();
		} catch (SQLException ex) {
				// If the first read fails, the check aborts with IllegalStateException, which
				// leads checkConnection to close the connection.
				throw new IllegalStateException("Unable to retrieve connection autocommit state",ex);
			}
		if (!autocommit){
			return;
		}
		// If autocommit is true, we try to change it
		try {
			pConn.setAutoCommit(false);
		} catch (SQLException ex) {
			IllegalStateException illegalStateEx= new IllegalStateException(
					"Autocommit connections are not supported and setAutoCommit(false) failed. Please update your"
							+ " datasource configuration so that connections are created in non autocommit mode.",
					ex);
			mLogger.error("Autocommit configuration error", illegalStateEx);
		}
		try {
			// Reading the flag again shows whether the switch took effect; a debug message is
			// logged when autocommit is now off.
			if (!pConn.getAutoCommit()) {
				mLogger.debug("Autocommit connections are not supported so connection have"
						+ " been set to autocommit false. Please consder updating your datasource configuration so that connections"
						+ " are created in non autocommit mode.");
			} else {
				IllegalStateException illegalStateEx = new IllegalStateException("Autocommit connections are not supported and setAutoCommit(false)"
						+ " failed. Please update your datasource configuration so that connections are created in non autocommit mode.");
				mLogger.error("Autocommit configuration error", illegalStateEx);
			}
		} catch (SQLException ex) {
			IllegalStateException illegalStateEx= new IllegalStateException(
					"Unable to retrieve connection autocommit state after changing it", ex);
			mLogger.error("Autocommit configuration error", illegalStateEx);
		}
	}

	@Override
	public Connection getConnection(String pUsername, String pPassword) throws SQLException {
		// Runs the same check as getConnection(), with the caller's credentials passed to the
		// wrapped source.
		Connection conn = getWrappedDataSource().getConnection(pUsername, pPassword);
		try {
			checkConnection(conn);
		} catch (RuntimeException ex) {
			try {
				conn.close();
			} catch (SQLException ex2) {
				mLogger.warn("Exception during connection close", ex2);
			}
			throw ex;
		}
		return conn;
	}

}
