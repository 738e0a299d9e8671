/*
 * Holds a schema name, table name and filter value as an immutable DataFilter; the constructor
 * rejects any null argument with a NullPointerException, and only the schema name is readable
 * outside this package.
 */
package com.drarara.commons.sql.oracle.admin.dpump;

import com.google.common.base.Preconditions;
import com.drarara.commons.sql.admin.DataFilter;
import com.drarara.commons.util.annotations.ParametersAndReturnValuesAreNonnullByDefault;

@ParametersAndReturnValuesAreNonnullByDefault
public class OracleDataFilter implements DataFilter {

    private final String schemaName;
    private final String tableName;
    private final String value;

    public OracleDataFilter(final String pSchemaName, final String pTableName,
        final String pValue) {
        this.schemaName = Preconditions.checkNotNull(pSchemaName);
        this.tableName = Preconditions.checkNotNull(pTableName);
        this.value = Preconditions.checkNotNull(pValue);
    }

    public String getSchemaName() {
        return this.schemaName;
    }

    /**
     * Package-private, like getValue, so only code in this package reads the table name and the
     * value.
     */
    String getTableName() {
        return this.tableName;
    }

    String getValue() {
        return this.value;
    }
}
