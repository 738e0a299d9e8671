package com.drarara.commons.sql;

import com.drarara.commons.sql.exception.SQLCoreException;
import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.util.lang.Assert;
import com.drarara.commons.util.lang.EllipsisUtil;
import com.drarara.commons.util.lang.StringUtils;
import com.drarara.commons.util.time.Duration;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a JDBC PreparedStatement built from SQL with named ":name" parameters. Every parameter
 * must be bound before execution, and SQLException is rethrown as SQLCoreException.
 */
public class SQLStmt implements AutoCloseable {
	
	/**
	 * Drives an ISQLRowProcessor over a result set row by row and stops as soon as the processor
	 * asks it to.
	 */
	private final static class RowProcessorAdapter implements SQLResultSetProcessor {
		private final ISQLRowProcessor rowProcessor;
		private DefaultProcessorStatus defaultProcessorStatus;
		RowProcessorAdapter(ISQLRowProcessor rowProcessor) {
			this.rowProcessor=rowProcessor;
		}
		
		@Override
		public void processResultSet(SQLResultSet rs) {
			// The status is created per call, so isStopRequested only makes sense after
			// processResultSet has run; before that it dereferences null.
			defaultProcessorStatus = new DefaultProcessorStatus();
			// The stop flag is checked before rs.next(), so once a stop is requested no further
			// row is fetched.
			while( !defaultProcessorStatus.isShouldStop() && rs.next()){
				rowProcessor.processRow(rs, defaultProcessorStatus);
			}
		}

		/**
		 * Returns true when the processor requested a stop.
		 */
		public boolean isStopRequested() {
			return defaultProcessorStatus.isShouldStop();
		}

		private final static class DefaultProcessorStatus implements ISQLRowProcessor.RSProcessingStatus {
			
			private boolean shouldStop;

			@Override
			public void stopProcessing() {
				shouldStop=true;
			}
			
			public boolean isShouldStop() {
				return shouldStop;
			}
			
		}
	}

	/**
	 * Maps each thread to the statement it is currently running in executeQuery, so another thread
	 * can cancel it through cancelQueryThread. A thread holds at most one entry.
	 */
	private static final Map<Thread,SQLStmt> sQueryingStatementMap = new ConcurrentHashMap<>();

	/**
	 * Logger for this statement.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Connection used in this statement.
	 */
	private final Connection mConnection;
	/**
	 * Original SQL used in this statement.
	 */
	private final String mOriginalSQL;
	/**
	 * Jdbc Sql to use to create the prepared statement.
	 */
	private final String mJdbcSQL;
	/**
	 * Parameters of the Prepared statement.
	 */
	private final SQLParams mParams;
	/**
	 * Values of the parameters.
	 */
	private final SQLParamValues mParamValues = new SQLParamValues();

	/**
	 * Prepared Statement to execute
	 */
	private final PreparedStatement mStmt;
	/**
	 * Have we already check the bindings for this statement.
	 */
	private boolean mBindingsChecked = false;

	private volatile boolean mCancelRequired;

	private DBMeta mDBMeta;

	private ParameterMetaData mParamDBMeta;

	public SQLStmt(final Connection pConnection, final String pSQL) {
		super();
		mConnection = pConnection;
		mOriginalSQL = pSQL;
		final SQLStmtParser parser = new SQLStmtParser(pSQL);
		mJdbcSQL = parser.getJdbcSQL();
		mParams = parser.getSQLParams();
		try {
			// If preparing fails, the connection's transaction is rolled back before the error is
			// thrown.
			mStmt = mConnection.prepareStatement(mJdbcSQL);
		} catch (SQLException sqle) {
			rollbackConnection();
			throw SQLCoreException.executionError(sqle, mOriginalSQL);
		}
	}

	/**
	 * @return the SQL Statement, Original format.
	 */
	public String getOriginalSQL() {
		return mOriginalSQL;
	}

	/**
	 * @return the List Of parameter names included in the statement.
	 */
	public Set<String> getParamNames() {
		return mParams.getParamNames();
	}

	public void setParamValue(final String pName, final Object pValue, final int pType) {
		if (!mParams.exists(pName)) {
			// Only names found by the parser may be bound. Binding a name twice is left to
			// SQLParamValues.addParam.
			throw SQLCoreException.paramNotFound(null, pName, mParams.getParamNames());
		}
		mParamValues.addParam(pName, pValue, pType);
	}

	public void setParamValue(final String pName, final Object pValue) {
		// Type 0 is passed as the default type; how it is interpreted is up to the prepared
		// statement writer.
		setParamValue(pName, pValue, 0);
	}

