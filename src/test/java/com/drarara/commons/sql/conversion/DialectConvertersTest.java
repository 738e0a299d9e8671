/*
 * Checks the date, UUID and boolean converters of the PostgreSQL, Oracle and SQL Server dialects
 * in both directions, feeding some of them values read from PostgreSQL. The Oracle and SQL Server
 * dialects are taken straight from DBType, while the PostgreSQL one is detected from its data
 * source.
 */
package com.drarara.commons.sql.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.commons.sql.PostgreSQL;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.meta.DBType;
import com.drarara.commons.sql.meta.SQLDialect;

import java.sql.Date;
import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.Test;

@SuppressWarnings("unchecked")
class DialectConvertersTest {

	private static Object query(String sql) {
		return SQLUtils.execute(PostgreSQL.TRANSACTIONAL, c -> SQLUtils.querySingleValue(c, sql));
	}

	@Test
	void datesAreReadAsLocalDates() {
		// The date converter reads JDBC dates as LocalDate and writes java.sql.Date, and null
		// passes through unchanged both ways.
		final IDBConverter<Object, LocalDate> dates = DBMeta.getDialect(PostgreSQL.TRANSACTIONAL).dateConverter();

		assertEquals(LocalDate.of(2024, 2, 29), dates.convertFromDB(query("select date '2024-02-29'"), LocalDate.class));
		assertEquals(Date.valueOf("2024-02-29"), dates.convertToDB(LocalDate.of(2024, 2, 29)));
		assertNull(dates.convertFromDB(query("select cast(null as date)"), LocalDate.class));
		assertNull(dates.convertToDB(null));
	}

	@Test
	void oracleKeepsUuidsAsSixteenBytesAndBooleansAsOneCharacter() {
		final SQLDialect oracle = DBType.ORACLE.getDialect();
		final UUID uuid = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");

		// PostgreSQL returns the decoded hex as a 16-byte array, the raw form Oracle's converter
		// reads, and the hex digits are those of the UUID.
		assertEquals(uuid, oracle.uuidConverter().convertFromDB(query("select decode('0123456789abcdef0123456789abcdef', 'hex')"), UUID.class));
		assertEquals(uuid, oracle.uuidConverter().convertFromDB(oracle.uuidConverter().convertToDB(uuid), UUID.class));
		// A 15-byte array, one short, fails to convert.
		assertThrows(RuntimeException.class, () -> oracle.uuidConverter().convertFromDB(new byte[15], UUID.class));
		// Oracle writes true as the string 1, reads null back as false, and writes null as null.
		assertEquals("1", oracle.booleanConverter().convertToDB(true));
		assertTrue((Boolean) oracle.booleanConverter().convertFromDB("1", Boolean.class));
		assertFalse((Boolean) oracle.booleanConverter().convertFromDB(null, Boolean.class));
		assertNull(oracle.booleanConverter().convertToDB(null));
	}

	@Test
	void sqlServerKeepsUuidsAsUpperCaseTextAndBooleansAsBits() {
		final SQLDialect sqlServer = DBType.SQLSERVER.getDialect();
		final UUID uuid = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");

		// SQL Server's converter writes the UUID as upper-case text and reads that text back.
		assertEquals("01234567-89AB-CDEF-0123-456789ABCDEF", sqlServer.uuidConverter().convertToDB(uuid));
		assertEquals(uuid, sqlServer.uuidConverter().convertFromDB("01234567-89AB-CDEF-0123-456789ABCDEF", UUID.class));
		assertEquals(1, sqlServer.booleanConverter().convertToDB(true));
		assertTrue((Boolean) sqlServer.booleanConverter().convertFromDB(1, Boolean.class));
		// An integer other than 1, here 2, reads as false, while null stays null, unlike Oracle's
		// reader.
		assertFalse((Boolean) sqlServer.booleanConverter().convertFromDB(2, Boolean.class));
		assertNull(sqlServer.booleanConverter().convertToDB(null));
		assertNull(sqlServer.booleanConverter().convertFromDB(null, Boolean.class));
	}
}
