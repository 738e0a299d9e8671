/*
 * Sets up per-user Snowflake accounts through an admin DataSource. Each user gets a role and a
 * schema with the user's name, plus a login user whose defaults point at them, and the drop logic
 * removes the same three objects. createUserWithSchema checks for the user with a SHOW USERS
 * query, then either keeps the user or drops and recreates it, depending on the strategy. Session
 * killing and plan-cache flushing only log a warning. Statements are built with MessageFormat:
 * names go inside double quotes, and literal values pass through escapeLiteral.
 */
package com.drarara.commons.sql.admin;

import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.meta.SQLDialect;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.TimeZone;

import javax.sql.DataSource;

public class SnowflakeAdmin extends AbstractDBAdmin {
	
	/**
	 * Every statement in this class runs on a connection from this source, obtained through
	 * SQLUtils.execute.
	 */
	private final DataSource adminDataSource;

	public SnowflakeAdmin(DataSource adminDataSource, SQLDialect pDialect) {
		super(pDialect);
		this.adminDataSource=adminDataSource;
	}

	/**
	 * Creates the role and schema before the user, because the user's DEFAULT_ROLE and
	 * DEFAULT_NAMESPACE refer to them; the last grant attaches the role to the user. OR REPLACE
	 * means an existing role or schema with the same name is replaced instead of causing an error.
	 */
	protected void doCreateUserWithSchema(final String pUser, final String pPassword) {

		SQLUtils.execute(adminDataSource, pConnection -> {

			SQLUtils.execute(pConnection, MessageFormat.format("CREATE OR REPLACE ROLE \"{0}\"", pUser), Collections.emptyMap());
			SQLUtils.execute(pConnection, MessageFormat.format("CREATE OR REPLACE SCHEMA \"{0}\"", pUser), Collections.emptyMap());

			// The admin session's current warehouse (column 1) and database (column 2) become the
			// new user's default warehouse and the database the role may use.
			SQLUtils.query(pConnection, "select CURRENT_WAREHOUSE(), CURRENT_DATABASE()", Collections.emptyMap(), rs -> {
				rs.next();
				final String databaseName=rs.getString(2);

				SQLUtils.execute(pConnection, MessageFormat.format("GRANT USAGE ON DATABASE \"{1}\" TO ROLE \"{0}\"", pUser, databaseName), Collections.emptyMap());
				SQLUtils.execute(pConnection, MessageFormat.format("GRANT ALL ON SCHEMA \"{0}\" TO ROLE \"{0}\"", pUser), Collections.emptyMap());
				// Inside MessageFormat, '' emits one literal quote, so the password, namespace and
				// time zone land inside SQL single quotes. The warehouse is left unquoted; the
				// namespace double-quotes the database and schema names, as they were created.
				SQLUtils.execute(pConnection, MessageFormat.format("CREATE USER \"{0}\" PASSWORD = ''{1}'' TYPE = LEGACY_SERVICE DEFAULT_WAREHOUSE = {2} DEFAULT_ROLE = \"{0}\" DEFAULT_NAMESPACE = ''{3}'' TIMEZONE = ''{4}''",
						pUser, escapeLiteral(pPassword), rs.getString(1),  escapeLiteral("\"" + databaseName + "\".\"" + pUser + "\""), TimeZone.getDefault().getID()), Collections.emptyMap());
				SQLUtils.execute(pConnection, MessageFormat.format("GRANT ROLE \"{0}\" TO USER \"{0}\"", pUser), Collections.emptyMap());
			});
			return null;
		});
	}

	/**
	 * Drops in order: the user, then the schema (CASCADE also drops its objects), then the role.
	 * IF EXISTS turns each step into a no-op when that object is already gone, so a partly
	 * finished drop can be run again.
	 */
	protected void doDropUserCascade(String pUser) {
		SQLUtils.execute(adminDataSource, pConnection -> {
			SQLUtils.execute(pConnection, MessageFormat.format("DROP USER IF EXISTS \"{0}\"", pUser), Collections.emptyMap());
			SQLUtils.execute(pConnection, MessageFormat.format("DROP SCHEMA IF EXISTS \"{0}\" CASCADE", pUser), Collections.emptyMap());
			SQLUtils.execute(pConnection, MessageFormat.format("DROP ROLE IF EXISTS \"{0}\"", pUser), Collections.emptyMap());
			return null;
		});
	}

	@Override
	public int killAllUserSessions(String pUser, boolean pKill) {
		// Always reports zero sessions; dropUserAndSchemaCascade calls this when pKill is true, so
		// a kill request only produces this warning.
		logger.warn("Kill not supported");
		return 0;
	}

	@Override
	public boolean doesUserExists(String pUser) {

		return SQLUtils.execute(adminDataSource, pConnection -> {

			// The user counts as existing when the statement yields a non-null single value.
			try (SQLStmt schemaTest = new SQLStmt(pConnection, "show users like '" + escapeLiteral(pUser) + "'")) {

				String result = (String) schemaTest.querySingleValue();

				return result != null;
			}
		});
	}

	@Override
	public void createUserWithSchema(String pUser, String pPassword, UserExistsStrategy pMode) {
		// KEEP leaves an existing user untouched; RECREATE drops without a kill request; any other
		// strategy drops with pKill true. A user that does not exist goes straight to creation.
		final boolean userAlreadyExist = doesUserExists(pUser);

		if (userAlreadyExist) {
			if (pMode == UserExistsStrategy.KEEP) {
				return;
			}

			// The drop checks existence again before acting, so a create with an existing user
			// runs SHOW USERS twice.
			dropUserAndSchemaCascade(pUser, pMode != UserExistsStrategy.RECREATE);
		}

		doCreateUserWithSchema(pUser, pPassword);
	}

	@Override
	public boolean dropUserAndSchemaCascade(String pUser) {
		return dropUserAndSchemaCascade(pUser, false);
	}

	@Override
	public boolean dropUserAndSchemaCascade(String pUser, boolean pKill) {
		// Returns true only when the user was found and the drop statements ran; false means no
		// statement was issued.
		if (doesUserExists(pUser)) {
			if (pKill) {
				killAllUserSessions(pUser, true);
			}

			doDropUserCascade(pUser);
			return true;
		}

		return false;
	}

	@Override
	public void grantSchemaExecuteToUser(String schema, String user) {
		SQLUtils.execute(adminDataSource, pConnection -> {
			// In the format string {1} is the schema and {0} the user, the reverse of the
			// parameter order.
			SQLUtils.execute(pConnection, MessageFormat.format("GRANT USAGE ON SCHEMA \"{1}\" TO \"{0}\"", user, schema), Collections.emptyMap());
			return null;
		});
	}

	@Override
	public void flushExecutionPlanCache() {
		logger.warn("Flush for SNOWFLAKE not yet implemented");
	}

	@Override
	public DataSource getAdminDataSource() {
		return adminDataSource;
	}

	// Escapes a value for use inside a single-quoted Snowflake string literal
	private static String escapeLiteral(String pValue) {
		// Backslashes are doubled before quotes are doubled. For example, a'b\c becomes a''b\\c. A
		// null value is returned as null.
		return pValue == null ? null : pValue.replace("\\", "\\\\").replace("'", "''");
	}
}
