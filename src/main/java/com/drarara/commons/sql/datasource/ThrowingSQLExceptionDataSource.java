/*
 * A DataSource that stands for an unavailable database: every method, including the configuration
 * getters and setters, throws an SQLException carrying the message given at construction, so a
 * caller sees the failure on first use.
 */
package com.drarara.commons.sql.datasource;

import com.google.common.base.Preconditions;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class ThrowingSQLExceptionDataSource implements DataSource {

  private final String exceptionMessage;

  public ThrowingSQLExceptionDataSource(String exceptionMessage) {
    // Guava's checkNotNull throws NullPointerException for a null message, so every later
    // exception carries a message.
    this.exceptionMessage = Preconditions.checkNotNull(exceptionMessage);
  }

  @Override
  public Connection getConnection() throws SQLException {
    throw new SQLException(exceptionMessage);
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    throw new SQLException(exceptionMessage);
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw new SQLException(exceptionMessage);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    throw new SQLException(exceptionMessage);
  }

  @Override
  public PrintWriter getLogWriter() throws SQLException {
    throw new SQLException(exceptionMessage);
  }

  @Override
  public void setLogWriter(PrintWriter out) throws SQLException {
    throw new SQLException(exceptionMessage);
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException {
    throw new SQLException(exceptionMessage);
  }

  @Override
  public int getLoginTimeout() throws SQLException {
    throw new SQLException(exceptionMessage);
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    // SQLFeatureNotSupportedException is a subclass of SQLException, so callers catching
    // SQLException still handle it.
    throw new SQLFeatureNotSupportedException(exceptionMessage);
  }
}