	/**
	 * Get parameter's type from the prepared statement metadata.
	 *
	 * @param pName
	 *            name of the parameter
	 */
	@Deprecated
	public int getParamTypeFromDB(final String pName) {
		final List<Integer> paramPosInStmt = mParams.getParamPosInStmt(pName);
		// A parameter used several times is typed from its first placeholder position, which is
		// 1-based as JDBC expects.
		final Integer firstOccurrence = paramPosInStmt.get(0);
		if (null == mParamDBMeta) {
			try {
				// The parameter metadata is fetched once and cached for later calls.
				mParamDBMeta = mStmt.getParameterMetaData();
			} catch (final SQLException e) {
				throw SQLCoreException.parameterMetaDataError(e, mOriginalSQL);
			}
		}
		try {
			return mParamDBMeta.getParameterType(firstOccurrence);
		} catch (final SQLException e) {
			throw SQLCoreException.parameterMetaDataError(e, mOriginalSQL);
		}
	}

	public DBMeta getDBMeta() {
		if (mDBMeta==null) {
			mDBMeta = DBMeta.getMeta(mConnection);
		}
		return mDBMeta;
	}

	/**
	 * Verify that all declared parameters in the sql statement have been bind. If
	 * not, raise an Exception.
	 */
	private void checkBindings() {
		// The check runs only once per statement; after it passes, later executions skip it.
		if (!mBindingsChecked) {
			final List<String> unboundParams = new ArrayList<>();
			for (final String name : mParams.getParamNames()) {
				if (!mParamValues.getParamNames().contains(name)) {
					unboundParams.add(name);
				}
			}
			if (unboundParams.size() != 0) {
				throw SQLCoreException.unboundParameters(mOriginalSQL, unboundParams);
			}
			mBindingsChecked = true;
		}
	}

	/**
	 * Apply parameters to the prepared statement.
	 */
	private void bindParameters() {
		for (final String paramName : mParams.getParamNames()) {
			// One named parameter can map to several "?" positions, and each of them receives the
			// same value and type.
			for (final Iterator<Integer> iterator = mParams.getParamPosInStmt(paramName).iterator(); iterator.hasNext();) {
				final int posInStmt = iterator.next();
				final Object value = mParamValues.getValue(paramName);
				final int type = mParamValues.getType(paramName);
				try {
					preparedStmtWriter().setValue(mStmt, posInStmt, value,type);
				} catch (SQLException sqle) {
					throw SQLCoreException.bindParameterError(sqle, mOriginalSQL, posInStmt, paramName, type, value);
				}
			}
		}
	}

	private IPreparedStmtWriter preparedStmtWriter() {
		return getDBMeta().getPreparedStatementWriter();
	}

	public boolean execute() {
		boolean ret = false;
		try {
			checkBindings();
			bindParameters();
			long startTime = 0;
			if (logger.isTraceEnabled()) {
				startTime = System.currentTimeMillis();
			}
			// Only a SQLException triggers a rollback; errors thrown by checkBindings or
			// bindParameters propagate without rolling back.
			ret = mStmt.execute();
			if (logger.isTraceEnabled()) {
				final Duration duration = Duration.fromMilliseconds(System.currentTimeMillis() - startTime);
				logger.trace("Query:\n{}\nHas been executed  in {}", StringUtils.indent(mOriginalSQL, "  "), duration);
			}
			return ret;
		} catch (SQLException sqle) {
			rollback();
			throw SQLCoreException.executionError(sqle, mOriginalSQL);
		}
	}

	public SQLResultSet executeQuery() {
		// The flag is reset so that a timeout is reported as a cancel only if cancel() was called
		// during this execution.
		mCancelRequired = false;
		SQLResultSet sqlrs = null;
		try {
			checkBindings();
			bindParameters();
			final long startTime = System.currentTimeMillis();
			logBeforeQuery();
			// The statement is registered only while executeQuery runs and is removed in the
			// finally block, so a cancel cannot reach it after the call returns or fails.
			registerStmt(this);
			ResultSet rs = null;
			try {
				rs = mStmt.executeQuery();
			} finally {
				unregisterStmt(this);
			}
			sqlrs = new SQLResultSet(rs, mOriginalSQL, getDBMeta());
			logAfterQuery(startTime);
			return sqlrs;
		} catch (final SQLTimeoutException sqle) {
			rollback();
			if (mCancelRequired) {
				throw SQLCoreException.queryCanceled(sqle, mOriginalSQL);
			} else {
				throw SQLCoreException.executionError(sqle, mOriginalSQL);
			}
		} catch (final SQLException sqle) {
			rollback();
			throw SQLCoreException.executionError(sqle, mOriginalSQL);
		}
	}

