package com.drarara.commons.sql.proxy;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Source allow to wrap an underlying DataSource, but able to retry connect if it fails.
 *
 */
public class RetryConnectDataSource extends ProxyDataSource {

  /**
   * Used for warnings on each failed attempt and for a notice when a retry later succeeds.
   */
  private static Logger sLogger = LoggerFactory.getLogger(RetryConnectDataSource.class);

  
  // Delays to wait  and retry
  private long[] mAttemptDelays = {100,500};
  
  // should we retry only for recoverable exception
  private boolean mRetryOnlyRecovarable = false;
  
  /**
   * Default Constructor.
   * @param pDataSource Underlying DataSource
   */
  public RetryConnectDataSource(DataSource pDataSource) {
    super(pDataSource);
  }


  
  /**
   * {@inheritDoc}
   * <br> Retry calling getConnection from the undelaying DataSource if it fails.
   * @see com.drarara.commons.sql.proxy.ProxyDataSource#getConnection()
   * @see #setAttemptDelays(long[])
   */  
  @Override
  public Connection getConnection() throws SQLException {
    // The false flag selects the no-argument getConnection of the wrapped source, so a null user
    // and password are not passed on.
    return doGetConnection(false, null, null);
  }

  /**
   * {@inheritDoc}
   * <br> Retry calling getConnection from the undelaying DataSource if it fails.
   * @see com.drarara.commons.sql.proxy.ProxyDataSource#getConnection(java.lang.String, java.lang.String)
   */  
  @Override
  public Connection getConnection(String pUsername, String pPassword) throws SQLException {
    return doGetConnection(true, pUsername, pPassword);
  }
    
  /**
   * Try getting connection from the underlying data source. Retry by with delays if it fails.
   * @param pUseUserPassword Use the given user,password information from provided parameter or from registered credential.
   * @param pUser user stored in credential
   * @param pPassword password stored in credential.
   * @return Connection if get connection succeeds.
   * @throws SQLException if it fails repeatedly. the last exception is be thrown.
   */
  protected Connection doGetConnection(boolean pUseUserPassword, String pUser, String pPassword) throws SQLException {
    // Keeps the latest failure so an interrupted sleep can still throw the cause of the last
    // attempt.
    SQLException thrownException;
    int attempt = 1;
    
    while(true) {
      try {
        Connection conn = tryGetConnection(pUseUserPassword, pUser, pPassword);
        if(attempt > 1) {
          sLogger.info("getConnection succeeeded after {} attempts make sure your database is not overloaded!!!", attempt);
        }
        return conn;
      } catch (SQLException ex) {
        // The first attempt is not counted in the delays array; with {100,500}, maxAttempt is 3.
        int maxAttempt = (mAttemptDelays.length + 1); 
        sLogger.warn("getConnection attempt {}/{} failed with the Exception {}", attempt, maxAttempt, ex);
        thrownException = ex;
        // Checked before the attempt limit so a non-recoverable error fails at once, without
        // waiting.
        if(mRetryOnlyRecovarable && !isRecoverable(ex)) {
          // not recoverable  rethrow it
          throw ex;
        }
        
        // With attempt counting from 1, this index stays inside mAttemptDelays: attempt 2 of 3
        // reads mAttemptDelays[1].
        if(attempt >= maxAttempt) {
          // all attempt exhausted.
          throw ex;
        }
        
        // Wait for next attempt.
        long nextWait = mAttemptDelays[attempt-1];
        sLogger.info("getConnection will wait for {} ms and retry", nextWait);
        
        // Incremented before sleeping so the next loop pass reports the right attempt number.
        attempt++;
        
        try {
          Thread.sleep(nextWait);
        } catch (InterruptedException e) {
          // Interruption ends the retries and throws the last SQLException; the thread's interrupt
          // flag is restored for the caller.
          Thread.currentThread().interrupt();
          throw thrownException;
        }
      }
    }
  }
  
  /**
   * Try just getting a connection from the underlying data source once.
   * @param pUseUserPassword Use the given user,password information from provided parameter or from registered credential.
   * @param pUser user stored in credential
   * @param pPassword password stored in credential.
   * @return a connection when it succeeds.
   * @throws SQLException
   */
  private Connection tryGetConnection(boolean pUseUserPassword, String pUser, String pPassword) throws SQLException {
    if(pUseUserPassword) {
      return getWrappedDataSource().getConnection(pUser, pPassword);
    } else {
      return getWrappedDataSource().getConnection();
    }
  }
      
  /**
   * Checks if the given exception (or it's cause) is a recoverable exception as defined by JBDC 4.
   * @param pEx exception to check
   * @return true if it's recoverable.
   */
  private boolean isRecoverable(SQLException pEx) {
    // Looks only at the exception and its direct cause, not further down the cause chain.
    Throwable currentEx = pEx;
    
    if(currentEx instanceof SQLRecoverableException) {
      return true;
    }
    
    if(currentEx.getCause() == null) {
      return false;
    }
    
    currentEx = currentEx.getCause();
    return currentEx instanceof SQLRecoverableException;
  }

  /**
   * Get the delays to retry whe get connection fails.
   * @return the delays to retry get connection fails in ms.
   */
  public long[] getAttemptDelays() {
    // Returns the live array, so changing its contents changes the delays later connection
    // attempts use.
    return mAttemptDelays;
  }



  /**
   * Set the delays to retry when get connection fails.
   * @param pAttemptDelays number of delays to retry to get connection. default retries two more retries.
   */
  public void setAttemptDelays(long[] pAttemptDelays) {
    // The array is stored as given, not copied; a null array makes the next failed attempt throw
    // NullPointerException in place of the SQLException.
    this.mAttemptDelays = pAttemptDelays;
  }



  /**
   * Checks if we should retry when the exeception is not recoverable by JDBC 4 standard.
   * @return true we retry only if this exception is recoalables, otherwise retry for any kind of excepation.
   */
  public boolean isRetryOnlyRecovarable() {
    return mRetryOnlyRecovarable;
  }



  /**
   * Set if we should retry only if this invocation fails just from recoverable exceptions.
   * @param pRetryOnlyRecovable if true retry only when the exception is recoalables, otherwise retry for any kind of excepation.
   */
  public void setRetryOnlyRecovarable(boolean pRetryOnlyRecovable) {
    this.mRetryOnlyRecovarable = pRetryOnlyRecovable;
  }  
}
