package com.drarara.commons.sql.meta;

import com.drarara.commons.sql.proxy.ProxyConnection;

import java.sql.Connection;

/**
 * <p>Instance of this class wraps a {@link java.sql.Connection} to hold a {@link DBMeta} instance.</p>
 *
 */
public class ConnectionWithMeta  extends ProxyConnection implements Connection, IDBObjectWithMeta{

    private DataSourceWithMeta dataSource;

    /**
     *
     * @param pDataSourceWithMeta the data source providing the meta
     * @param pWrappedConnection the connection to wrap
     */
    protected ConnectionWithMeta(DataSourceWithMeta pDataSourceWithMeta, Connection pWrappedConnection) {
        // Calls are forwarded to the wrapped connection; the meta comes from the owning data
        // source, not from this connection.
        super(pWrappedConnection);
        this.dataSource = pDataSourceWithMeta;
    }

    /* (non-Javadoc)
     * @see com.drarara.commons.sql.meta.IDBObjectWithMeta#getDBMeta()
     */
    @Override
    public DBMeta getDBMeta() {
        return dataSource.getDBMeta();
    }

    @Override
    public String toString(){return "ConnectionWithMeta@"+System.identityHashCode(this)+" on db=["+ this.getDBMeta().getProductName() +" ("+this.getDBMeta().getProductVersion()+")] schema=["+this.dataSource.getSchemaName()+"]";}

}
