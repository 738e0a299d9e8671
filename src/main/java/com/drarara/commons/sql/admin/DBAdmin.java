/*
 * Contract for administering a database server where each user owns a schema of its own name:
 * creating, checking and dropping such users, granting access, ending sessions, and copying,
 * exporting or importing schemas. Implementations are obtained from DBAdminFactory, and a
 * SchemaSource can route a copy through any of them.
 */
package com.drarara.commons.sql.admin;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;
import javax.sql.DataSource;

public interface DBAdmin {

    /**
     * What createUserWithSchema does when the user already exists: in the shown implementations,
     * KEEP returns at once, RECREATE drops and recreates, and KILL_AND_RECREATE ends the user's
     * sessions before the drop.
     */
    public enum UserExistsStrategy {
        KEEP,
        RECREATE,
        KILL_AND_RECREATE
    }

    boolean dropUserAndSchemaCascade(String user, boolean kill);

    boolean dropUserAndSchemaCascade(String user);

    boolean doesUserExists(String user);

    void createRemoteLink(String name, String host, int port, String sid, String user, String password);

    void dropRemoteLink(String name);

    void flushExecutionPlanCache();

    void createUserWithSchema(String user, String password, UserExistsStrategy strategy);

    void grantSchemaExecuteToUser(String schema, String user);

    int killAllUserSessions(String user, boolean kill);


    void restoreSchema(SchemaSnapshot snapshot, String targetUser);

    void copySchema(SchemaSnapshot snapshot, String targetUser);

    void copySchema(String sourceUser, String targetUser);

    void copySchema(String sourceUser, @Nullable String sourceRemoteLink, String targetUser,
                    @Nullable String targetRemoteLink);

    void copySchema(String sourceUser, @Nullable String sourceRemoteLink, String targetUser,
                    @Nullable String targetRemoteLink, List<DataFilter> dataFilters);

    void exportSchema(String schemaName, Path toFile, List<DataFilter> dataFilters);

    void importSchema(String schemaName, Path fromFile);

    public DataSource getAdminDataSource();
}
