/*
 * STAND-IN, for the tests only: Oracle, SQL Server and Snowflake cannot be had here, so this hands
 * their statements on to an in-memory H2 database in the compatibility mode closest to each, and
 * reports the product name the library detects them by. It is not part of the library jar.
 */
package com.drarara.stubs;

import com.drarara.commons.sql.proxy.ProxyDataSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * A vendor database played by H2. Functions of the vendor that the dialects call and H2 lacks are
 * added to the database as Java functions computing their value from the calling session; as the
 * vendors' drivers do, a timestamp with a time zone is read as a java.sql.Timestamp, and a SQL Server
 * uniqueidentifier as upper-case text.
 */
public enum VendorDatabase {
	ORACLE("Oracle", "Oracle", "SYS_CONTEXT", "sysContext"),
	SQLSERVER("Microsoft SQL Server", "MSSQLServer", "SYSDATETIME", "sysDateTime", "SCHEMA_NAME", "schemaName",
			"DB_NAME", "catalog", "NEWID", "upperCaseUuid"),
	/** H2's own syntax, with its older extensions such as sequence.NEXTVAL. */
	SNOWFLAKE("Snowflake", "LEGACY", "UUID_STRING", "lowerCaseUuid", "CURRENT_DATABASE", "catalog");

	private static final Set<Class<?>> WRAPPED = Set.of(Statement.class, PreparedStatement.class,
			CallableStatement.class, ResultSet.class, DatabaseMetaData.class);

	private final String productName;
	private final String mode;
	/** Pairs of SQL function name and Java method name of this class. */
	private final String[] functions;

	VendorDatabase(String productName, String mode, String... functions) {
		this.productName = productName;
		this.mode = mode;
		this.functions = functions;
	}

	/**
	 * A new database of the given name, kept while the JVM runs.
	 */
	public DataSource dataSource(String name) {
		final JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL("jdbc:h2:mem:" + name + ";MODE=" + mode + ";BUILTIN_ALIAS_OVERRIDE=TRUE;DB_CLOSE_DELAY=-1");
		h2.setUser("sa");
		return new ProxyDataSource(h2) {
			@Override
			public Connection getConnection() throws SQLException {
				return connect(super.getConnection());
			}

			@Override
			public Connection getConnection(String user, String password) throws SQLException {
				return connect(super.getConnection(user, password));
			}
		};
	}

	private Connection connect(Connection h2) throws SQLException {
		try (Statement statement = h2.createStatement()) {
			for (int i = 0; i < functions.length; i += 2) {
				statement.execute("create alias if not exists " + functions[i] + " for \""
						+ VendorDatabase.class.getName() + "." + functions[i + 1] + "\"");
			}
		}
		return wrap(Connection.class, h2);
	}

	private <T> T wrap(Class<T> type, Object target) {
		return type.cast(Proxy.newProxyInstance(VendorDatabase.class.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> {
					if (method.getName().equals("getDatabaseProductName")) {
						return productName;
					}
					final Object result;
					try {
						result = method.invoke(target, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
					if (result instanceof OffsetDateTime && method.getName().equals("getObject")) {
						return Timestamp.from(((OffsetDateTime) result).toInstant());
					}
					if (result instanceof UUID && this == SQLSERVER && method.getName().equals("getObject")) {
						return result.toString().toUpperCase();
					}
					return result != null && WRAPPED.contains(method.getReturnType()) ? wrap(method.getReturnType(), result) : result;
				}));
	}

	private static Object value(Connection session, String sql) throws SQLException {
		try (Statement statement = session.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
			resultSet.next();
			return resultSet.getObject(1);
		}
	}

	/** Oracle's SYS_CONTEXT('USERENV', parameter) for the parameters the library reads. */
	public static String sysContext(Connection session, String namespace, String parameter) throws SQLException {
		switch (namespace.toUpperCase() + "." + parameter.toUpperCase()) {
		case "USERENV.CURRENT_SCHEMA":
			return (String) value(session, "select current_schema");
		case "USERENV.SESSION_USER":
			return (String) value(session, "select current_user");
		case "USERENV.INSTANCE_NAME":
			// Here INSTANCE_NAME gives the database name, whereas Oracle gives the instance name.
			return catalog(session);
		default:
			// In this stub any other parameter throws, unlike Oracle, whose SYS_CONTEXT answers
			// many more USERENV parameters.
			throw new SQLException("SYS_CONTEXT(" + namespace + ", " + parameter + ") is not played here");
		}
	}

	/** SQL Server's SYSDATETIME(): the session's local date and time. */
	public static Timestamp sysDateTime(Connection session) throws SQLException {
		return (Timestamp) value(session, "select localtimestamp");
	}

	/** SQL Server's SCHEMA_NAME(): the session's schema. */
	public static String schemaName(Connection session) throws SQLException {
		return (String) value(session, "select current_schema");
	}

	/** SQL Server's DB_NAME(), Snowflake's CURRENT_DATABASE(), Oracle's instance name: the session's database. */
	public static String catalog(Connection session) throws SQLException {
		return (String) value(session, "select current_catalog");
	}

	/** SQL Server's NEWID(), which its driver reads as upper-case text. */
	public static String upperCaseUuid() {
		return UUID.randomUUID().toString().toUpperCase();
	}

	/** Snowflake's UUID_STRING(). */
	public static String lowerCaseUuid() {
		return UUID.randomUUID().toString();
	}
}
