/*
 * Holds what is needed to restore a schema from Data Pump dumps: its own copy of the dump file
 * list, the schema the dumps came from, and an optional source tablespace that is set after
 * construction.
 */
package com.drarara.commons.sql.oracle.admin;

import com.drarara.commons.sql.admin.SchemaSnapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataPumpSnapshot implements SchemaSnapshot {
	private List<File> mDMPFiles = new ArrayList<>();
	private String mOriginalSchema;
	private String mOriginalTableSpace;

	public DataPumpSnapshot(List<File> dmpFiles, String originalSchema) {
		// The caller's list is copied, so later changes to it do not show here. getDMPFiles
		// returns this internal list itself.
		mDMPFiles.addAll(dmpFiles);
		mOriginalSchema = originalSchema;
	}

	public void setOriginalTableSpace(String originalTableSpace) {
		mOriginalTableSpace = originalTableSpace;
	}

	public List<File> getDMPFiles() {
		return mDMPFiles;
	}

	public String getOriginalSchema() {
		return mOriginalSchema;
	}

	public String getOriginalTableSpace() {
	    return mOriginalTableSpace;
	}
}
