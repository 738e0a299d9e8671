/*
 * Runs the library end to end against PostgreSQL: it builds a JDBC URL from system properties,
 * wraps a driver data source so the database meta travels with it, and prints the product and
 * dialect. It then creates a table, inserts and upserts rows inside a Spring transaction, and
 * queries them with a named parameter. It pages the titles and shows that an unbound parameter
 * raises SQLCoreException. The table is created before the try block, so the drop in finally runs
 * only once the create has returned.
 */
package com.drarara.example;

import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.datasource.SimpleDriverDataSource;
import com.drarara.commons.sql.exception.SQLCoreException;
import com.drarara.commons.sql.helper.SimpleJdbcHelper;
import com.drarara.commons.sql.mappers.ToMapRowMapper;
import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.meta.DataSourceWithMeta;
import com.drarara.commons.sql.pagination.DataPageJdbcHelper;
import com.drarara.commons.util.pagination.DataPage;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The library at work on PostgreSQL: -Dpg.host, pg.port, pg.user, pg.password and pg.database
 * choose the database (127.0.0.1:5432, postgres, test by default).
 */
public final class BackEndExample {

	public static void main(String[] args) {
		final String url = "jdbc:postgresql://" + System.getProperty("pg.host", "127.0.0.1") + ":"
				+ System.getProperty("pg.port", "5432") + "/" + System.getProperty("pg.database", "test");
		// Connections come in manual commit mode; the meta is read once and carried by each connection.
		final DataSourceWithMeta dataSource = new DataSourceWithMeta(new SimpleDriverDataSource("org.postgresql.Driver",
				url, System.getProperty("pg.user", "postgres"), System.getProperty("pg.password")));

		// The meta is read through the wrapped data source, so the dialect printed below is the
		// one the helpers will use.
		final DBMeta meta = DBMeta.getMeta(dataSource);
		System.out.println("Database: " + meta.getDBType() + " " + meta.getProductVersion() + ", dialect "
				+ meta.getDialect().getClass().getSimpleName());

		SQLUtils.executeDDL(dataSource, "create table example_book (id int primary key, title varchar(60), author varchar(30))");
		System.out.println("Created table example_book");
		try {
			// The Spring helpers run in a Spring transaction, committed at the end.
			new TransactionTemplate(new DataSourceTransactionManager(dataSource)).executeWithoutResult(status -> {
				// All four writes run in the one transaction the template opens, and they are
				// committed together when the lambda returns.
				SimpleJdbcHelper.insert(dataSource, "example_book", Map.of("id", 1, "title", "The Hobbit", "author", "Tolkien"));
				SimpleJdbcHelper.insert(dataSource, "example_book", Map.of("id", 2, "title", "Dune", "author", "Herbert"));
				// No row with id 3 exists yet, so this upsert inserts it with the given title and
				// author.
				SimpleJdbcHelper.upsert(dataSource, "example_book", Map.of("id", 3),
						Map.of("title", "The Silmarillion", "author", "Tolkien"));
				// Row 2 already exists from the insert above, so this upsert takes the update path
				// with the new title.
				SimpleJdbcHelper.upsert(dataSource, "example_book", Map.of("id", 2), Map.of("title", "Dune Messiah"));
			});
			System.out.println("Inserted books 1 and 2, upserted book 3 (inserted) and book 2 (updated)");

			// The :author name is bound from the map, and each row comes back as a column-to-value
			// map. Tolkien's rows come back in id order, so row 1 comes before row 3.
			final List<Map<String, Object>> tolkien = SQLUtils.execute(dataSource, connection -> SQLUtils.queryListValue(
					connection, "select id, title from example_book where author = :author order by id",
					Map.of("author", "Tolkien"), ToMapRowMapper.instance()));
			System.out.println("Books by Tolkien: " + tolkien);

			// Titles sorted are Dune Messiah, The Hobbit, The Silmarillion, so the first two-title
			// page holds the first two, has no previous page and has a next one.
			final DataPage<String> page = new DataPageJdbcHelper(dataSource)
					.queryForDataPage("select title from example_book order by title", String.class, 0, 2);
			System.out.println("First page of two titles: " + page.getElements() + " (previous page: "
					+ page.hasPrevious() + ", next page: " + page.hasNext() + ")");

			try {
				// No value is supplied for :author, so running the statement throws and the catch
				// below prints the message.
				SQLUtils.execute(dataSource, connection -> new SQLStmt(connection,
						"select title from example_book where author = :author").querySingleValue());
			} catch (SQLCoreException e) {
				System.out.println("A statement run with :author left unbound fails: " + e.getMessage());
			}
		} finally {
			// Runs even when a step above throws, so a failed run does not leave the table behind.
			SQLUtils.executeDDL(dataSource, "drop table example_book");
			System.out.println("Dropped table example_book");
		}
	}
}
