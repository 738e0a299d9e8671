/*
 * Base for the per-database admins: it holds the SQL dialect, a logger and a random-password
 * helper, and supplies defaults for the optional DBAdmin operations. Remote links, every
 * copySchema overload, export and import throw by default, so a subclass overrides only what its
 * database supports. restoreSchema is built from createUserWithSchema followed by
 * copySchema(snapshot, ...), so it completes only where a subclass supplies both.
 */
package com.drarara.commons.sql.admin;

import com.drarara.commons.sql.meta.SQLDialect;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDBAdmin implements DBAdmin {
    /**
     * Named after the runtime class, so log lines show the concrete subclass, for example
     * PostgreSQLAdmin.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * One generator shared by all instances; SecureRandom may be used from several threads at
     * once.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SQLDialect dialect;

    public AbstractDBAdmin(SQLDialect dialect) {
        this.dialect = dialect;
    }

    public SQLDialect getDialect() {
        return dialect;
    }

    /**
     * A password for a user whose caller gives none: random letters and digits after "Pw1", so that
     * it is a simple SQL name holding an upper-case letter, a lower-case letter and a digit.
     */
    protected static String newRandomPassword() {
        // 128 random bits printed in base 36 take at most 25 characters, because 36^25 exceeds
        // 2^128; leading zeros vanish, so the result runs from "Pw10" (4 characters) to 28
        // characters.
        return "Pw1" + new BigInteger(128, RANDOM).toString(36);
    }

    @Override
    public void restoreSchema(SchemaSnapshot snapshot, String targetUser) {
        // The target user gets a random password, and any existing user and schema are dropped
        // first because RECREATE is passed.
        createUserWithSchema(targetUser, newRandomPassword(), UserExistsStrategy.RECREATE);
        copySchema(snapshot, targetUser);
    }

    @Override
    public void createRemoteLink(String name, String host, int port, String sid, String user, String password) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void dropRemoteLink(String name) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void copySchema(SchemaSnapshot snapshot, String targetUser) {
        // Unlike the other defaults this throws a plain RuntimeException, so a caller catching
        // only UnsupportedOperationException will not catch it.
        throw new RuntimeException("Not Supported");
    }


    @Override
    public void copySchema(String sourceUser, String targetUser) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void copySchema(
            String sourceUser,
            @Nullable String sourceRemoteLink,
            String targetUser,
            @Nullable String targetRemoteLink) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void copySchema(
            String sourceUser,
            @Nullable String sourceRemoteLink,
            String targetUser,
            @Nullable String targetRemoteLink,
            List<DataFilter> dataFilters) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void exportSchema(String sourceUser, Path toFile, List<DataFilter> dataFilters) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void importSchema(String targetUser, Path fromFile) {
        throw new UnsupportedOperationException("Not supported");
    }
}
