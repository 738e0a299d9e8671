/*
 * Wraps a JDBC ResultSet together with its SQL text and a DBMeta. It turns each SQLException into
 * a SQLCoreException that carries the SQL. The constructor reads the metadata once and builds two
 * lookups: upper-cased column labels in position order, and a map from label to ColDef.
 * Label-based getters resolve a label to a 1-based index through that map, then call the matching
 * index-based getter. getObject instead hands the row to the IResultSetReader supplied by DBMeta,
 * along with the column's declared JDBC type and the caller's requested type. Callers advance with
 * next() before reading a row and call close() when done.
 */
package com.drarara.commons.sql;

import com.google.common.collect.ImmutableMap;
import com.drarara.commons.sql.exception.SQLCoreException;
import com.drarara.commons.sql.meta.DBMeta;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to help normalizing data types between jdbc resultsets.
 *
 */
public class SQLResultSet implements AutoCloseable {

	/**
	 * Underlying JDBC result set; every read, next, setFetchSize and close goes to it.
	 */
	private ResultSet mResultSet;
	/**
	 * Obtained from DBMeta in the constructor and used only by internalGetObject.
	 */
	private IResultSetReader mResultSetReader;
	/**
	 * Passed into each SQLCoreException so the failing statement can be identified.
	 */
	private String mSQL;

	/**
	 * Describes one column: its upper-cased label, its 1-based JDBC position, its java.sql.Types
	 * code and the database's type name.
	 */
	public static class ColDef {
		String mName;
		int mColIndex;
		int mJdbcType;
		private String mTypeName;

		public ColDef(final String pColName, final int pColJdbcIndex, final int pJdbcType, String pTypename) {
			mName = pColName;
			mColIndex = pColJdbcIndex;
			mJdbcType = pJdbcType;
			mTypeName = pTypename;
		}

		/**
		 * @return the mName
		 */
		String getName() {
			return mName;
		}

		/**
		 * @return the mColIndex
		 */
		int getColIndex() {
			return mColIndex;
		}

		/**
		 * @return the mJdbcType
		 */
		int getType() {
			return mJdbcType;
		}

		public String getTypeName() {
			return mTypeName;
		}

	}

	/**
	 * Keyed by upper-cased label and replaced in the constructor by an immutable map, so a
	 * duplicated label maps to the first column with that label.
	 */
	private Map<String, ColDef> mColumns = new HashMap<String, ColDef>();
	/**
	 * One entry per column in position order, duplicates included; position i-1 holds the label of
	 * JDBC column i.
	 */
	private List<String> mOrderedColumnNames = new ArrayList<>();
	/**
	 * Read only in the constructor, where a null DBMeta throws NullPointerException before the
	 * result set is checked.
	 */
	private DBMeta mDBMeta;

	/**
	 * The result set must be non-null and open; otherwise the constructor throws a
	 * closed-result-set error. Any SQLException from the metadata calls is rethrown as a metadata
	 * error.
	 */
	SQLResultSet(final ResultSet pResultSet, final String pSQL, final DBMeta pMeta) {
		this.mDBMeta = pMeta;
		mResultSetReader = mDBMeta.getResultSetReader();
		this.mResultSet = pResultSet;
		this.mSQL = pSQL;
		try {
			// isClosed can itself throw SQLException, which the catch below reports as a metadata
			// error.
			if (this.mResultSet == null || this.mResultSet.isClosed()) {
				throw SQLCoreException.resultSetAlreadyClosedError(null, this.mSQL);
			}
			final ResultSetMetaData rsm = this.mResultSet.getMetaData();
			// These two calls replace the empty collections the fields start with.
			this.mOrderedColumnNames = buildOrderedColumnName(rsm);
			this.mColumns = buildColumnDefs(rsm);
		} catch (final SQLException sqle) {
			throw SQLCoreException.resultSetGetMetadataError(sqle, this.mSQL);
		}
	}

	//
	// tools
	//

