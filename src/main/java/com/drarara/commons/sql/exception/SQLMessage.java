package com.drarara.commons.sql.exception;

import com.drarara.commons.util.i18n.LocalizedMessage;

import java.util.Collection;

/**
 * Builds localized messages from keys in RESOURCE_BUNDLE. Each factory passes its arguments in the
 * {n} order listed beside its key.
 */
public class SQLMessage extends LocalizedMessage {

	/**
	 * Base name of the resource bundle. Every key below must exist in it for each supported
	 * locale.
	 */
	private static final String RESOURCE_BUNDLE = "com.drarara.commons.sql.res.SQLMessage";

	/*
	 * SQLMessage_ParamNotFound {0} - missing parameter name {1} - List of available parameters
	 */
	@SuppressWarnings("javadoc")
	public static final String SQLMessage_ParamNotFound = "SQLMessage_ParamNotFound";

	
	/*
	 * SQLMessage_UnboundParams {0} - List of parameters without binding {1} - Executed SQL Statement
	 */
	@SuppressWarnings("javadoc")
	public static final String SQLMessage_UnboundParams = "SQLMessage_UnboundParams";
	
	/*
	 * SQLMessage_ExecutionError {0} - executed SQL
	 */
	private static final String SQLMessage_ExecutionError = "SQLMessage_ExecutionError";

	/*
	 * SQLMessage_ResultSetSetFetchSizeError {0} - fetch size {1} - executed SQL
	 */
	private static final String SQLMessage_ResultSetSetFetchSizeError = "SQLMessage_ResultSetSetFetchSizeError";
	/*
	 * SQLMessage_ResultSetNextError {0} - executed SQL
	 */
	private static final String SQLMessage_ResultSetNextError = "SQLMessage_ResultSetNextError";

	/*
	 * SQLMessage_ResultSetCloseError {0} - executed SQL
	 */
	private static final String SQLMessage_ResultSetCloseError = "SQLMessage_ResultSetCloseError";

	/**
	 * Placeholders: {0} is the column index and {1} is the executed SQL, matching
	 * resultSetGetObjectError.
	 */
	private static final String SQLMessage_ResultSetGetObjectError = "SQLMessage_ResultSetGetObjectError";
	
	
	/*
	 * SQLMessage_ResultSetAlreadyClosed {0} - executed SQL
	 */
	private static final String SQLMessage_ResultSetAlreadyClosed = "SQLMessage_ResultSetAlreadyClosed";

	/*
	 * SQLMessage_ResultSetGetMetadataError {0} - executed SQL
	 */
	private static final String SQLMessage_ResultSetGetMetadataError = "SQLMessage_ResultSetGetMetadataError";

	/*
	 * SQLMessage_ResultSetColumnNotFound {0} - column name {1} - executed SQL
	 */
	private static final String SQLMessage_ResultSetColumnNotFound = "SQLMessage_ResultSetColumnNotFound";

	/*
	 * SQLMessage_DatasourceGetConnectionError
	 */
	private static final String SQLMessage_DatasourceGetConnectionError = "SQLMessage_DatasourceGetConnectionError";

	/*
	 * SQLMessage_DatasourceCloseConnectionError
	 */
	private static final String SQLMessage_DatasourceCloseConnectionError = "SQLMessage_DatasourceCloseConnectionError";

	/*
	 * SQLMessage_DuplicateColumName {0} - column name {1} - executed SQL statement
	 */
	private static final String SQLMessage_DuplicateColumName = "SQLMessage_DuplicateColumName";

	/*
	 * SQLMessage_ConversionFailed {0} - value to convert {1} - value class {2} - converter class
	 */
	private static final String SQLMessage_ConversionFailed = "SQLMessage_ConversionFailed";
	