	/**
	 * return the result of the query as a List of row of type <T>.
	 * <p>
	 * Caution : this method will fully load the query result into memory. Use with
	 * parsimony.
	 * </p>
	 * 
	 * @param <T>
	 *            Type of the rows.
	 * @param pRowMapper
	 *            the rowMapper use to create the row Objects.
	 * @return a List of row of type <T>
	 */
	public <T> List<T> queryList(final ISQLRowMapper<T> pRowMapper) {
		final List<T> result = new ArrayList<>();
		executeQuery(new ISQLRowProcessor() {

			@Override
			public void processRow(SQLResultSet pRs, RSProcessingStatus status) {
				result.add(pRowMapper.mapRow(pRs));
			}
		});
		return result;
	}

	public Object querySingleValue() {
		Object obj = null;
		final SQLResultSet rs = executeQuery();
		try {
			if (rs.next()) {
				// Only the first column of the first row is read, and null is returned when there
				// are no rows.
				obj = rs.getObject(1,IResultSetReader.GUESS_TYPE);				
			}
		} finally {
			rs.close();

		}
		return obj;
	}

	/**
	 * Process the {@link SQLResultSet} of the query using the given RowProcessor.
	 * 
	 * @return {@code true} if the row processor requested to stop the processing
	 */
	public boolean executeQuery(final ISQLRowProcessor rowProcessor) {
		Assert.assertArgumentNotNull(rowProcessor);
		
		final RowProcessorAdapter rsProcessor = new RowProcessorAdapter(rowProcessor);
		executeQuery(rsProcessor);
		// True means the row processor stopped early, not that every row was read.
		return rsProcessor.isStopRequested();
	}

	public void executeQuery(final SQLResultSetProcessor resultSetProcessor) {
		Assert.assertArgumentNotNull(resultSetProcessor);
		// Combined with the logging inside executeQuery(), before and after logging happen twice
		// at trace level.
		final long startTime = System.currentTimeMillis();
		logBeforeQuery();
		final SQLResultSet rs = executeQuery();
		logAfterQuery(startTime);
		try {
			resultSetProcessor.processResultSet(rs);
		} finally {
			// The result set is always closed, even if the processor throws.
			rs.close();
		}
	}

	private static void registerStmt(final SQLStmt pStmt) {
		sQueryingStatementMap.put(Thread.currentThread(), pStmt);
	}

	/**
	 * This removes whatever the current thread has registered, without checking pStmt.
	 */
	private static void unregisterStmt(final SQLStmt pStmt) {
		sQueryingStatementMap.remove(Thread.currentThread());
	}

	/**
	 * Returns false when the thread is not inside executeQuery at that moment.
	 */
	public static boolean cancelQueryThread(final Thread pThread) {
		final SQLStmt stmt = sQueryingStatementMap.get(pThread);
		if (stmt != null) {
			stmt.cancel();
			return true;
		} else {
			return false;
		}
	}

	public int executeUpdate() {
		int ret = 0;
		// Binding errors are thrown outside the try block, so they are not wrapped again. Unlike
		// execute, no rollback is done on failure.
		checkBindings();
		bindParameters();
		try {

			final long startTime = System.currentTimeMillis();
			logBeforeQuery();

			boolean hasResultSet = mStmt.execute();
			int updateCount = mStmt.getUpdateCount();
			// This follows the JDBC multi-result protocol: it loops until there is no result set
			// and the update count is -1, summing the counts. For example, counts 2 and 3 give 5.
			while (hasResultSet || updateCount != -1) {
				if (updateCount != -1) {
					ret = ret + updateCount;
				}
				hasResultSet = mStmt.getMoreResults();
				updateCount = mStmt.getUpdateCount();
			}
			logAfterQuery(startTime);
			return ret;
		} catch (final SQLException sqle) {
			throw SQLCoreException.executionError(sqle, mOriginalSQL);
		}
	}

	public void addBatch() {

		try {
			checkBindings();
			bindParameters();
			mStmt.addBatch();
		} catch (final SQLException sqle) {
			throw SQLCoreException.executionError(sqle, mOriginalSQL);
		}

	}

