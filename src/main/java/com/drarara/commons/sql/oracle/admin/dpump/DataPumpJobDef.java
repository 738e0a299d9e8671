package com.drarara.commons.sql.oracle.admin.dpump;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Common settings for export and import jobs; the runner rejects a job whose directory is null or
 * whose dump file list is empty.
 */
public abstract class DataPumpJobDef {

    private String mDirectory;
    /**
     * Kept as one list that the setters clear and refill, so a list handed in by a caller is
     * copied, never kept.
     */
    private List<String> mDumpFiles = new ArrayList<>();
    @Nullable
    private String remoteLink;
    private String mLogFile;
    /**
     * SCHEMA unless set; its name is passed as the mode argument of DBMS_DATAPUMP.OPEN.
     */
    private DataPumpMode mDataPumpMode = DataPumpMode.SCHEMA;
    private List<MetaDataFilter> mMetaDataFilters = new ArrayList<>();
    /**
     * Only the export runner reads these; an import job ignores data filters.
     */
    private List<OracleDataFilter> dataFilters = new LinkedList<>();


    /**
     * Returns the export mode.
     * <p>
     * Default value is {@link DataPumpMode#SCHEMA}.
     *
     * @return the export mode.
     */
    public DataPumpMode getDataPumpMode() {
        return mDataPumpMode;
    }

    /**
     * Set the export mode.
     *
     * @param pDataPumpMode The export mode.
     */
    public void setDataPumpMode(DataPumpMode pDataPumpMode) {
        mDataPumpMode = pDataPumpMode;
    }

    /**
     * Gets the directory object name.
     */
    public String getDirectory() {
        return mDirectory;
    }

    /**
     * Set the directory object name (mandatory)
     *
     * @param pDirectory The directory object name (mandatory)
     */
    public void setDirectory(String pDirectory) {
        mDirectory = pDirectory;
    }

    /**
     * Gets the dump file names (mandatory).
     */
    public List<String> getDumpFiles() {
        // Returns the live list, so changes made through it reach the job.
        return mDumpFiles;
    }

    /**
     * Set the dump file name.
     *
     * @param pDumpFile The dump file name
     */
    public void setDumpFile(String pDumpFile) {
        // Replaces every earlier file with this single one.
        mDumpFiles.clear();
        mDumpFiles.add(pDumpFile);
    }

    public void setDumpFiles(List<String> pDumpFiles) {
        mDumpFiles.clear();
        mDumpFiles.addAll(pDumpFiles);
    }

    public void addDumpFile(String pName) {
        mDumpFiles.add(pName);
    }

    /**
     * Null is written into the OPEN call as a null link, so the job runs against the local
     * database.
     */
    public void setRemoteLink(@Nullable String remoteLink) {
        this.remoteLink = remoteLink;
    }

    @Nullable
    public String getRemoteLink() {
        return this.remoteLink;
    }

    /**
     * Gets the log file name.
     */
    public String getLogFile() {
        return mLogFile;
    }

    /**
     * Set the log file name.
     *
     * @param pLogFile The log file name
     */
    public void setLogFile(String pLogFile) {
        mLogFile = pLogFile;
    }

    /**
     * Add a metadata filter.
     *
     * @param type Filter Type.
     * @param value Filter value.
     * @param objectPath object Path (not mandatory).
     */
    public MetaDataFilter addMetaDataFilter(MetaDataFilterType type, String value, String objectPath) {
        final MetaDataFilter obj = new MetaDataFilter(type, value, objectPath);
        mMetaDataFilters.add(obj);
        return obj;
    }

    /**
     * Return a list containing all filters in the order of their inclusion.
     *
     * @return the list of filters.
     */
    public List<MetaDataFilter> getMetaDataFilters() {
        // Returns the live list, unlike getDataFilters, which returns a copy.
        return mMetaDataFilters;
    }


    /**
     * Add a metadata filter.
     *
     * @param type Filter Type.
     * @param value Filter value.
     */
    public MetaDataFilter addMetaDataFilter(MetaDataFilterType type, String value) {
        return this.addMetaDataFilter(type, value, null);
    }

    /**
     * Add a data filter to apply during an export job.
     *
     * @param dataFilter data filter to add
     */
    public void addDataFilter(OracleDataFilter dataFilter) {
        dataFilters.add(dataFilter);
    }

    /**
     * Return a list containing all data filter to apply during an export job in the order of their inclusion.
     *
     * @return the list of data filter to apply during an export job.
     */
    public List<OracleDataFilter> getDataFilters() {
        // A snapshot: data filters added later are not seen by a list already returned.
        return ImmutableList.copyOf(dataFilters);
    }
}
