package com.drarara.commons.sql.meta;

import com.drarara.commons.sql.IPreparedStmtWriter;
import com.drarara.commons.sql.IResultSetReader;
import com.drarara.commons.sql.oracle.OracleDBMeta;
import com.drarara.commons.sql.postgresql.PostgreSQLDBMeta;
import com.drarara.commons.sql.proxy.WrapperSupport;
import com.drarara.commons.sql.snowflake.SnowflakeDBMeta;
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport;
import com.drarara.commons.sql.sqlserver.SQLServerDBMeta;
import com.drarara.commons.sql.std.PassThroughReader;
import com.drarara.commons.sql.std.PassThroughWriter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.lang.NonNull;

/**
 * <p>
 * This class represents a database and contains useful resources to query
 * it from our application.
 * </p>
 * <p>
 * Creating a DBMeta instance can cost us, that's why you should avoid calling several times
 * the {@link #getMeta(Connection)} method and store the resulting instance instead
 * as the instance are read only.
 * </p>
 */
public class DBMeta {

    private static Logger sLogger = LoggerFactory.getLogger(DBMeta.class);

    private final DBType dbType;
    private final SQLDialect dialect;
    private final String productVersion;
    private final String productName;
    private final IResultSetReader resultSetReader;
    private final IPreparedStmtWriter preparedStmtWriter;

    /**
     *
     * @param pDBType the database type
     * @param pProductName the database product name
     * @param pProductVersion the database product version
     * @param pResultSetReader the reader used for result sets
     * @param pPreparedStmtWriter the writer used for prepared statements
     */
    protected DBMeta(final DBType pDBType, final String pProductName, final String pProductVersion, final IResultSetReader pResultSetReader, final IPreparedStmtWriter pPreparedStmtWriter) {
        this.dbType = pDBType;
        this.productVersion = pProductVersion;
        this.productName = pProductName;
        // UNKNOWN has no dialect; the field stays null and getDialect then throws.
        this.dialect = pDBType == DBType.UNKNOWN ? null : pDBType.getDialect();
        this.resultSetReader = pResultSetReader;
        this.preparedStmtWriter = pPreparedStmtWriter;
    }

    public String getProductName() {
        return this.productName;
    }

    public String getProductVersion() {
        return this.productVersion;
    }

    public boolean hasDialect(){
        if(this.dialect != null){
            return true;
        }
        return false;
    }

    /**
     * <p>Returns the {@link SQLDialect} that is used to work with this server.</p>
     *
     * @return the dialect
     * @throws RuntimeException if there is no dialect for the current server.
     */
    @NonNull
    public SQLDialect getDialect() {
        if(this.dialect == null){
            throw new RuntimeException("No dialect for this DBMeta "+toString());
        }
        return this.dialect;
    }

    /**
     * <p>Returns the {@link com.drarara.commons.sql.meta.DBType} of this metadata.</p>
     *
     * @return a DBType
     */
    public DBType getDBType() {
        return this.dbType;
    }

    public IResultSetReader getResultSetReader(){return this.resultSetReader;}

    public IPreparedStmtWriter getPreparedStatementWriter(){return this.preparedStmtWriter;}


    @Override
    public String toString(){
        return "DBType: "+this.dbType+", ProductName:"+this.productName+", ProductVersion:"+this.productVersion;
    }


    /**
     * Creates a meta data specific to the product name
     *
     * @param connection the connection to read the database metadata from
     * @return the corresponding meta data
     */
    static DBMeta createMeta(final Connection connection) {
        try{
            final DatabaseMetaData dbMetaData = connection.getMetaData();
            final String productName = dbMetaData.getDatabaseProductName();
            final String productVersion = dbMetaData.getDatabaseProductVersion();
            // Matched by case-insensitive substring of the driver product name; the first branch
            // that matches wins, so order matters if a name contains several tokens.
            if (productName.toUpperCase().contains("ORACLE")) {
                return new OracleDBMeta(productName,productVersion);
            } else if (productName.toUpperCase().contains("POSTGRESQL")) {
                return new PostgreSQLDBMeta(productName,productVersion);
            } else if (productName.toUpperCase().contains("MICROSOFT SQL SERVER")) {
                return new SQLServerDBMeta(productName,productVersion);
            } else if (productName.toUpperCase().contains("SNOWFLAKE")) {
              return new SnowflakeDBMeta(productName,productVersion);
            }else{
                // Unrecognised products get UNKNOWN with pass-through reader and writer, so
                // hasDialect returns false for them.
                return new DBMeta(DBType.UNKNOWN,productName,productVersion, new PassThroughReader(), new PassThroughWriter());
            }
        }catch(SQLException e){
            // The SQLException is not attached as a cause, so its detail is lost.
            throw new RuntimeException("Error retrieving database Metadata");
        }
    }

