/*
 * Immutable value type for SQLDialect.TypeInfo that holds a DDL string, a JDBC type code and a
 * JDBC type name, with equality and hashing over all three.
 */
package com.drarara.commons.sql.meta;

final class AutoValue_SQLDialect_TypeInfo extends SQLDialect.TypeInfo {

  private final String ddl;
  private final int jdbcType;
  private final String jdbcTypeName;

  AutoValue_SQLDialect_TypeInfo(
      String ddl,
      int jdbcType,
      String jdbcTypeName) {
    // Null strings are rejected here, so equals and hashCode can dereference both string fields
    // without checks.
    if (ddl == null) {
      throw new NullPointerException("Null ddl");
    }
    this.ddl = ddl;
    this.jdbcType = jdbcType;
    if (jdbcTypeName == null) {
      throw new NullPointerException("Null jdbcTypeName");
    }
    this.jdbcTypeName = jdbcTypeName;
  }

  @Override
  public String ddl() {
    return ddl;
  }

  @Override
  public int jdbcType() {
    return jdbcType;
  }

  @Override
  public String jdbcTypeName() {
    return jdbcTypeName;
  }

  @Override
  public String toString() {
    return "TypeInfo{"
        + "ddl=" + ddl + ", "
        + "jdbcType=" + jdbcType + ", "
        + "jdbcTypeName=" + jdbcTypeName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the accessors, so any TypeInfo with the same three values equals this one.
    if (o instanceof SQLDialect.TypeInfo) {
      SQLDialect.TypeInfo that = (SQLDialect.TypeInfo) o;
      return this.ddl.equals(that.ddl())
          && this.jdbcType == that.jdbcType()
          && this.jdbcTypeName.equals(that.jdbcTypeName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in order by multiplying by 1000003 and then XOR-ing it in; int overflow
    // simply wraps.
    int h = 1;
    h *= 1000003;
    h ^= this.ddl.hashCode();
    h *= 1000003;
    h ^= this.jdbcType;
    h *= 1000003;
    h ^= this.jdbcTypeName.hashCode();
    return h;
  }

}
