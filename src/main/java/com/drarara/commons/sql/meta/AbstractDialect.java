/*
 * Implements the SQLDialect lookups that each read one value from the server (a new UUID, the next
 * sequence value, the current timestamp, schema, database and user). Each lookup passes a dialect
 * expression through selectFromDualExpression and runs the result with SQLUtils.querySingleValue.
 * Each DataSource overload borrows a connection through the JdbcTemplate from
 * CustomExceptionTranslatorSupport and hands it to the Connection overload, which runs the query.
 * The LOB handler is built once at construction, and the type converters default to no-op ones
 * that subclasses may replace.
 */
package com.drarara.commons.sql.meta;

import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.conversion.IDBConverter;
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

public abstract class AbstractDialect implements SQLDialect {

  private final LobHandler lobHandler;

  /**
   * createLobHandler runs here, before any subclass constructor body, so an override must not read
   * fields that the subclass sets itself.
   */
  public AbstractDialect() {
    lobHandler = createLobHandler();
  }

  @Override
  public UUID newUUID(DataSource dataSource) {

    // The cast to ConnectionCallback picks the Connection overload of newUUID as the callback, so
    // the query runs on the borrowed connection.
    return CustomExceptionTranslatorSupport.jdbcTemplate(dataSource).execute((ConnectionCallback<UUID>) this:: newUUID);
  }

  /**
   * The generated value is read through the dialect's UUID converter.
   */
  @Override
  public UUID newUUID(Connection connection) {
    // The templated request is resolved first, so dialect placeholders are replaced before it is
    // wrapped in the select-from-dual query; a converter result that is not a UUID ends in a
    // ClassCastException.
    return (UUID) uuidConverter().convertFromDB(SQLUtils.querySingleValue(connection, selectFromDualExpression(resolveTemplatedRequest(SQLDialectTemplates.newUUID()))), UUID.class);
  }

  @Override
  public BigDecimal nextSeqVal(Connection connection, String sequenceName) {
    Object nextSeq = SQLUtils.querySingleValue(connection, selectFromDualExpression(nextSeqValFunction(sequenceName)));

    // The value may come back as Long or BigDecimal: a Long such as 42 becomes BigDecimal 42, null
    // passes the cast as null, and any other type throws ClassCastException.
    if (nextSeq instanceof Long)
      return new BigDecimal(((Long) nextSeq).longValue());
    else
      return (BigDecimal) nextSeq;
  }

  @Override
  public long getTime(DataSource dataSource) {
    Long res = CustomExceptionTranslatorSupport.jdbcTemplate(dataSource).execute((ConnectionCallback<Long>) c -> getTimeStamp(c).getTime());
    // JdbcTemplate.execute can return null, which is reported as 0 milliseconds.
    if (res == null)
      return 0L;
    else
      return res;
  }

  @Override
  public long getTime(Connection connection) {
    return getTimeStamp(connection).getTime();
  }

  @Override
  public Timestamp getTimeStamp(Connection connection) {
    return (Timestamp) SQLUtils.querySingleValue(connection, selectFromDualExpression(currentTimestampFunction()));
  }

  @Override
  public BigDecimal nextSeqVal(DataSource dataSource, final String sequenceName) {
    return CustomExceptionTranslatorSupport.jdbcTemplate(dataSource).execute((ConnectionCallback<BigDecimal>) c -> nextSeqVal(c, sequenceName));
  }

  @Override
  public Timestamp getTimeStamp(DataSource dataSource) {
    return CustomExceptionTranslatorSupport.jdbcTemplate(dataSource).execute((ConnectionCallback<Timestamp>) this::getTimeStamp);
  }

  @Override
  public String getCurrentSchema(DataSource dataSource) {
    return CustomExceptionTranslatorSupport.jdbcTemplate(dataSource).execute((ConnectionCallback<String>) this::getCurrentSchema);
  }

  @Override
  public String getCurrentSchema(Connection connection) {
    return (String) SQLUtils.querySingleValue(connection, selectFromDualExpression(currentSchemaFunction()));
  }

  @Override
  public String getCurrentDatabase(DataSource dataSource) {
    return CustomExceptionTranslatorSupport.jdbcTemplate(dataSource).execute((ConnectionCallback<String>) this::getCurrentDatabase);
  }

  @Override
  public String getCurrentDatabase(Connection connection) {
    return (String) SQLUtils.querySingleValue(connection, selectFromDualExpression(currentDatabaseFunction()));
  }

  /**
   * Builds an SQL string literal by doubling each single quote, so it's becomes 'it''s'; null
   * gives the bare keyword null, unquoted.
   */
  public static String toIsoStringLiteral(final String string) {
    if (string == null)
      return "null";
    return "'" + string.replace("'", "''") + "'";
  }

  @Override
  public String getCurrentUser(DataSource dataSource) {
    return CustomExceptionTranslatorSupport.jdbcTemplate(dataSource).execute((ConnectionCallback<String>) this::getCurrentUser);
  }

  @Override
  public String getCurrentUser(Connection connection) {
    return (String) SQLUtils.querySingleValue(connection, selectFromDualExpression(currentUserFunction()));
  }

  /**
   * <p>
   * Factory method for the LOB handler.
   * </p>
   *
   * @return The LOB handler
   */
  protected LobHandler createLobHandler() {
    return new DefaultLobHandler();
  }

  /**
   * Final, so callers always get the handler built once in the constructor.
   */
  @Override
  public final LobHandler getLobHandler() {
    return lobHandler;
  }

  /**
   * These four converter factories return IDBConverter.NO_OP_CONVERTER unless a subclass overrides
   * them.
   */
  @Override
  public IDBConverter dateConverter() {
    return IDBConverter.NO_OP_CONVERTER;
  }

  @Override
  public IDBConverter uuidConverter() {
    return IDBConverter.NO_OP_CONVERTER;
  }

  @Override
  public IDBConverter booleanConverter() {
    return IDBConverter.NO_OP_CONVERTER;
  }

  @Override
  public IDBConverter timestampConverter() {
    return IDBConverter.NO_OP_CONVERTER;
  }

  /**
   * CLOB columns count as sortable by default; a subclass may override this to return false.
   */
  @Override
  public boolean isClobSortable() {
    return true;
  }

}
