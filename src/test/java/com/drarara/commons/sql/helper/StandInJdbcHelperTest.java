package com.drarara.commons.sql.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.meta.DataSourceWithMeta;
import com.drarara.stubs.VendorDatabase;

import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.jdbc.BadSqlGrammarException;

/**
 * SimpleJdbcHelper on the stand-in database of stubs/.
 */
class StandInJdbcHelperTest {

	private static DataSource database(VendorDatabase vendor) {
		// Wrapped in DataSourceWithMeta so the database meta is read once and reused by each
		// helper call, and the vendor is part of the name so each vendor gets its own database.
		final DataSource dataSource = new DataSourceWithMeta(vendor.dataSource("helper_" + vendor));
		SQLUtils.executeDDL(dataSource, "create table item (id int primary key, name varchar(20), kind varchar(10))");
		return dataSource;
	}

	@ParameterizedTest
	@EnumSource(value = VendorDatabase.class, names = {"ORACLE", "SNOWFLAKE"})
	void rowsAreInsertedSelectedAndUpserted(VendorDatabase vendor) {
		final DataSource dataSource = database(vendor);

		SimpleJdbcHelper.insert(dataSource, "item", Map.of("id", 1, "name", "one", "kind", "a"));
		// Row 1 already exists, so only the second map is applied: name becomes ONE and kind stays
		// a. The third map takes effect only on insert, as row 2 shows with kind b.
		SimpleJdbcHelper.upsert(dataSource, "item", Map.of("id", 1), Map.of("name", "ONE"), Map.of("kind", "b"));
		SimpleJdbcHelper.upsert(dataSource, "item", Map.of("id", 2), Map.of("name", "two"), Map.of("kind", "b"));

		assertEquals("ONE a", SimpleJdbcHelper.select(dataSource, "item", Map.of("id", 1), (rs, i) -> rs.getString("name") + " " + rs.getString("kind")));
		assertEquals("two b", SimpleJdbcHelper.select(dataSource, "item", Map.of("id", 2), (rs, i) -> rs.getString("name") + " " + rs.getString("kind")));
	}

	@Test
	void theSqlServerUpsertLocksTheTargetWhileMerging() {
		final BadSqlGrammarException unparsed = assertThrows(BadSqlGrammarException.class, () -> SimpleJdbcHelper.upsert(
				database(VendorDatabase.SQLSERVER), "item", Map.of("id", 1), Map.of("name", "one")));

		// The key is bound in the ON clause, then id and name in the insert and name again in the
		// update, four placeholders in all.
		assertEquals("merge item with(HOLDLOCK) using (values(1))as s(f) on (item.id = ?)"
				+ " when not matched then insert (id, name) values(?, ?) when matched then update set name = ?;", unparsed.getSql());
	}
}
