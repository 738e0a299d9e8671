/*
 * Handles one SQLResultSet row per call, and the status object lets it request a stop.
 */
package com.drarara.commons.sql;

public interface ISQLRowProcessor {

  interface RSProcessingStatus {
    void stopProcessing();
  }

  void processRow(SQLResultSet rs, RSProcessingStatus status);

}
