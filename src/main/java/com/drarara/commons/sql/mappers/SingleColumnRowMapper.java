package com.drarara.commons.sql.mappers;

import com.drarara.commons.sql.IResultSetReader;
import com.drarara.commons.sql.ISQLRowMapper;
import com.drarara.commons.sql.SQLResultSet;

/**
 * <p>
 * Specialized row mapper to retrieve the value of a specific column in a row.
 * </p>
 *
 * @param <T> The type of data retrieved for the column.
 */
public class SingleColumnRowMapper<T> implements ISQLRowMapper<T> {
  private final int jdbcColumnIndex;
  private final int jdbcType;
  private final Class<? extends T> resultClass;

  /**
   * Instances come only from the static factories below; the jdbcType is passed unchanged to
   * SQLResultSet.getObject for every row.
   */
  private SingleColumnRowMapper(int jdbcColumnIndex, int jdbcType, Class<? extends T> castedClass) {
    this.jdbcColumnIndex = jdbcColumnIndex;
    this.jdbcType = jdbcType;
    this.resultClass = castedClass;
  }

  @Override
  public T mapRow(SQLResultSet pRs) {
    // Class.cast passes null through, so a SQL NULL yields null; a non-null value of another class
    // throws ClassCastException.
    return resultClass.cast(pRs.getObject(jdbcColumnIndex, jdbcType));
  }

  /**
   * <p>
   * Creates a mapper for the first column untyped.
   * </p>
   *
   * @return The mapper created.
   */
  public static SingleColumnRowMapper<Object> firstColumn() {
    // Untyped variant: the cast to Object always succeeds, so any column value is returned as is.
    return firstColumn(Object.class);
  }

  /**
   * <p>
   * Creates a mapper for the given typed column
   * </p>
   *
   * @param jdbcType The JDBC type of the column.
   * @param castedClass The class to cast to.
   *
   * @return The mapper created.
   *
   * @param <T> The type of data retrieved for the column.
   */
  public static <T> SingleColumnRowMapper<T> firstColumn(int jdbcType, Class<? extends T> castedClass) {
    // JDBC column indexes are 1-based, so 1 is the first column.
    return column(1, jdbcType, castedClass);
  }

  /**
   * <p>
   * Creates a mapper for the given column
   * </p>
   *
   * @param jdbcColumnIndex Index of the column to retrieved.
   * @param jdbcType The JDBC type of the column.
   * @param castedClass The class to cast to.
   *
   * @return The mapper created.
   *
   * @param <T> The type of data retrieved for the column.
   */
  public static <T> SingleColumnRowMapper<T> column(int jdbcColumnIndex, int jdbcType, Class<? extends T> castedClass) {
    return new SingleColumnRowMapper<T>(jdbcColumnIndex, jdbcType, castedClass);
  }

  /**
   * <p>
   * Creates a mapper for the first column.
   * </p>
   *
   * @param castedClass The class to cast to.
   * @return The mapper created.
   *
   * @param <T> The type of data retrieved for the column
   */
  public static <T> SingleColumnRowMapper<T> firstColumn(Class<? extends T> castedClass) {
    // GUESS_TYPE is the jdbcType passed when no type is given; how getObject treats it
    // depends on SQLResultSet.
    return firstColumn(IResultSetReader.GUESS_TYPE, castedClass);
  }

}
