/*
 * When the bundle starts, registers a translator in Spring's shared custom translator registry
 * under the database name "Microsoft SQL Server", so that SQL Server error codes 195 and 4145
 * surface as BadSqlGrammarException.
 */
package com.drarara.commons.sql;

import java.sql.SQLException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.support.CustomSQLExceptionTranslatorRegistry;
import org.springframework.jdbc.support.SQLExceptionTranslator;

/**
 * Configures Spring JDBC
 */
public class SpringJdbcConfigurator implements BundleActivator {
	@Override
	public void start(BundleContext context) throws Exception {
		
	    final CustomSQLExceptionTranslatorRegistry registry = CustomSQLExceptionTranslatorRegistry.getInstance();
	    
	    // Map specific SQL Server error codes to BadSQlGrammarException. 
	    registry.registerTranslator("Microsoft SQL Server", new SQLExceptionTranslator() {
			@Override
			public DataAccessException translate(String task, String sql, SQLException ex) {
				// Any other code returns null, which leaves the exception to Spring's normal
				// error-code translation.
				switch (ex.getErrorCode()) {
				case 195:
				case 4145:
					return new BadSqlGrammarException(task, sql, ex);
				default:
					return null; // Does not handle it.
				}
			}
		});
	}

	/**
	 * The translator registered in start is left in the registry.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		
	}
}