	public static List<String> buildOrderedColumnName(final ResultSetMetaData rsMetadata) throws SQLException {
		// Labels are upper-cased so that lookups by name ignore case; JDBC numbers columns from 1,
		// and a query with zero columns yields an empty list.
		final int nbCols = rsMetadata.getColumnCount();
		List<String> columnNames = new ArrayList<String>();
		for (int i = 1; i <= nbCols; i++) {
			final String colName = rsMetadata.getColumnLabel(i).toUpperCase();
			columnNames.add(colName);
		}
		return columnNames;

	}

	/**
	 * Builds a map of {@link SQLResultSet.ColDef}, indexed by column label; where two columns have
	 * the same label, the first one is kept, as JDBC finds a label.
	 */
	public static ImmutableMap<String, ColDef> buildColumnDefs(final ResultSetMetaData rsm) throws SQLException {
		final Map<String, ColDef> columns = new LinkedHashMap<String, ColDef>();

		final int nbCols = rsm.getColumnCount();
		for (int i = 1; i <= nbCols; i++) {
			// Upper-casing merges labels that differ only in case: for labels "id" at 1 and "Id"
			// at 2, both become "ID" and putIfAbsent keeps index 1.
			final String colName = rsm.getColumnLabel(i).toUpperCase();
			columns.putIfAbsent(colName, new ColDef(colName, i, rsm.getColumnType(i), rsm.getColumnTypeName(i)));
		}
		// ImmutableMap.copyOf keeps the LinkedHashMap's insertion order, which is column order,
		// and the result cannot be modified.
		return ImmutableMap.copyOf(columns);

	}

	/**
	 * Returns the instance's own list, so a caller that modifies it changes how indexes map to
	 * column types here.
	 */
	public List<String> getOrderedColumnNames() {
		return this.mOrderedColumnNames;
	}

	/**
	 * Returns false once the rows are exhausted; as in JDBC, it must be called before the first
	 * row can be read.
	 */
	public boolean next() {
		boolean retval = false;
		try {
			retval = this.mResultSet.next();
		} catch (final SQLException sqle) {
			throw SQLCoreException.resultSetNextError(sqle, this.mSQL);
		}
		return retval;
	}

	@Override
	public void close() {
		// Closes only the held result set; a driver failure becomes a close error that carries the
		// SQL.
		try {
			this.mResultSet.close();
		} catch (final SQLException sqle) {
			throw SQLCoreException.resultSetCloseError(sqle, this.mSQL);
		}
	}

	/**
	 * Generic method to read a value in the resultset, relying on the result set
	 * reader to read and convert the value.
	 */
	public Object getObject(final String pColName) {
		// GUESS_TYPE is passed as the requested type when the caller names none, and the
		// reader receives it unchanged.
		return getObject(pColName, IResultSetReader.GUESS_TYPE);
	}

	/**
	 * The name is resolved ignoring case; an unknown name throws column-not-found before the
	 * reader is called.
	 */
	public Object getObject(final String pColName, final int pJdbcType) {
		final int colindex = this.getColumnIndex(pColName);

		// The reader receives both the type declared in the metadata and the type the caller asked
		// for.
		return this.internalGetObject(colindex, this.getJdbcColumnType(colindex), pJdbcType);
	}

	/**
	 * Returns the value contained in the column with the given index.
	 */
	public Object getObject(final int pColIndex) {
		return getObject(pColIndex, IResultSetReader.GUESS_TYPE);
	}

	/**
	 * pColIndex is 1-based; an index outside 1..column count throws IndexOutOfBoundsException from
	 * the list lookup.
	 */
	public Object getObject(final int pColIndex, final int pJDBCType) {
		return this.internalGetObject(pColIndex, getJdbcColumnType(pColIndex), pJDBCType);
	}

	/**
	 * Goes from index to label to ColDef; for example, index 3 reads list position 2, then looks
	 * that label up in the map.
	 */
	public int getJdbcColumnType(int pColIndex) {
		final String colName = mOrderedColumnNames.get(pColIndex - 1);
		return mColumns.get(colName).getType();
	}

