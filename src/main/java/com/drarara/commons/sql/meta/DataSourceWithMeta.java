/*
 * Wraps another DataSource and loads its database metadata once, on first request, then keeps it.
 * The schema name comes from that metadata's dialect and is also kept after the first lookup. Each
 * connection handed out is wrapped in a ConnectionWithMeta that points back to this object.
 */
package com.drarara.commons.sql.meta;

import com.drarara.commons.sql.proxy.ProxyDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * {@link DataSource} with meta data automatically loaded
 */
public class DataSourceWithMeta extends ProxyDataSource implements IDBObjectWithMeta {


	public DataSourceWithMeta(DataSource pWrappedDataSource) {
		super(pWrappedDataSource);
	}

	private DBMeta dbMeta;
	private String schemaName;

	@Override
	public DBMeta getDBMeta(){
		if(dbMeta == null){
			dbMeta = DBMeta.createMeta(getWrappedDataSource());
		}
		return dbMeta;
	}

	String getSchemaName(){
		if(schemaName == null){
			try {
				schemaName = getDBMeta().getDialect().getCurrentSchema(this);
			} catch (RuntimeException e) {
				// A failing lookup stores the empty string, so the null check above stops later
				// calls from retrying the dialect query.
				schemaName = "";
			}
		}
		return schemaName;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return new ConnectionWithMeta(this, getWrappedDataSource().getConnection());
	}

	@Override
	public Connection getConnection(String pUsername, String pPassword) throws SQLException {
		return new ConnectionWithMeta(this, getWrappedDataSource().getConnection(pUsername, pPassword));
	}

}
