package com.drarara.commons.sql.spring.jdbc

import org.springframework.jdbc.support.SQLErrorCodes

/**
 * Replacement for the Spring SQL error codes lookup, providing the [SQLErrorCodes]
 * for Microsoft SQL Server, Oracle and PostgreSQL.
 *
 * If another database need to be supported :
 * - Look into `org.springframework.jdbc.support.SQLErrorCodesFactory`
 * - Search for the `standard-sql-error-codes.xml` file in the jar (the
 *   default file used by Spring if neither MSSQL, nor Oracle, nor PostgreSQL are found)
 * - Copy / paste SQL Error codes from there to populate the [SQLErrorCodes] for the database
 *
 */
internal object SqlErrorCodesRegistry {

    /**
     * Keyed by the exact product name string; any other name, including a different casing or a
     * versioned variant, returns null.
     */
    @JvmStatic
    fun get(databaseProductName: String) = errorCodeMap[databaseProductName]

    private val errorCodeMap = mapOf(
        "Microsoft SQL Server" to SQLErrorCodes().apply {
            // Only this entry sets databaseProductName; the other entries rely on the map key
            // alone.
            databaseProductName = "Microsoft SQL Server"
            setBadSqlGrammarCodes("156", "170", "207", "208", "209")
            setPermissionDeniedCodes("229")
            setDuplicateKeyCodes("2601", "2627")
            setDataIntegrityViolationCodes("544", "2628", "8114", "8115")
            setDataAccessResourceFailureCodes("4060")
            setCannotAcquireLockCodes("1222")
            setDeadlockLoserCodes("1205")
        },
        "Oracle" to SQLErrorCodes().apply {
            // Oracle codes are vendor error numbers without the ORA- prefix or leading zeros, so
            // ORA-06550 is listed as "6550".
            setBadSqlGrammarCodes(
                    "900", "903", "904", "917", "936", "942", "17006",
                    /*
                        1. ORA-06550 (including PLS-00306) treated as bad SQL grammar
                        2. ORA-03049 treated as bad SQL grammar
                     */
                    "6550",
                    "3049"
            )
            setInvalidResultSetAccessCodes("17003")
            setDuplicateKeyCodes("1")
            setDataIntegrityViolationCodes("1400", "1722", "2291", "2292")
            setDataAccessResourceFailureCodes("17002", "17447")
            setCannotAcquireLockCodes("54", "30006")
            setCannotSerializeTransactionCodes("8177")
            setDeadlockLoserCodes("60")
        },
        "PostgreSQL" to SQLErrorCodes().apply {
            // PostgreSQL entries are five-character SQLSTATE values rather than vendor error
            // numbers, so this flag makes Spring match them against the SQL state.
            isUseSqlStateForTranslation = true
            setBadSqlGrammarCodes(
                    "03000", "42000", "42601", "42602", "42622", "42804", "42P01"
            )
            // SQLSTATE 21000 is treated as a duplicate key here as well as 23505, so it is not
            // reported as a general integrity violation.
            setDuplicateKeyCodes("21000", "23505")
            setDataIntegrityViolationCodes("23000", "23502", "23503", "23514")
            setDataAccessResourceFailureCodes("53000", "53100", "53200", "53300")
            setCannotAcquireLockCodes("55P03")
            setCannotSerializeTransactionCodes("40001")
            setDeadlockLoserCodes("40P01")
        }
    )
}