	public String getJdbcColumnTypeName(int pColIndex) {
		final String colName = mOrderedColumnNames.get(pColIndex - 1);
		return mColumns.get(colName).getTypeName();
	}

	/**
	 * Reads from the current row; a SQLException is rethrown with the column index and the SQL.
	 */
	private Object internalGetObject(final int pColIndex, int rsJDBCType, final int pRequestedJDBCType) {
		try {
			return this.mResultSetReader.getValue(this.mResultSet, pColIndex, rsJDBCType, pRequestedJDBCType);
		} catch (final SQLException sqle) {
			throw SQLCoreException.resultSetGetObjectError(sqle, pColIndex, this.mSQL);
		}
	}

	/**
	 * A null name throws NullPointerException on toUpperCase; a missing name throws
	 * column-not-found with no cause.
	 */
	private int getColumnIndex(String colname) {
		colname = colname.toUpperCase();

		if (!this.mColumns.containsKey(colname)) {
			throw SQLCoreException.resultSetColumnNotFound(null, colname, mSQL);
		}
		return this.mColumns.get(colname).getColIndex();

	}

	public void setFetchSize(final int pFetchSize) {
		try {
			// Fetch size is forwarded unchanged, and a failure reports the requested size with the
			// SQL.
			this.mResultSet.setFetchSize(pFetchSize);
		} catch (final SQLException sqle) {
			throw SQLCoreException.resultSetSetFetchSizeError(sqle, pFetchSize, mSQL);
		}
	}

	// ==========================================================================================
	// ResultSet Delegates
	// ==========================================================================================

	public boolean wasNull() {
		try {
			// Refers to the most recent getter call on the underlying result set; its error
			// carries neither column nor SQL.
			return mResultSet.wasNull();
		} catch (SQLException e) {
			throw SQLCoreException.resultSetWasNullError(e);
		}
	}

