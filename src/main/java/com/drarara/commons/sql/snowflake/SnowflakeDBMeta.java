/*
 * Meta for Snowflake databases, which reads and binds values exactly as the driver gives them.
 */
package com.drarara.commons.sql.snowflake;

import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.meta.DBType;
import com.drarara.commons.sql.std.PassThroughReader;
import com.drarara.commons.sql.std.PassThroughWriter;

public class SnowflakeDBMeta extends DBMeta {

	public SnowflakeDBMeta(final String pProductName, final String pProductVersion) {
		// Pass-through reader and writer, so no Snowflake-specific conversion happens on read or
		// bind.
		super(DBType.SNOWFLAKE, pProductName, pProductVersion, new PassThroughReader(), new PassThroughWriter());
	}

}
