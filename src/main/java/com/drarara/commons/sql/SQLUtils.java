package com.drarara.commons.sql;

import com.drarara.commons.sql.exception.SQLCoreException;
import com.drarara.commons.util.lang.Assert;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a collection of static utility methods for JDBC operations.
 */
public class SQLUtils {

	/**
	 * Constant to be used for query methods (e.g. {@link #querySingleValue(Connection, String, int, Map)})
	 * indicating that the method should guess the jdbc type from the object returned by the jdbc result set.
	 */
	public static final int GUESS_JDBC_TYPE = Integer.MIN_VALUE;

	/**
	 * Throwing here means even a reflective call to the private constructor cannot produce an
	 * instance of this static-only class.
	 */
	private SQLUtils() {
		throw new AssertionError("Prevent instantiation");
	}

	/**
	 * Row processor that keeps only the first row's mapped value and then asks the result set
	 * iteration to stop, so later rows are never mapped.
	 */
	private static final class SingleRowProcessor<T> implements ISQLRowProcessor {
		private ISQLRowMapper<T> mMapper;
		private T mRowValue;

		public SingleRowProcessor(ISQLRowMapper<T> mapper) {
			mMapper = mapper;
		}

		public T getRowValue() {
			return mRowValue;
		}

		@Override
		public void processRow(SQLResultSet pRs, RSProcessingStatus pStatus) {
			// If the query returns no rows this is never called and mRowValue stays null, which is
			// what querySingleRow returns on an empty result.
			mRowValue = mMapper.mapRow(pRs);
			pStatus.stopProcessing();
		}
	}

	public static final Logger LOGGER = LoggerFactory.getLogger(SQLUtils.class);

	/**
	 * Execute a query and returns the value of the first column of the result.
	 *
	 * @param connection
	 *            the SQL connection
	 * @param sql
	 *            the SQL query
	 * @return the value of the first column of the result.
	 */
	public static Object querySingleValue(Connection connection, String sql) {
		return querySingleValue(connection, sql, GUESS_JDBC_TYPE);
	}

	/**
	 * Execute a query and returns the value of the first column of the result.
	 *
	 * @param connection
	 *            the SQL connection
	 * @param sql
	 *            the SQL query
	 * @param pJDBCType
	 *            the JDBC type of the resulting value. <tt>{@link #GUESS_JDBC_TYPE}</tt> indicates to use the default
	 *            returned by the jdbc driver.
	 * @return the value of the first column of the result.
	 */
	public static Object querySingleValue(Connection connection, String sql, int pJDBCType) {
		// An empty map means no parameter is bound, so the query must not contain named parameters
		// that need values.
		return querySingleValue(connection, sql, pJDBCType, Collections.EMPTY_MAP);
	}

	/**
	 * Retrieves a {@link Connection} from a dataSource, performing the call within a privileged block.
	 *
	 * @param dataSource
	 *            the source dataSource
	 * @throws SQLCoreException
	 *             if an error occurs during the connection retrieval.
	 * @return the connection from the dataSource
	 */
	public static Connection getConnection(final DataSource dataSource) throws SQLCoreException {
		// The cast selects the PrivilegedAction overload of doPrivileged, so the connection is
		// opened with this class's permissions instead of the caller's.
		return AccessController.doPrivileged((PrivilegedAction<Connection>) () -> {
			try {
				return dataSource.getConnection();
			} catch (SQLException sqle) {
				// A checked SQLException cannot escape PrivilegedAction.run, so it is wrapped into
				// the runtime SQLCoreException.
				throw SQLCoreException.dataSourceGetConnectionError(sqle);
			}
		});
	}

	/**
	 * Closes a SQL connection, wrapping the potential {@link SQLException} into a {@link SQLCoreException}.
	 * <p>
	 * The wrapped exception is logged as a warning and not rethrown.
	 *
	 * @param connection
	 *            the connection to be closed
	 */
	public static void close(Connection connection) {
		try {
			// Null is accepted so callers can pass a connection that was never obtained.
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException sqle) {
			// Close failures are only logged, so a close in a finally block cannot hide the
			// exception that caused it.
			LOGGER.warn("Exception raised while closing connection",
					SQLCoreException.dataSourceCloseConnectionError(sqle));
		}

	}