	/**
	 * Each index-based getter below passes straight through to JDBC and wraps a SQLException with
	 * the index and the SQL.
	 */
	public String getString(int columnIndex) {
		try {
			return mResultSet.getString(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	/**
	 * If the driver's getBoolean fails on a CHAR or VARCHAR column, only the string "1" counts as
	 * true; "Y", "true" or null give false.
	 */
	public boolean getBoolean(int columnIndex) {
		try {
			return mResultSet.getBoolean(columnIndex);
		} catch (SQLException e) {
			try {
				// The type is read again from the driver's metadata rather than from mColumns.
				int coltype = mResultSet.getMetaData().getColumnType(columnIndex);
				switch (coltype) {
				case Types.CHAR:
				case Types.VARCHAR:
					return "1".equals(mResultSet.getString(columnIndex));
				default:
					// For any other column type, the driver's original exception is reported.
					throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
				}

			} catch (SQLException e2) {
				// The second exception is dropped and the original one is reported.
				throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
			}
		}
	}

	public byte getByte(int columnIndex) {
		try {
			return mResultSet.getByte(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public short getShort(int columnIndex) {
		try {
			return mResultSet.getShort(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public int getInt(int columnIndex) {
		try {
			return mResultSet.getInt(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public long getLong(int columnIndex) {
		try {
			return mResultSet.getLong(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public float getFloat(int columnIndex) {
		try {
			return mResultSet.getFloat(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public double getDouble(int columnIndex) {
		try {
			return mResultSet.getDouble(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public byte[] getBytes(int columnIndex) {
		try {
			return mResultSet.getBytes(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public Date getDate(int columnIndex) {
		try {
			return mResultSet.getDate(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public Time getTime(int columnIndex) {
		try {
			return mResultSet.getTime(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public Timestamp getTimestamp(int columnIndex) {
		try {
			// The getObject result is discarded; an SQLException from it ends the call before
			// getTimestamp runs.
			mResultSet.getObject(columnIndex);
			return mResultSet.getTimestamp(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public InputStream getAsciiStream(int columnIndex) {
		try {
			return mResultSet.getAsciiStream(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public InputStream getBinaryStream(int columnIndex) {
		try {
			return mResultSet.getBinaryStream(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	/**
	 * Each label overload resolves the label first, so an unknown label fails before JDBC is
	 * touched, and a duplicated label reads its first column.
	 */
	public String getString(String columnLabel) {
		return getString(getColumnIndex(columnLabel));
	}

	public boolean getBoolean(String columnLabel) {
		return getBoolean(getColumnIndex(columnLabel));
	}

	public byte getByte(String columnLabel) {
		return getByte(getColumnIndex(columnLabel));
	}

	public short getShort(String columnLabel) {
		return getShort(getColumnIndex(columnLabel));
	}

	public int getInt(String columnLabel) {
		return getInt(getColumnIndex(columnLabel));
	}

	public long getLong(String columnLabel) {
		return getLong(getColumnIndex(columnLabel));
	}

	public float getFloat(String columnLabel) {
		return getFloat(getColumnIndex(columnLabel));
	}

	public double getDouble(String columnLabel) {
		return getDouble(getColumnIndex(columnLabel));
	}

	public byte[] getBytes(String columnLabel) {
		return getBytes(getColumnIndex(columnLabel));
	}

	public Date getDate(String columnLabel) {
		return getDate(getColumnIndex(columnLabel));
	}

	public Time getTime(String columnLabel) {
		return getTime(getColumnIndex(columnLabel));
	}

	public Timestamp getTimestamp(String columnLabel) {
		return getTimestamp(getColumnIndex(columnLabel));
	}

	public InputStream getAsciiStream(String columnLabel) {
		return getAsciiStream(getColumnIndex(columnLabel));
	}

	public InputStream getBinaryStream(String columnLabel) {
		return getBinaryStream(getColumnIndex(columnLabel));
	}

	public Reader getCharacterStream(int columnIndex) {
		try {
			return mResultSet.getCharacterStream(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public Reader getCharacterStream(String columnLabel) {
		return getCharacterStream(getColumnIndex(columnLabel));
	}

	public BigDecimal getBigDecimal(int columnIndex) {
		try {
			return mResultSet.getBigDecimal(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public BigDecimal getBigDecimal(String columnLabel) {
		return getBigDecimal(getColumnIndex(columnLabel));
	}

	public Blob getBlob(int columnIndex) {
		try {
			return mResultSet.getBlob(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public Clob getClob(int columnIndex) {
		try {
			return mResultSet.getClob(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public Array getArray(int columnIndex) {
		try {
			return mResultSet.getArray(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public Blob getBlob(String columnLabel) {
		return getBlob(getColumnIndex(columnLabel));
	}

	public Clob getClob(String columnLabel) {
		return getClob(getColumnIndex(columnLabel));
	}

	public Array getArray(String columnLabel) {
		return getArray(getColumnIndex(columnLabel));
	}

	/**
	 * The Calendar is passed to the driver, which JDBC uses to build the value in that calendar's
	 * time zone.
	 */
	public Date getDate(int columnIndex, Calendar cal) {
		try {
			return mResultSet.getDate(columnIndex, cal);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public Date getDate(String columnLabel, Calendar cal) {
		return getDate(getColumnIndex(columnLabel), cal);
	}

	public Time getTime(int columnIndex, Calendar cal) {
		try {
			return mResultSet.getTime(columnIndex, cal);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public Time getTime(String columnLabel, Calendar cal) {
		return getTime(getColumnIndex(columnLabel), cal);
	}

	/**
	 * Unlike the overload without a Calendar, this one calls getTimestamp directly, with no
	 * getObject call first.
	 */
	public Timestamp getTimestamp(int columnIndex, Calendar cal) {
		try {
			return mResultSet.getTimestamp(columnIndex, cal);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) {
		return getTimestamp(getColumnIndex(columnLabel), cal);
	}

	public URL getURL(int columnIndex) {
		try {
			return mResultSet.getURL(columnIndex);
		} catch (SQLException e) {
			throw SQLCoreException.resultSetGetObjectError(e, columnIndex, mSQL);
		}
	}

	public URL getURL(String columnLabel) {
		return getURL(getColumnIndex(columnLabel));
	}

}
