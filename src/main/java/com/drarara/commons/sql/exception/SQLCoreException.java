package com.drarara.commons.sql.exception;

import com.drarara.commons.util.i18n.AbstractLocalizedRTException;
import com.drarara.commons.util.i18n.LocalizedMessage;

import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.Collection;

/**
 * Unchecked wrapper for SQL-layer failures that carries a localized message, the driver error code
 * and an ErrorType that callers can branch on.
 */
public class SQLCoreException extends AbstractLocalizedRTException {

	/**
	 * Constant which defines an unknown error code
	 */
	public static final int ERROR_CODE_UNKNOWN = -1;

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** Types of errors */
	public static enum ErrorType {
		/** A failure of any shared or external resource */
		RESOURCE_FAILURE, QUERY_CANCELED, OTHER
	};

	/**
	 * Vendor code taken from the cause when it is a SQLException, otherwise ERROR_CODE_UNKNOWN; it
	 * is set once in the constructor and never changed.
	 */
	private int mErrorCode;

	/** Error type */
	private ErrorType mErrorType = ErrorType.OTHER;

	/**
	 * Constructor.
	 * @param pCause thrown exception.
	 * @param pMessage localized message.
	 */
	private SQLCoreException(Throwable pCause, LocalizedMessage pMessage) {
		// Every factory that does not pass a type ends up here, so its exception reports OTHER and
		// isResourceFailure() returns false.
		this(pCause, pMessage, ErrorType.OTHER);
	}
	
	private SQLCoreException(Throwable pCause, LocalizedMessage pMessage, ErrorType pErrorType) {
		super(pMessage, pCause);
		// A null cause fails instanceof, so factories that pass null, such as unboundParameters,
		// always report ERROR_CODE_UNKNOWN.
		if(pCause instanceof SQLException) {
			// Only the outermost cause is checked; a SQLException wrapped inside another exception
			// still yields ERROR_CODE_UNKNOWN.
			mErrorCode = ((SQLException)pCause).getErrorCode();
		} else {
			mErrorCode = ERROR_CODE_UNKNOWN;
		}
		mErrorType = pErrorType;
	}

	/**
	 * Determines whether this exception should be considered as a resource failure
	 * @return <code>true</code> if this exception represents a failure of any shared or external resource.
	 */
	public boolean isResourceFailure() {
		// True only for RESOURCE_FAILURE. QUERY_CANCELED is a separate type and is not treated as
		// a resource failure.
		if (mErrorType == ErrorType.RESOURCE_FAILURE) {
			return true;
		}
		return false;
	}

	/**
	 * Obtains the error type
	 * @return error type
	 */
	public ErrorType getErrorType() {
		return mErrorType;
	}


	/**
	 * Obtains the error code, if available. If unavailable, {@link #ERROR_CODE_UNKNOWN} is returned.
	 * @return code of error.
	 */
	public int getErrorCode() {
		return mErrorCode;
	}

	/**
	 * Obtains an exception representing a missing named parameter.
	 * @param pCause exception.
	 * @param pParamName parameter name.
	 * @param pParamList Collection of internally available parameters.
	 * @return instance of a new {@link SQLCoreException}.
	 */
	public static SQLCoreException paramNotFound(Throwable pCause,
			String pParamName, Collection<String> pParamList) {
		return new SQLCoreException(pCause, SQLMessage.paramNotFound(pParamName,
				pParamList));
	}

	/**
	 * Obtains an exception representing a problem of parameter binding.
	 * @param executedSql Executed SQL statement.
	 * @param pParamList unbound parameters.
	 * @return instance of a new {@link SQLCoreException}.
	 */
	public static SQLCoreException unboundParameters(String executedSql, Collection<String> pParamList){
		// No cause exists here because the unbound parameters are detected before the driver is
		// called, so the error code is ERROR_CODE_UNKNOWN.
		return new SQLCoreException(null, SQLMessage.unboundParameters(pParamList, executedSql));
	}

	
	/**
	 * Obtains an exception representing a SQL execution error.
	 * @param pCause exception.
	 * @param pSQL executed SQL statement.
	 * @return instance of a new {@link SQLCoreException}.
	 */
	public static SQLCoreException executionError(Throwable pCause, String pSQL) {
		return new SQLCoreException(pCause, SQLMessage.executionError(pSQL));
	}

	/**
	 * Wraps a failure to set the fetch size. The requested size is kept in the message next to the
	 * SQL.
	 */
	public static SQLCoreException resultSetSetFetchSizeError(Throwable pCause, int pFetchSize, String pSQL) {
		return new SQLCoreException(pCause, SQLMessage.resultSetSetFetchSizeError(pFetchSize, pSQL));
	}

	/**
	 * Wraps a failure while advancing the result set to its next row.
	 */
	public static SQLCoreException resultSetNextError(Throwable pCause, String pSQL) {
		return new SQLCoreException(pCause, SQLMessage.resultSetNextError(pSQL));
	}
	
	/**
	 * Obtains an exception representing a result set close failure.
	 * @param pCause exception.
	 * @param pSQL executed SQL statement.
	 * @return instance of a new {@link SQLCoreException}.
	 */
	public static SQLCoreException resultSetCloseError(Throwable pCause, String pSQL) {
		return new SQLCoreException(pCause, SQLMessage.resultSetCloseError(pSQL));
	}

