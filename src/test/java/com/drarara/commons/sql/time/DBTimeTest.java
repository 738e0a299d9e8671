/*
 * Checks that the time providers and the UTC clocks read the current time from the database. It
 * also checks that a failing database reaches callers as an unchecked exception.
 */
package com.drarara.commons.sql.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.commons.sql.PostgreSQL;
import com.drarara.commons.sql.datasource.ThrowingSQLExceptionDataSource;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

class DBTimeTest {

	/**
	 * The database clock and the JVM clock can differ slightly, so anything within 60 000 ms
	 * either way counts as now.
	 */
	private static void assertNow(long millis) {
		assertTrue(Math.abs(millis - System.currentTimeMillis()) < 60_000, () -> "not now: " + millis);
	}

	@Test
	void providersAndClocksGiveTheDatabaseTime() {
		assertNow(new DBTimeProvider(PostgreSQL.TRANSACTIONAL).currentTimeMillis());
		assertNow(new DBCurrentDateProvider(PostgreSQL.AUTOCOMMIT).getCurrentDate().getTime());

		final Clock clock = UtcDbClock.createDbClock(PostgreSQL.AUTOCOMMIT);
		assertNow(clock.millis());
		assertEquals(ZoneOffset.UTC, clock.getZone());
		// Asking for UTC gives back the same clock, while any other zone is expected to be
		// refused.
		assertSame(clock, clock.withZone(ZoneOffset.UTC));
		assertThrows(UnsupportedOperationException.class, () -> clock.withZone(ZoneId.of("Europe/Paris")));

		final Clock synchronizedClock = UtcDbClock.createDbSyncrhonizedClock(PostgreSQL.AUTOCOMMIT);
		assertNow(synchronizedClock.instant().toEpochMilli());
		assertEquals(ZoneOffset.UTC, synchronizedClock.getZone());
	}

	@Test
	void aFailingDatabaseEndsInAnUncheckedError() {
		final ThrowingSQLExceptionDataSource down = new ThrowingSQLExceptionDataSource("down");

		// The checked SQLException from the failing data source is expected to come out as a
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> new DBTimeProvider(down).currentTimeMillis());
		assertThrows(RuntimeException.class, () -> new DBCurrentDateProvider(down).getCurrentDate());
		// A null data source is refused when the provider is built, not on first use.
		assertThrows(IllegalArgumentException.class, () -> new DBCurrentDateProvider(null));
	}
}
