package com.drarara.commons.sql;

import com.drarara.commons.sql.proxy.ProxyDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataSource Proxy that cancel autocommit connection returned by wrapped DataSource. When DataSource configuration does not allow well configuring connections,
 * this can be used to ensure that autocommit option is canceled automatically. 
 *
 */
public class AutoCommitDataSourceProxy extends ProxyDataSource {
    
    private Logger mLogger = LoggerFactory.getLogger(AutoCommitDataSourceProxy.class);

    /**
     * Create a new DataSource proxy based on the specified base DataSource instance.
     * @param pBaseDataSource wrapped DataSource
     */
    public AutoCommitDataSourceProxy(DataSource pBaseDataSource) {
        super(pBaseDataSource);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Every connection from the wrapped DataSource goes through the same check before it
        // reaches the caller.
        Connection conn = getWrappedDataSource().getConnection();
        
        return checkConnection(conn);
    }
    
    /**
     * Any RuntimeException from doCheckConnection closes the connection before it is rethrown, so
     * the caller never receives a connection it would have to close. A close failure is only
     * logged, so the original exception is the one that propagates.
     */
    private Connection checkConnection(Connection pConnection) throws IllegalStateException {
        try {
            doCheckConnection(pConnection);    
        } catch (RuntimeException ex) {
            // close the connection before propagating exception.
            try {
                pConnection.close();
            } catch (SQLException ex2) {
                // log
                mLogger.warn("Exception during connection close",ex2);
            }
            // propagate the exception  
            throw ex;
        }
        
        // no exception return the connection
        return pConnection;
    }
    
    
    /**
     * Execute the validation of the connection. This method can be overriden to implement the required validation/correction of the connection. If validation fails
     * the connection wil be closed and an IllegalStateException will be propagated.
     * @param pConn connection checked by this validator
     * @throws IllegalStateException when connection is not valid and cannot be corrected.
     */
    protected void doCheckConnection(Connection pConn) throws IllegalStateException {
        boolean autocommit = true;
        try {
            autocommit = pConn.getAutoCommit();
        } catch (SQLException ex) {
            // A connection whose autocommit state cannot be read is rejected, and checkConnection
            // closes it.
            throw new IllegalStateException("Unable to retrieve connection autocommit state",ex);
        }
        // A connection that is already non-autocommit needs no correction.
        if (!autocommit) {
            return;
        }
        
        // try to update the connection to cancel autocommit
        try {
            pConn.setAutoCommit(false);
        } catch (SQLException ex) {
            IllegalStateException illegalStateEx = new IllegalStateException("Autocommit connections are not supported and setAutoCommit(false) failed. Please update your datasource configuration so that connections are created in non autocommit mode.",ex);
            mLogger.error("Autocommit configuration error",illegalStateEx);
        }
        
        // check
        try {
            // The state is read again because setAutoCommit(false) can return without error and
            // still leave autocommit on. On every failure path here the problem is only logged and
            // the connection is still returned.
            if (pConn.getAutoCommit()) {
                IllegalStateException illegalStateEx = new IllegalStateException("Autocommit connections are not supported and setAutoCommit(false) failed. Please update your datasource configuration so that connections are created in non autocommit mode.");
                mLogger.error("Autocommit configuration error",illegalStateEx);
            } else {
                mLogger.debug("Autocommit connections are not supported so connection have been set to autocommit false. Please consder updating your datasource configuration so that connections are created in non autocommit mode.");
            }
        } catch (SQLException ex) {
            IllegalStateException illegalStateEx = new IllegalStateException("Unable to retrieve connection autocommit state after changing it",ex);
            mLogger.error("Autocommit configuration error",illegalStateEx);
        }
        
    }

    
    @Override
    public Connection getConnection(String pUsername, String pPassword) throws SQLException {
        Connection conn = getWrappedDataSource().getConnection(pUsername, pPassword);
        
        try {
            checkConnection(conn);
        } catch (RuntimeException ex) {
            // close the connection before propagating exception.
            try {
                conn.close();
            } catch (SQLException ex2) {
                // log
                mLogger.warn("Exception during connection close",ex2);
            }
            throw ex;
        }
        return conn;
    }

}
