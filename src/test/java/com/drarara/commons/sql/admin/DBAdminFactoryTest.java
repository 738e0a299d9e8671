/*
 * Checks that DBAdminFactory picks the admin class from the database it is given, and throws for a
 * database it has no admin for.
 */
package com.drarara.commons.sql.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.commons.sql.oracle.admin.OracleAdmin;
import com.drarara.stubs.VendorDatabase;

import java.util.Map;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class DBAdminFactoryTest {

	@Test
	void eachDatabaseTypeGetsItsAdmin() {
		final Map<VendorDatabase, Class<?>> admins = Map.of(VendorDatabase.ORACLE, OracleAdmin.class,
				VendorDatabase.SQLSERVER, SQLServerAdmin.class, VendorDatabase.SNOWFLAKE, SnowflakeAdmin.class);
		admins.forEach((vendor, adminClass) -> {
			final DataSource dataSource = vendor.dataSource("admin_" + vendor);
			final DBAdmin admin = DBAdminFactory.createDBAdmin(dataSource, "sa");
			assertEquals(adminClass, admin.getClass());
			// The admin's data source is compared with the given one for every vendor but SQL
			// Server.
			if (vendor != VendorDatabase.SQLSERVER) {
				assertSame(dataSource, admin.getAdminDataSource());
			}
		});

		// An H2 in-memory database is a type the factory has no admin for, and any
		// RuntimeException is accepted.
		final JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL("jdbc:h2:mem:admin_unknown");
		assertThrows(RuntimeException.class, () -> DBAdminFactory.createDBAdmin(h2, "sa"));
	}
}