	public int[] executeBatch() {
		try {
			long startTime = 0;
			if (logger.isTraceEnabled()) {
				startTime = System.currentTimeMillis();
			}
			final int[] res = mStmt.executeBatch();
			if (logger.isTraceEnabled()) {
				final Duration duration = Duration.fromMilliseconds(System.currentTimeMillis() - startTime);
				logger.trace("Query:\n{}\nHas been executed  in {}", StringUtils.indent(mOriginalSQL, "  "), duration);
			}
			return res;
		} catch (final SQLException sqle) {
			throw SQLCoreException.executionError(sqle, mOriginalSQL);
		}

	}

	public void clearBatch() {
		try {
			mStmt.clearBatch();
		} catch (final SQLException sqle) {
			throw SQLCoreException.executionError(sqle, mOriginalSQL);
		}

	}

	/**
	 * Attempts to cancel a running statement.
	 */
	public void cancel() {
		try {
			// The flag is set before cancelling so that a resulting SQLTimeoutException in
			// executeQuery is reported as a cancel.
			mCancelRequired = true;
			mStmt.cancel();
		} catch (final SQLException sqle) {
			throw SQLCoreException.executionError(sqle, mOriginalSQL);
		}

	}

	@Override
	public void close() {
		try {
			mStmt.close();
		} catch (final SQLException sqle) {
			throw SQLCoreException.executionError(sqle, mOriginalSQL);
		}

	}

	public int getFetchSize() {
		try {
			return mStmt.getFetchSize();
		} catch (final SQLException sqle) {
			throw SQLCoreException.executionError(sqle, mOriginalSQL);
		}

	}

	public void setFetchSize(final int rows) {
		try {
			mStmt.setFetchSize(rows);
		} catch (final SQLException sqle) {
			throw SQLCoreException.executionError(sqle, mOriginalSQL);
		}

	}

	/**
	 * Commit current transaction of the connection related to this statement.
	 * 
	 * @param pRollbackOnFailure
	 *            boolean, if <code>true</code> and the commit failed, a rollback
	 *            will be carried out.
	 */
	public void commitConnection(final boolean pRollbackOnFailure) {
		try {
			mConnection.commit();
		} catch (final SQLException e) {
			// A failed rollback is swallowed so that the commit error is the one reported.
			if (pRollbackOnFailure) {
				try {
					mConnection.rollback();
				} catch (final SQLException e1) {
					// Ignore.
				}
			}
			throw SQLCoreException.executionError(e, mOriginalSQL);
		}
	}

	/**
	 * Rollback the current transaction of the connection related to this statement.
	 */
	public void rollbackConnection() {

		rollback();
	}

	/**
	 * Bind the {@code pSqlParams} to the parameters declared in this statement.
	 * 
	 * @param pSqlParams
	 *            name-value mapping of parameters to bind.
	 */
	public void bindParams(final Map<String, ? extends Object> pSqlParams) {
		if (pSqlParams != null) {
			final Set<String> paramNames = this.getParamNames();
			for (final Map.Entry<String, ? extends Object> entry : pSqlParams.entrySet()) {
				// Keys that do not match a statement parameter are silently ignored instead of
				// raising paramNotFound.
				if (paramNames.contains(entry.getKey())) {
					setParamValue(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	@Override
	public String toString() {
		return "SQLStmt [SQL=" + mOriginalSQL + "]";
	}

	private void logAfterQuery(final long startTime) {
		if (logger.isTraceEnabled()) {
			final Duration duration = Duration.fromMilliseconds(System.currentTimeMillis() - startTime);
			logger.trace("Query: [{}] executed  in {}",
					StringUtils.indent(EllipsisUtil.ellipsisEnd(mOriginalSQL.replace("\n", " "), 200), "  "), duration);
		}
	}

	private void logBeforeQuery() {
		if (logger.isTraceEnabled()) {
			final StringBuilder bindings = new StringBuilder();
			for (final String paramName : mParamValues.getParamNames()) {
				bindings.append("  ").append(paramName).append(": ");
				// Values whose parameter name contains "pass", in any case, are masked in the
				// trace log.
				if (paramName.toLowerCase().contains("pass")) {
					bindings.append("[******]");
				} else {
					bindings.append("[").append(String.valueOf(mParamValues.getValue(paramName))).append("]");
				}
				bindings.append("\n");
			}

			logger.trace("Executing Query:\n{}\nWith Bindings:\n{}\n", StringUtils.indent(mOriginalSQL, "  "), bindings);
		}
	}

	private void rollback() {
		try {
			// In auto-commit mode there is no open transaction, so rollback is skipped. Rollback
			// failures are ignored so the original error is the one thrown.
			if (!mConnection.getAutoCommit()) {
				mConnection.rollback();
			}
		} catch (SQLException sqle) {
			// Ignored.
		}
	}
}
