/*
 * Export job definition adding nothing beyond the shared job settings.
 */
package com.drarara.commons.sql.oracle.admin.dpump;

public class ExportDataPumpJobDef extends DataPumpJobDef {
}