	/*
	 * SQLMessage_BindParameterError {0} - Executed query
	 * {1} - Index of parameter in the query
	 * {2} - Name of the parameter
	 * {3} - SQL type of the parameter
	 * {4} - Value of the parameter
	 */
	public static final String SQLMessage_BindParameterError = "SQLMessage_BindParameterError";
	
	/**
	 * Instantiates a message.
	 *
	 * @param pMessageID ID of the message.
	 * @param pMessageArgs list of message arguments. 
	 */
	private SQLMessage(String pMessageID, Object... pMessageArgs) {
		// Arguments are passed on in placeholder order. Reordering them here or in a factory swaps
		// the values in the rendered text.
		super(RESOURCE_BUNDLE, pMessageID, pMessageArgs);
	}

	/**
	 * obtains a message representing a missing named parameter.
	 * @param pParamName parameter name.
	 * @param pParamList Collection of internally available parameters.
	 * @return instance of a new {@link SQLMessage}.
	 */
	public static SQLMessage paramNotFound(String pParamName, Collection<String> pParamList) {
		// The collection itself is passed as {1}, unlike unboundParameters, which passes its
		// toString().
		return new SQLMessage(SQLMessage_ParamNotFound, pParamName, pParamList);
	}

	/**
	 * Obtains a message representing a problem of parameter binding.
	 * @param pParametersWithoutValue unbound parameters.
	 * @param executedSql Executed SQL statement
	 * @return instance of a new {@link SQLMessage}.
	 */
	public static SQLMessage unboundParameters( Collection<String> pParametersWithoutValue, String executedSql) {
		// The list is rendered to text now, so later changes to the collection do not affect the
		// message. A null collection throws NullPointerException here.
		return new SQLMessage(SQLMessage_UnboundParams, pParametersWithoutValue.toString(), executedSql);
	}
	
	/**
	 * Obtains a message representing a SQL execution error.
	 * @param pSQL executed SQL statement
	 * @return instance of a new {@link SQLMessage}.
	 */
	public static SQLMessage executionError(String pSQL) {
		return new SQLMessage(SQLMessage_ExecutionError, pSQL);
	}

	/**
	 * Obtains a message, representing the impossibility to set the fetch size on
	 * a result set.
	 * @param pFetchSize fetch size.
	 * @param pSQL executed SQL statement.
	 * @return instance of a new {@link SQLMessage}.
	 */
	public static SQLMessage resultSetSetFetchSizeError(int pFetchSize, String pSQL) {
		// The int is boxed so it can fill the Object varargs slot {0}.
		return new SQLMessage(SQLMessage_ResultSetSetFetchSizeError, Integer.valueOf(pFetchSize), pSQL);
	}

	/**
	 * obtains a message, representing a failure to move to the next row of a result set.
	 * @param pSQL executed SQL statement.
	 * @return instance of a new {@link SQLMessage}.
	 */
	public static SQLMessage resultSetNextError(String pSQL) {
		return new SQLMessage(SQLMessage_ResultSetNextError, pSQL);
	}
	
	/**
	 * Obtains a message, representing a result set close failure.
	 * @param pSQL executed SQL statement.
	 * @return instance of a new {@link SQLMessage}.
	 */
	public static SQLMessage resultSetCloseError(String pSQL) {
		return new SQLMessage(SQLMessage_ResultSetCloseError, pSQL);
	}

	/**
	 * Obtains a message, representing the impossibility to operate on a closed result set which is
	 * still used.
	 * @param pSQL SQL statement associated with the closed result set.
	 * @return instance of a new {@link SQLMessage}.
	 */
	public static SQLMessage resultSetAlreadyClosedError(String pSQL) {
		return new SQLMessage(SQLMessage_ResultSetAlreadyClosed, pSQL);
	}

	/**
	 * Obtains a message, representing a result set metadata query failure.
	 * @param pSQL executed SQL statement.
	 * @return instance of a new {@link SQLMessage}.
	 */
	public static SQLMessage resultSetGetMetadataError(String pSQL) {
		return new SQLMessage(SQLMessage_ResultSetGetMetadataError, pSQL);
	}

