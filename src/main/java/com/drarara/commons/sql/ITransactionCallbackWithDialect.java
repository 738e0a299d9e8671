package com.drarara.commons.sql;

import com.drarara.commons.sql.meta.SQLDialect;

import java.sql.Connection;

/**
 * The Internal callback interface to be implemented by clients willing to
 * execute a transaction in the caller's transaction's context.
 *
 * Same as {@link ITransactionCallback} but with a {@link SQLDialect} to use.
 *
 *
 * @param <T> The type of the return object.
 */
public interface ITransactionCallbackWithDialect<T> {

	/**
	 * Do something in the transaction.
	 *
	 * It is the caller responsibillity to commit or roll back the
	 * transaction.
	 *
	 * @param pConnection The transactional Connection to use.
	 * @param pDialect The Dialect in use to access the database.
	 * @return The transactional result, or null if no result to handle outside the transcation code.
	 */
	T doInTransaction ( Connection pConnection, SQLDialect pDialect );

}
