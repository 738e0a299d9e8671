package com.drarara.commons.sql.meta;

/**
 * {@link javax.sql.DataSource} or {@link java.sql.Connection} with meta data automatically loaded
 */
public interface IDBObjectWithMeta {

	/**
	 * Implementations may load the metadata on the first call, so that call can reach the
	 * database.
	 */
	DBMeta getDBMeta();

}
