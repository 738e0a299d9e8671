package com.drarara.commons.sql.spring.jdbc;

import java.sql.SQLException;

import javax.annotation.Nonnull;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;

/**
 * SnowflakeSQLErrorCodesTranslator is a custom translation strategy for Snowflake. See {@link SQLErrorCodeSQLExceptionTranslator}.
 */
public class SnowflakeSQLErrorCodesTranslator extends SQLErrorCodeSQLExceptionTranslator {
	
    /**
     * Snowflake specific error code translations
     */
    protected DataAccessException customTranslate(@Nonnull String task, String sql, SQLException sqlex) {
    	// Snowflake duplicate key error code
    	if (sqlex.getErrorCode() == 200001) {
    		// Error code 200001 is mapped to DuplicateKeyException, so callers can catch key
    		// conflicts by type.
    		return new DuplicateKeyException(buildMessage(task, sql, sqlex), sqlex);
    	}
    	// Null lets the superclass apply its normal error-code translation.
    	return null;
    }
}
