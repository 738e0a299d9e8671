/*
 * Wraps a schema origin as one call: each factory returns a lambda forwarding copyTo to the
 * matching DBAdmin.copySchema overload.
 */
package com.drarara.commons.sql.admin;

public interface SchemaSource {

    static SchemaSource fromSnapshot(SchemaSnapshot snapshot) {
        return (dbAdmin, targetUserName) -> dbAdmin.copySchema(snapshot, targetUserName);
    }

    static SchemaSource fromDbSchema(String sourceSchemaName) {
        return (dbAdmin, targetUserName) -> dbAdmin.copySchema(sourceSchemaName, targetUserName);
    }

    void copyTo(DBAdmin dbAdmin, String targetUserName);
}