	/**
	 * Obtains an exception representing a result set which acts as if it is closed.
	 * @param pCause exception.
	 * @param pSQL executed SQL statement.
	 * @return instance of a new {@link SQLCoreException}.
	 */
	public static SQLCoreException resultSetAlreadyClosedError(Throwable pCause, String pSQL){
		return new SQLCoreException(pCause, SQLMessage.resultSetAlreadyClosedError(pSQL));
	}

	/**
	 * Obtains an exception representing a result set metadata query failure.
	 * @param pCause exception.
	 * @param pSQL executed SQL statement.
	 * @return instance of a new {@link SQLCoreException}.
	 */
	public static SQLCoreException resultSetGetMetadataError(Throwable pCause, String pSQL) {
		return new SQLCoreException(pCause, SQLMessage.resultSetGetMetadataError(pSQL));
	}



	/**
	 * Obtains an exception representing a failure to read a column value.
	 * @param pCause exception.
	 * @param pColIndex column index.
	 * @param pSQL executed SQL statement.
	 * @return instance of a new {@link SQLCoreException}.
	 */
	public static SQLCoreException resultSetGetObjectError(Throwable pCause, int pColIndex, String pSQL) {
		return new SQLCoreException(pCause, SQLMessage.resultSetGetObjectError(pColIndex, pSQL));
	}

	/**
	 * Obtains an exception representing a retrieved column which doesn't exist.
	 * @param pCause exception.
	 * @param pColumnName column which doesn't exist.
	 * @param pSQL executed SQL statement.
	 * @return instance of a new {@link SQLCoreException}.
	 */
	public static SQLCoreException resultSetColumnNotFound(Throwable pCause, String pColumnName, String pSQL) {
		return new SQLCoreException(pCause, SQLMessage.resultSetColumnNotFound(pColumnName, pSQL));
	}

	/**
	 * Obtains an exception representing the impossibility to retrieve a connection.
	 * @param pCause exception.
	 * @return instance of a new {@link SQLCoreException}.
	 */
	public static SQLCoreException dataSourceGetConnectionError(Throwable pCause) {
		// This is the only factory here that marks a failure as RESOURCE_FAILURE. Callers that
		// test isResourceFailure() rely on it.
		return new SQLCoreException(pCause, SQLMessage.dataSourceGetConnectionError(), ErrorType.RESOURCE_FAILURE);
	}

	/**
	 * Obtains an exception representing an error in the SQL connection close.
	 * @param pCause exception.
	 * @return instance of a new {@link SQLCoreException}.
	 */
	public static SQLCoreException dataSourceCloseConnectionError(Throwable pCause) {
		return new SQLCoreException(pCause, SQLMessage.dataSourceCloseConnectionError());
	}

	/**
	 * Reports a column name that appears more than once in a result, together with the SQL that
	 * produced it.
	 */
	public static SQLCoreException duplicateColumnName(Throwable pCause, String pColumnName, String pSQL) {
		return new SQLCoreException(pCause, SQLMessage.duplicateColumnName(pColumnName, pSQL));
	}

	/**
	 * Obtains an error, representing an exception raised during a data conversion.
	 * @param pCause exception.
	 * @param pObjectToConvert object to be converted.
	 * @param pObjectClassName class of the object to be converted.
	 * @param pConverterClassName class of the converter.
	 * @return instance of a new {@link SQLCoreException}.
	 */
	public static SQLCoreException conversionError(Throwable pCause, Object pObjectToConvert, String pObjectClassName, String pConverterClassName) {
		return new SQLCoreException(pCause, SQLMessage.conversionFailed(pObjectToConvert, pObjectClassName, pConverterClassName));
	}


	/**
	 * Accepts only a SQLTimeoutException, so the error code is always the driver's code and the
	 * type is QUERY_CANCELED.
	 */
	public static SQLCoreException queryCanceled(SQLTimeoutException pSqle, String pSQL) {
		return new SQLCoreException(pSqle, SQLMessage.queryCanceled(pSQL), ErrorType.QUERY_CANCELED);
	}

	/**
	 * Reports a failure to read parameter metadata for the SQL as given by the caller. The type is
	 * OTHER, which is the same as the default.
	 */
	public static SQLCoreException parameterMetaDataError(SQLException pE, String pOriginalSQL) {
		return new SQLCoreException(pE, SQLMessage.parameterMetaDataError(pOriginalSQL), ErrorType.OTHER);
	}
	
	/**
	 * The position is the placeholder index in the statement and pType is the SQL type code; both
	 * go into the message with the name and value.
	 */
	public static SQLCoreException bindParameterError(SQLException pCause, String pSQL, int posInStatement,
			String pParamName, int pType, Object pValue) {
		return new SQLCoreException(pCause, SQLMessage.bindParameterError(pSQL, posInStatement, pParamName, pType, pValue));
	}
	
	/**
	 * Reports a failure to register an OUT parameter. sqlType is boxed when it is passed on to the
	 * message factory.
	 */
	public static SQLCoreException registerOutParameterError(SQLException e, String sql, int posInStatement, int sqlType, String typeName) {
		return new SQLCoreException(e, SQLMessage.registerOutParameterError(sql, posInStatement, sqlType, typeName), ErrorType.OTHER);
	}
	public static SQLCoreException resultSetWasNullError(SQLException pE) {
		// Wraps a failure of the driver's wasNull check. No localized message is attached.
		return new SQLCoreException(pE, null );
	}

}
