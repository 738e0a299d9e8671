package com.drarara.commons.sql;

import java.sql.Connection;

/**
 * A callback run within a transaction.
 * <p>
 * Actions within this callback can manipulate the transaction status to control its execution.
 */
@Deprecated
interface ITransactionCallbackWithStatus<T> {

  /**
   * txStatus lets the callback change how the transaction ends.
   */
  T doInTransaction(Connection pConnection, TxStatus txStatus);

}