    /**
     * If possible returns the stored {@link DBMeta} instance, otherwise,
     * this {@code DBMeta} instance is created from a connection retrieved
     * on the given {@link DataSource} (using {@link CustomExceptionTranslatorSupport#jdbcTemplate(DataSource)} method in order to translate SQLExceptions)
     * @param dataSource the data source
     * @return the retrieved DBMeta
     */
    public static DBMeta getMeta(final DataSource dataSource){
        IDBObjectWithMeta unwrapped = null;
        try {
            // Checks before unwrapping so data sources that cannot unwrap are skipped; an
            // SQLException during unwrap falls through to building new meta.
            if (WrapperSupport.isWrapperExceptionSafe(dataSource, IDBObjectWithMeta.class)) {
                unwrapped = dataSource.unwrap(IDBObjectWithMeta.class);
            }
        } catch (SQLException e) {
            // Falls back to creating the meta below.
        }
        if (unwrapped != null) {
            // Wrapped sources return their stored meta, avoiding a metadata round trip.
            return unwrapped.getDBMeta();
        }
        sLogger.trace("Calls to createMeta are not efficient. You should consider using DataSourceWithMeta");
        // Otherwise a connection is borrowed and the meta is rebuilt on every call.
        return CustomExceptionTranslatorSupport.jdbcTemplate(dataSource).execute(new ConnectionCallback<DBMeta>(){
            @Override
            public DBMeta doInConnection(Connection connection) throws SQLException, DataAccessException{
                return createMeta(connection);
            }
        });
    }

    /**
     * If possible returns the stored {@link DBMeta} instance, otherwise,
     * this {@code DBMeta} instance is created from the given connection
     * @param connection the connection
     * @return the retrieved DBMeta
     */
    public static DBMeta getMeta(final Connection connection){
        IDBObjectWithMeta unwrapped = null;
        try {
            if (WrapperSupport.isWrapperExceptionSafe(connection, IDBObjectWithMeta.class)) {
                unwrapped = connection.unwrap(IDBObjectWithMeta.class);
            }
        } catch (SQLException e) {
            // Falls back to creating the meta below.
        }
        if (unwrapped != null) {
            return unwrapped.getDBMeta();
        }
        sLogger.trace("Calls to createMeta are not efficient. You should consider using DataSourceWithMeta");
        // Reads metadata from the given connection directly, without a template, so SQLExceptions
        // are turned into a RuntimeException by createMeta.
        return createMeta(connection);
    }

    /**
     * Builds a DBMeta instance for the given {@link DataSource} using {@link CustomExceptionTranslatorSupport#jdbcTemplate(DataSource)}
     * @param dataSource the data source
     * @return the created object
     */
    static DBMeta createMeta(final DataSource dataSource){
        return CustomExceptionTranslatorSupport.jdbcTemplate(dataSource).execute(new ConnectionCallback<DBMeta>(){
            @Override
            public DBMeta doInConnection(Connection connection) throws SQLException, DataAccessException{
                return createMeta(connection);
            }
        });
    }

    /**
     * Delegates the creation of the related {@link SQLDialect} to {@link IDBObjectWithMeta} wrapping the connection or the DBMeta instance resulting from {@link #createMeta(Connection)}
     * @param connection the connection
     * @return the dialect
     */
    @NonNull
    public static SQLDialect getDialect(final Connection connection){
        return getMeta(connection).getDialect();
    }

    /**
     * Delegates the creation of the related {@link SQLDialect} to {@link IDBObjectWithMeta} wrapping the connection or the DBMeta instance resulting from {@link #createMeta(DataSource)}
     * @param dataSource the data source
     * @return the dialect
     */
    @NonNull
    public static SQLDialect getDialect(final DataSource dataSource){
        return getMeta(dataSource).getDialect();
    }

    /**
     * Delegates the creation of the related {@link DBType} to {@link IDBObjectWithMeta} wrapping the connection or the DBMeta instance resulting from {@link #createMeta(DataSource)}
     * @param dataSource the data source
     * @return the database type
     */
    public static DBType getDBType(final DataSource dataSource){
        return getMeta(dataSource).getDBType();
    }
}
