/*
 * Implements java.sql.Connection by sending each JDBC call, apart from unwrap and isWrapperFor, to
 * one wrapped connection fixed at construction. Both fields are final and no other state is kept,
 * so every getter reports the wrapped connection's current state and every setter changes it
 * directly. unwrap and isWrapperFor go to a WrapperSupport built from this proxy and the target.
 * Neither the class nor its methods are final, so a subclass can override one call and leave the
 * rest delegating.
 */
package com.drarara.commons.sql.proxy;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Simple connection proxy, that passes all calls to the underlying connection.
 * 
 * @see Connection
 */
public class ProxyConnection implements java.sql.Connection {
	/** The wrapped connection. */
	private final java.sql.Connection mWrappedConnection;

	/** The wrapper support. */
	private final WrapperSupport mWrapperSupport;

	/**
	 * Instantiates a new proxy connection.
	 * 
	 * @param pWrappedConnection
	 *            the wrapped connection
	 */
	public ProxyConnection(java.sql.Connection pWrappedConnection) {
		// Must be non-null: every forwarding method dereferences this field without a check.
		mWrappedConnection = pWrappedConnection;
		// WrapperSupport receives both this proxy and the target, so unwrap and isWrapperFor have
		// both objects to work with.
		mWrapperSupport = new WrapperSupport(this, pWrappedConnection);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T unwrap(Class<T> pIface) throws SQLException {
		// Handled by WrapperSupport instead of the target, because the target holds no reference
		// to this proxy.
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
	 * Gets the wrapped connection.
	 * 
	 * @return the wrapped connection
	 */
	public java.sql.Connection getWrappedConnection() {
		// Calls made on the returned connection bypass this proxy and any methods a subclass
		// overrides here.
		return mWrappedConnection;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Statement createStatement() throws SQLException {
		// The statement comes straight from the target and is not wrapped, so its getConnection()
		// cannot return this proxy.
		return mWrappedConnection.createStatement();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PreparedStatement prepareStatement(String pSql) throws SQLException {
		// The SQL text is passed on unchanged; nothing here rewrites it or handles parameters.
		return mWrappedConnection.prepareStatement(pSql);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CallableStatement prepareCall(String pSql) throws SQLException {
		// Callable statements are returned exactly as the target created them, like plain
		// statements.
		return mWrappedConnection.prepareCall(pSql);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String nativeSQL(String pSql) throws SQLException {
		return mWrappedConnection.nativeSQL(pSql);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAutoCommit(boolean pAutoCommit) throws SQLException {
		// No rule on the mode is applied here; the target's setting changes at once.
		mWrappedConnection.setAutoCommit(pAutoCommit);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getAutoCommit() throws SQLException {
		// The target is read on every call and nothing is cached, so changes made through
		// getWrappedConnection() show up here too.
		return mWrappedConnection.getAutoCommit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void commit() throws SQLException {
		// Commits the target's current transaction; the proxy keeps no transaction state of its
		// own.
		mWrappedConnection.commit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void rollback() throws SQLException {
		// A failure reaches the caller as the target's own SQLException.
		mWrappedConnection.rollback();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws SQLException {
		// Closing the proxy closes the target; there is no separate closed flag at the proxy
		// level.
		mWrappedConnection.close();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isClosed() throws SQLException {
		// Returns true also when the target was closed directly, not through this proxy.
		return mWrappedConnection.isClosed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		// The metadata belongs to the target, so its getConnection() yields the target, not this
		// proxy.
		return mWrappedConnection.getMetaData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setReadOnly(boolean pReadOnly) throws SQLException {
		// Read-only mode is held by the target; both setting and reading it go there.
		mWrappedConnection.setReadOnly(pReadOnly);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isReadOnly() throws SQLException {
		return mWrappedConnection.isReadOnly();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCatalog(String pCatalog) throws SQLException {
		// The catalog is a setting of the target session.
		mWrappedConnection.setCatalog(pCatalog);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCatalog() throws SQLException {
		return mWrappedConnection.getCatalog();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTransactionIsolation(int pLevel) throws SQLException {
		// Any check on pLevel is left to the target.
		mWrappedConnection.setTransactionIsolation(pLevel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getTransactionIsolation() throws SQLException {
		return mWrappedConnection.getTransactionIsolation();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException {
		// Warnings build up on the target; clearWarnings below clears that same chain.
		return mWrappedConnection.getWarnings();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearWarnings() throws SQLException {
		mWrappedConnection.clearWarnings();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Statement createStatement(int pResultSetType, int pResultSetConcurrency) throws SQLException {
		// Result set type and concurrency are forwarded in the order received, with no adjustment.
		return mWrappedConnection.createStatement(pResultSetType, pResultSetConcurrency);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PreparedStatement prepareStatement(String pSql, int pResultSetType, int pResultSetConcurrency)
			throws SQLException {
		return mWrappedConnection.prepareStatement(pSql, pResultSetType, pResultSetConcurrency);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CallableStatement prepareCall(String pSql, int pResultSetType, int pResultSetConcurrency)
			throws SQLException {
		return mWrappedConnection.prepareCall(pSql, pResultSetType, pResultSetConcurrency);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return mWrappedConnection.getTypeMap();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTypeMap(Map<String, Class<?>> pMap) throws SQLException {
		mWrappedConnection.setTypeMap(pMap);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setHoldability(int pHoldability) throws SQLException {
		// Holdability set here becomes the target's default for statements created later through
		// either object.
		mWrappedConnection.setHoldability(pHoldability);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getHoldability() throws SQLException {
		return mWrappedConnection.getHoldability();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Savepoint setSavepoint() throws SQLException {
		// Savepoints are the target's own objects, so they can be passed back to
		// rollback(Savepoint) and releaseSavepoint here or on the target.
		return mWrappedConnection.setSavepoint();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Savepoint setSavepoint(String pName) throws SQLException {
		return mWrappedConnection.setSavepoint(pName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void rollback(Savepoint pSavepoint) throws SQLException {
		mWrappedConnection.rollback(pSavepoint);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void releaseSavepoint(Savepoint pSavepoint) throws SQLException {
		mWrappedConnection.releaseSavepoint(pSavepoint);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Statement createStatement(int pResultSetType, int pResultSetConcurrency, int pResultSetHoldability)
			throws SQLException {
		// This form adds holdability; all three values reach the target unchanged.
		return mWrappedConnection.createStatement(pResultSetType, pResultSetConcurrency, pResultSetHoldability);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PreparedStatement prepareStatement(String pSql, int pResultSetType, int pResultSetConcurrency,
			int pResultSetHoldability) throws SQLException {
		return mWrappedConnection.prepareStatement(pSql, pResultSetType, pResultSetConcurrency, pResultSetHoldability);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CallableStatement prepareCall(String pSql, int pResultSetType, int pResultSetConcurrency,
			int pResultSetHoldability) throws SQLException {
		return mWrappedConnection.prepareCall(pSql, pResultSetType, pResultSetConcurrency, pResultSetHoldability);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PreparedStatement prepareStatement(String pSql, int pAutoGeneratedKeys) throws SQLException {
		// Generated keys are requested from the target; they are later read through the unwrapped
		// statement.
		return mWrappedConnection.prepareStatement(pSql, pAutoGeneratedKeys);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PreparedStatement prepareStatement(String pSql, int[] pColumnIndexes) throws SQLException {
		// The index array is passed by reference, not copied.
		return mWrappedConnection.prepareStatement(pSql, pColumnIndexes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PreparedStatement prepareStatement(String pSql, String[] pColumnNames) throws SQLException {
		return mWrappedConnection.prepareStatement(pSql, pColumnNames);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Clob createClob() throws SQLException {
		// LOB factories delegate, so each LOB is created by the target connection.
		return mWrappedConnection.createClob();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Blob createBlob() throws SQLException {
		return mWrappedConnection.createBlob();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NClob createNClob() throws SQLException {
		return mWrappedConnection.createNClob();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SQLXML createSQLXML() throws SQLException {
		return mWrappedConnection.createSQLXML();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isValid(int pTimeout) throws SQLException {
		// pTimeout, in seconds, goes straight to the target, so the answer describes the target
		// connection.
		return mWrappedConnection.isValid(pTimeout);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setClientInfo(String pName, String pValue) throws SQLClientInfoException {
		// The signature matches Connection, so the target's SQLClientInfoException passes through
		// as thrown.
		mWrappedConnection.setClientInfo(pName, pValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setClientInfo(Properties pProperties) throws SQLClientInfoException {
		mWrappedConnection.setClientInfo(pProperties);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getClientInfo(String pName) throws SQLException {
		// Client info is read from the target, so values set through either object are visible
		// here.
		return mWrappedConnection.getClientInfo(pName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Properties getClientInfo() throws SQLException {
		return mWrappedConnection.getClientInfo();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Array createArrayOf(String pTypeName, Object[] pElements) throws SQLException {
		// Type names are resolved by the target; pElements is passed on as given.
		return mWrappedConnection.createArrayOf(pTypeName, pElements);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Struct createStruct(String pTypeName, Object[] pAttributes) throws SQLException {
		return mWrappedConnection.createStruct(pTypeName, pAttributes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSchema(String pSchema) throws SQLException {
		// Like the catalog, the schema is a setting of the target.
		mWrappedConnection.setSchema(pSchema);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSchema() throws SQLException {
		return mWrappedConnection.getSchema();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void abort(Executor pExecutor) throws SQLException {
		// Aborting acts only on the target; the proxy has nothing of its own to release.
		mWrappedConnection.abort(pExecutor);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setNetworkTimeout(Executor pExecutor, int pMilliseconds) throws SQLException {
		// pMilliseconds is passed on unchanged, and the executor runs whatever the target
		// schedules on it.
		mWrappedConnection.setNetworkTimeout(pExecutor, pMilliseconds);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNetworkTimeout() throws SQLException {
		// Returns the target's timeout in milliseconds, which reflects values set through
		// setNetworkTimeout above.
		return mWrappedConnection.getNetworkTimeout();
	}
}
