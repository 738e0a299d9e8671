/*
 * Reads Oracle's ALL_ERRORS view to report compilation errors of a stored object, and turns a
 * non-empty result into an exception. OracleDirectories uses it to check the BLOB2FILE procedure
 * after compiling it.
 */
package com.drarara.commons.sql.oracle.admin;

import com.drarara.commons.sql.ISQLRowMapper;
import com.drarara.commons.sql.ITransactionCallback;
import com.drarara.commons.sql.SQLResultSet;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.util.collections.MapUtil;

import java.sql.Connection;
import java.util.List;

import javax.sql.DataSource;

public class OracleErrors {

	private DataSource oracleAdminDataSource;

	/**
	 * Package-private; classes in this package build instances over the same admin DataSource.
	 */
	OracleErrors(DataSource oracleAdminDataSource){
		this.oracleAdminDataSource=oracleAdminDataSource;
	}


    /**
     * Lists compile errors on an object 
     */
    public List<String> listCompileErrors(String schemaName, String objectName){
	    return SQLUtils.execute(oracleAdminDataSource, new ITransactionCallback<List<String>>() {
			@Override
			public List<String> doInTransaction(Connection connection) {
			    
			    ISQLRowMapper<String> sqlRowMapper = new ISQLRowMapper<String>() {
                    @Override
                    public String mapRow(SQLResultSet resultSet) {
                        // Formats each error row as "[line.position] text", for example "[12.5]
                        // message".
                        return "["+resultSet.getObject(1)+"."+resultSet.getObject(2)+"] "+resultSet.getObject(3);
                    }
			    };
			    
			    // Ordering by sequence keeps errors in the order Oracle recorded them.
			    return SQLUtils.queryListValue(connection, "select line, position, text from all_errors " +
                        "where owner=:OWNER and name=:NAME " +
                        "order by sequence", 
                        MapUtil.toMap("OWNER",schemaName, "NAME",objectName),
                        sqlRowMapper);
			}
		});
    }

    /**
     * Asserts the object being compiled has no compile errors
     */
	public void assertNoCompileErrors(String schemaName, String objectName) {
		List<String> errors = listCompileErrors(schemaName, objectName);
		// The message lists every error in the List's bracketed toString form.
		if(!errors.isEmpty()){
		    throw new RuntimeException("Object "+schemaName+"."+objectName+" has compile errors:\n"+errors.toString());
		}
	}
	
	
}