	/**
	 * Executes the JDBC callback method of an {@link ITransactionCallback}, ensuring that connection is closed and
	 * committed, or roll backed in case of error in the callback.
	 *
	 * @param <T>
	 *            the type of the result value
	 * @param dataSource
	 *            the data source to retrieve the connection
	 * @param txCallback
	 *            the transaction callback to be executed. This callback should perform the transactional operations and
	 *            return the result value.
	 * @return the result value returned by the {@link ITransactionCallback#doInTransaction(Connection)} method.
	 */
	public static <T> T execute(DataSource dataSource, ITransactionCallback<T> txCallback) {

		// Connection is obtained outside the try, so a failed getConnection leaves nothing to
		// close.
		Connection conn = getConnection(dataSource);
		boolean autoCommit = false;
		try {
			final T result;
			try {
				// An auto-commit connection is put in manual commit for the callback, so that a
				// failure rolls back all its writes; auto-commit is put back before close.
				autoCommit = conn.getAutoCommit();
				if (autoCommit) {
					conn.setAutoCommit(false);
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
			try {
				// Only runtime exceptions and errors are caught, because the callback declares no
				// checked exceptions; both trigger a rollback and are rethrown unchanged.
				result = txCallback.doInTransaction(conn);
			} catch (RuntimeException e) {
				// A rollback failure is only logged, so the callback's original exception is the
				// one that propagates.
				rollbackQuietly(conn);
				throw e;
			} catch (Error e) {
				rollbackQuietly(conn);
				throw e;
			}
			try {
				// Commit runs only after the callback returned normally; a failed commit is
				// wrapped and no rollback is attempted before close.
				conn.commit();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}

			return result;
		} finally {
			if (autoCommit) {
				try {
					conn.setAutoCommit(true);
				} catch (SQLException e) {
					LOGGER.warn("Exception raised while restoring auto-commit", e);
				}
			}
			// The connection is closed on every path, including after rollback or commit failure.
			close(conn);
		}
	}

	/**
	 * Execute a statement in a transaction.
	 *
	 * @param pDataSource
	 *            the dataSource to be used to run this transaction.
	 * @param pDDLStatement
	 *            the DDL statement to be executed
	 */
	public static void executeDDL(DataSource pDataSource, final String pDDLStatement) {
		SQLUtils.execute(pDataSource, new ITransactionCallback<Object>() {

			@Override
			public Object doInTransaction(Connection connection) {
				Statement stmt = null;
				try {
					stmt = connection.createStatement();
					// The statement runs through execute, so the DDL is committed or rolled back
					// by the outer transaction handling.
					stmt.execute(pDDLStatement);
				} catch (SQLException e) {
					// Wrapping with the statement text keeps the failing DDL visible in the error.
					throw SQLCoreException.executionError(e, pDDLStatement);
				} finally {
					if (stmt != null) {
						try {
							stmt.close();
						} catch (SQLException e) {
							LOGGER.warn("Exception raised while closing statement", e);
						}
					}
				}

				return null;
			}
		});
	}

	private static void rollbackQuietly(Connection conn) {
		try {
			conn.rollback();
		} catch (SQLException ex) {
			LOGGER.warn("Exception raised while rollbacking connection", ex);
		}
	}

	/**
	 * Executes a query and returns the value of the first column of the result.
	 *
	 * @param connection
	 *            the SQL connection
	 * @param sql
	 *            the SQL query
	 * @param pJDBCType
	 *            the JDBC type of the resulting value. <tt>{@link #GUESS_JDBC_TYPE}</tt> indicates to use the default
	 *            returned by the jdbc driver.
	 * @param param
	 *            the parameters used for inserting values into the query statement. The key stands for the parameter
	 *            name used in the query statement, and the value is the value given to the prepared statement.
	 * @return the value of the first column of the result.
	 */
	public static Object querySingleValue(Connection connection, String sql, int pJDBCType,
			Map<String, ? extends Object> param) {
		Object obj = null;

		SQLStmt stmt = new SQLStmt(connection, sql);
		try {
			// A null map means no bindings; keys that are not parameters of the statement are
			// silently skipped rather than rejected.
			if (param != null) {
				for (Entry<String, ? extends Object> entry : param.entrySet()) {
					if (stmt.getParamNames().contains(entry.getKey())) {
						stmt.setParamValue(entry.getKey(), entry.getValue());
					}
				}
			}
			SQLResultSet rs = stmt.executeQuery();

			try {
				// Only the first row's first column is read; with no rows the method returns null,
				// the same as a SQL NULL value.
				if (rs.next()) {
					obj = rs.getObject(1, pJDBCType);
				}
			} finally {
				// Result set is closed before the statement in the outer finally, in reverse order
				// of opening.
				rs.close();
			}

		} finally {
			stmt.close();
		}
		return obj;
	}

	/**
	 * Executes a SQL query with the specified parameters atomically using a JDBC PreparedStatement.
	 *
	 * @param connection
	 *            the SQL connection
	 * @param sql
	 *            the SQL query
	 * @param param
	 *            the parameters used for inserting values into the query statement. The key is the parameter name used
	 *            in the query statement, and the value is the value given to the prepared statement.
	 * @throws SQLCoreException
	 *             if an error occurs during the statement execution.
	 * @return true if the method returns a {@link java.sql.ResultSet} object, false otherwise
	 */
	public static boolean execute(Connection connection, String sql, Map<String, ? extends Object> param) {
		SQLStmt stmt = new SQLStmt(connection, sql);
		try {
			if (param != null) {
				for (Entry<String, ? extends Object> entry : param.entrySet()) {
					// Map entries whose names the statement does not use are ignored, so one
					// shared map can serve several statements.
					if (stmt.getParamNames().contains(entry.getKey())) {
						stmt.setParamValue(entry.getKey(), entry.getValue());
					}
				}
			}
			return stmt.execute();
		} finally {
			stmt.close();
		}
	}

	/**
	 * Executes a SQL update query with the specified parameters using a JDBC PreparedStatement.
	 *
	 * @param connection
	 *            the SQL connection
	 * @param sql
	 *            the SQL query
	 * @param param
	 *            the parameters used for inserting values into the query statement. The key is the parameter name used
	 *            in the query statement, and the value is the value given to the prepared statement.
	 * @throws SQLCoreException
	 *             if an error occurs during the statement execution.
	 * @return number of rows affected by this stmt
	 */
	public static int executeUpdate(Connection connection, String sql, Map<String, ? extends Object> param) {
		SQLStmt stmt = new SQLStmt(connection, sql);
		try {
			if (param != null) {
				for (Entry<String, ? extends Object> entry : param.entrySet()) {
					if (stmt.getParamNames().contains(entry.getKey())) {
						stmt.setParamValue(entry.getKey(), entry.getValue());
					}
				}
			}
			return stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	/**
	 * Executes a SQL query with the specified parameters atomically by batches of size <tt>batchSize</tt> using a JDBC
	 * PreparedStatement. This method is usually faster than {@link #executeUpdate(Connection, String, Map)} when
	 * executing multiple similar requests, but will tend to use more JDBC driver resources in order to keep the
	 * bindings for the statement.
	 *
	 * @param connection
	 *            the SQL connection
	 * @param sql
	 *            the SQL query
	 * @param paramsIterable
	 *            the parameters used for inserting values into the query statement. The key is the parameter name used
	 *            in the query statement, and the value is the value given to the prepared statement.
	 * @param batchSize
	 *            the size of a single batch.
	 * @throws SQLCoreException
	 *             if an error occurs during the statement batch execution.
	 */
	public static void executeBatchUpdates(Connection connection, final String sql,
			Iterable<Map<String, ? extends Object>> paramsIterable, int batchSize) {

		Assert.assertArgumentNotNull(connection);
		Assert.assertArgumentNotNull(sql);
		Assert.assertArgumentNotNull(paramsIterable);
		// batchSize must be at least 1, otherwise the counter would never equal it and nothing
		// would run until the end.
		Assert.assertArgumentStrictlyPositive(batchSize, "batchSize");
		final SQLStmt stmt = new SQLStmt(connection, sql);
		try {
			int inCurrentBatch = 0;
			for (Map<String, ? extends Object> params : paramsIterable) {
				// Each map is bound over the previous row's values, so a parameter missing from
				// one map may keep the value set for an earlier row.
				for (Entry<String, ? extends Object> entry : params.entrySet()) {
					if (stmt.getParamNames().contains(entry.getKey())) {
						stmt.setParamValue(entry.getKey(), entry.getValue());
					}
				}
				stmt.addBatch();
				++inCurrentBatch;
				// Example: 25 rows with batchSize 10 run batches of 10, 10 and then 5 after the
				// loop.
				if (inCurrentBatch == batchSize) {
					stmt.executeBatch();
					inCurrentBatch = 0;
				}
			}
			// Flushes the trailing partial batch; with an empty iterable no batch is executed at
			// all.
			if (inCurrentBatch > 0) {
				stmt.executeBatch();
			}
		} finally {
			stmt.close();
		}
	}

	/**
	 * Executes a SQL query with the specified parameters using a JDBC PreparedStatement, and maps every row of the
	 * result into an object of type <tt>T</tt> using the sqlRowMapper object.
	 *
	 * @param connection
	 *            the SQL connection
	 * @param sql
	 *            the SQL query
	 * @param param
	 *            the parameters used for inserting values into the query statement. The key is the parameter name used
	 *            in the query statement, and the value is the value given to the prepared statement.
	 * @param sqlRowMapper
	 *            the row mapper. This row mapper is called once per row of the result.
	 * @return the list of mapped objects returned by the execution of {@link ISQLRowMapper} method for every row of the
	 *         result.
	 */
	public static <T> List<T> queryListValue(Connection connection, String sql, Map<String, ? extends Object> param,
			ISQLRowMapper<T> sqlRowMapper) {
		SQLStmt stmt = new SQLStmt(connection, sql);
		try {
			stmt.bindParams(param);
			return stmt.queryList(sqlRowMapper);
		} finally {
			stmt.close();
		}
	}

	/**
	 * Executes a SQL query with the specified parameters using a JDBC PreparedStatement, and iterates on the result.
	 *
	 * @param connection
	 *            the SQL connection
	 * @param sql
	 *            the SQL query
	 * @param param
	 *            the parameters used for inserting values into the query statement. The key is the parameter name used
	 *            in the query statement, and the value is the value given to the prepared statement.
	 * @param processor
	 *            the result set processor. This processor is called once per row of the result.
	 * @return the result of this execution.
	 */
	public static <T> boolean query(Connection connection, String sql, Map<String, ? extends Object> param,
			ISQLRowProcessor processor) {
		SQLStmt stmt = new SQLStmt(connection, sql);
		try {
			stmt.bindParams(param);
			return stmt.executeQuery(processor);
		} finally {
			stmt.close();
		}

	}

	/**
	 * Executes a SQL query with the specified parameters using a JDBC PreparedStatement, and iterates on the result.
	 *
	 * @param connection
	 *            the SQL connection
	 * @param sql
	 *            the SQL query
	 * @param param
	 *            the parameters used for inserting values into the query statement. The key is the parameter name used
	 *            in the query statement, and the value is the value given to the prepared statement.
	 * @param resultSetProcessor
	 *            the result set processor.
	 */
	public static <T> void query(Connection connection, String sql, Map<String, ? extends Object> param,
			SQLResultSetProcessor resultSetProcessor) {
		SQLStmt stmt = new SQLStmt(connection, sql);
		try {
			stmt.bindParams(param);
			stmt.executeQuery(resultSetProcessor);
		} finally {
			stmt.close();
		}

	}

	/**
	 * Executes a SQL query with the specified parameters using a JDBC PreparedStatement, and maps the first row of the
	 * result into an object of type <tt>T</tt> using the sqlRowMapper object.
	 *
	 * @param connection
	 *            the SQL connection
	 * @param sql
	 *            the SQL query
	 * @param param
	 *            the parameters used for inserting values into the query statement. The key is the parameter name used
	 *            in the query statement, and the value is the value given to the prepared statement.
	 * @param sqlRowMapper
	 *            the row mapper. This row mapper will be applied to the first row of the result only.
	 * @return the object corresponding to the mapped first row. Returns <tt>null</tt> if the query did not return any
	 *         row.
	 */
	public static <T> T querySingleRow(Connection connection, String sql, Map<String, Object> param,
			ISQLRowMapper<T> sqlRowMapper) {
		SingleRowProcessor<T> processor = new SingleRowProcessor<T>(sqlRowMapper);
		// Only the first row is mapped, and null is returned both for no rows and for a mapper
		// that returned null.
		SQLUtils.query(connection, sql, param, processor);
		return processor.getRowValue();
	}

}
