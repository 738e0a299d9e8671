/*
 * Checks that SQL errors from PostgreSQL, Snowflake and SQL Server reach callers as Spring's
 * DuplicateKeyException or BadSqlGrammarException, through the library's helpers, its templates
 * and the translators they carry. One table is created before all the tests and dropped after
 * them. The PostgreSQL test relies on that table being empty when it starts.
 */
package com.drarara.commons.sql.spring.jdbc;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.commons.sql.PostgreSQL;
import com.drarara.commons.sql.SpringJdbcConfigurator;
import com.drarara.commons.sql.datasource.ThrowingSQLExceptionDataSource;
import com.drarara.commons.sql.helper.SimpleJdbcHelper;
import com.drarara.commons.sql.pagination.DataPageJdbcHelper;
import com.drarara.stubs.VendorDatabase;

import java.sql.SQLException;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.support.CustomSQLExceptionTranslatorRegistry;
import org.springframework.jdbc.support.SQLExceptionTranslator;

class ErrorTranslationTest {

	@BeforeAll
	static void createTable() {
		// Dropping first means a table left over from an interrupted run does not make the create
		// fail.
		dropTable();
		PostgreSQL.ddl("create table translated_item (id int primary key)");
	}

	@AfterAll
	static void dropTable() {
		PostgreSQL.ddl("drop table if exists translated_item");
	}

	@Test
	void postgreSQLErrorsBecomeTheirSpringExceptions() {
		SimpleJdbcHelper.insert(PostgreSQL.AUTOCOMMIT, "translated_item", Map.of("id", 1));

		// The row with id 1 now exists, so this second insert of the same key breaks the primary
		// key.
		assertThrows(DuplicateKeyException.class,
				() -> SimpleJdbcHelper.insert(PostgreSQL.AUTOCOMMIT, "translated_item", Map.of("id", 1)));
		// No table named translated_missing is ever created, so the query fails as bad grammar.
		assertThrows(BadSqlGrammarException.class, () -> new DataPageJdbcHelper(PostgreSQL.AUTOCOMMIT)
				.queryForDataPage("select id from translated_missing", Integer.class, 0, 1));
		// The row inserted at the start of this test makes this plain insert a duplicate as well,
		// this time through a template from CustomExceptionTranslatorSupport.
		assertThrows(DuplicateKeyException.class, () -> CustomExceptionTranslatorSupport.jdbcTemplate(PostgreSQL.autoCommitDataSource())
				.update("insert into translated_item values (1)"));
	}

	@Test
	void snowflakeDuplicateKeysAreTranslated() {
		final SQLExceptionTranslator translator = SnowflakeJdbcSupport
				.namedParameterJdbcTemplate(new ThrowingSQLExceptionDataSource("no Snowflake here"))
				.getJdbcTemplate().getExceptionTranslator();

		// The exceptions are built by hand with a SQL state and a vendor code, so the translator
		// is checked without running any statement. Code 200001 is expected to mean a duplicate
		// key, and code 1003 bad grammar.
		assertInstanceOf(DuplicateKeyException.class, translator.translate("insert", "sql", new SQLException("duplicate", "23000", 200001)));
		assertInstanceOf(BadSqlGrammarException.class, translator.translate("select", "sql", new SQLException("syntax", "42000", 1003)));
	}

	@Test
	void theBundleActivatorRegistersTheSqlServerGrammarErrors() throws Exception {
		// start is called with no context and is expected to register the SQL Server codes in
		// Spring's global registry. That registration lasts beyond this test.
		new SpringJdbcConfigurator().start(null);
		final SQLExceptionTranslator sqlServer = CustomSQLExceptionTranslatorRegistry.getInstance()
				.findTranslatorForDatabase("Microsoft SQL Server");

		assertInstanceOf(BadSqlGrammarException.class, sqlServer.translate("select", "sql", new SQLException("conversion", "S0001", 195)));
		assertInstanceOf(BadSqlGrammarException.class, sqlServer.translate("select", "sql", new SQLException("aggregate", "S0001", 4145)));
		// The registered translator maps only 195 and 4145, and returns null for 2627, leaving it
		// to other translators.
		assertNull(sqlServer.translate("insert", "sql", new SQLException("duplicate", "23000", 2627)));

		// The data source reports the product name "Microsoft SQL Server". Through the template,
		// 195 is still bad grammar, while 2627 is expected to become DuplicateKeyException.
		final SQLExceptionTranslator templates = CustomExceptionTranslatorSupport
				.jdbcTemplate(VendorDatabase.SQLSERVER.dataSource("translated")).getExceptionTranslator();
		assertInstanceOf(BadSqlGrammarException.class, templates.translate("select", "sql", new SQLException("conversion", "S0001", 195)));
		assertInstanceOf(DuplicateKeyException.class, templates.translate("insert", "sql", new SQLException("duplicate", "23000", 2627)));
	}
}