	/**
	 * {0} is the column index, boxed, and {1} is the SQL.
	 */
	public static SQLMessage resultSetGetObjectError(int pColIndex, String pSQL) {
		return new SQLMessage(SQLMessage_ResultSetGetObjectError, Integer.valueOf(pColIndex), pSQL);
	}
	

	/**
	 * Obtains a message, representing a retrieved column which doesn't exist.
	 * @param pColumnName column which doesn't exist.
	 * @param pSQL executed SQL statement.
	 * @return instance of a new {@link SQLMessage}.
	 */
	public static SQLMessage resultSetColumnNotFound(String pColumnName, String pSQL) {
		return new SQLMessage(SQLMessage_ResultSetColumnNotFound, pColumnName, pSQL );
	}

	/**
	 * Obtains a message, representing the impossibility to retrieve a connection.
	 * @return instance of a new {@link SQLMessage}.
	 */
	public static SQLMessage dataSourceGetConnectionError() {
		// This key takes no placeholders, so no arguments are passed.
		return new SQLMessage(SQLMessage_DatasourceGetConnectionError);
	}

	/**
	 * Obtains a message, representing an error while closing a connection.
	 * @return instance of a new {@link SQLMessage}.
	 */
	public static SQLMessage dataSourceCloseConnectionError() {
		return new SQLMessage(SQLMessage_DatasourceCloseConnectionError);
	}


	/**
	 * {0} is the duplicated column name and {1} is the SQL. The constant's name is spelled "Colum"
	 * and must match the bundle key exactly.
	 */
	public static SQLMessage duplicateColumnName(String pColumnName, String pSQL) {
		return new SQLMessage(SQLMessage_DuplicateColumName, pColumnName, pSQL);
	}

	/**
	 * Obtains a message, representing an exception raised during a data conversion.
	 * @param pObjectToConvert object to be converted.
	 * @param pObjectClassName class of the object to be converted.
	 * @param pConverterClassName class of the converter.
	 * @return instance of a new {@link SQLMessage}.
	 */
	public static SQLMessage conversionFailed(Object pObjectToConvert, String pObjectClassName, String pConverterClassName) {
		return new SQLMessage(SQLMessage_ConversionFailed, pObjectToConvert, pObjectClassName, pConverterClassName);
	}

	/**
	 * The ints are autoboxed into the varargs. The order is SQL, position, name, type, value,
	 * matching {0} to {4}.
	 */
	public static SQLMessage bindParameterError(String pSQL, int pPosInStmt, String pParamName, int pType, Object pValue) {
		return new SQLMessage(SQLMessage_BindParameterError, pSQL, pPosInStmt, pParamName, pType, pValue);
	}
	
	/*
	 * SQLMessage_QueryCanceled {0} - executed SQL
	 */
	public static LocalizedMessage queryCanceled(String pSQL) {
		// The key is written inline rather than as a constant, so it must be kept identical to the
		// bundle entry by hand.
		return new SQLMessage("SQLMessage_QueryCanceled", pSQL);
	}

	/*
	 * SQLMessage_ParameterMetaDataError {0} - initial SQL statement
	 */
	public static LocalizedMessage parameterMetaDataError(String pOriginalSQL) {
		return new SQLMessage("SQLMessage_ParameterMetaDataError", pOriginalSQL);
	}

	/*
	 * SQLMessage_RegisterOutParameterError {0} - initial SQL statement
	 * {1} - Position of param in statement
	 * {2} - sqlType
	 * {3} - typeName
	 */
	public static LocalizedMessage registerOutParameterError(String sql, int posInStatement, Integer sqlType,
			String typeName) {
		// sqlType is an Integer here, while SQLCoreException passes an int that is autoboxed.
		return new SQLMessage("SQLMessage_RegisterOutParameterError", sql, posInStatement, sqlType, typeName);
	}

}
