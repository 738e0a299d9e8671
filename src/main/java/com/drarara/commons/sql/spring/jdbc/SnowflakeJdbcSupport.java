package com.drarara.commons.sql.spring.jdbc;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Snowflake JDBC Support.
 *
 */
public class SnowflakeJdbcSupport {
	private SnowflakeJdbcSupport() {
	}

	/**
	 * Creates an instance of NamedParameterJdbcTemplate, with a Snowflake compatible exception translator, on the given
	 * DataSource
	 * 
	 * @param dataSource
	 *            the DataSource to access
	 * @return the NamedParameterJdbcTemplate instance
	 */
	public static NamedParameterJdbcTemplate namedParameterJdbcTemplate(DataSource dataSource) {
		NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		SnowflakeSQLErrorCodesTranslator errorTranslator = new SnowflakeSQLErrorCodesTranslator();
		// The data source lets the translator look up its error codes for the database product.
		errorTranslator.setDataSource(dataSource);
		// The translator is set on the wrapped JdbcTemplate, since NamedParameterJdbcTemplate
		// delegates all execution to it.
		jdbcTemplate.getJdbcTemplate().setExceptionTranslator(errorTranslator);

		return jdbcTemplate;
	}

}
