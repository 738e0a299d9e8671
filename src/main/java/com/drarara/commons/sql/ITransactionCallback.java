/*
 * Work to run with a Connection, returning a result of type T.
 */
package com.drarara.commons.sql;

import java.sql.Connection;

public interface ITransactionCallback<T> {

  T doInTransaction(Connection conn);

}
