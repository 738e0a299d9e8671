package com.drarara.commons.sql.oracle.admin.dpump;

/**
 * Metadata Filter.
 */
public class MetaDataFilter {

    private final MetaDataFilterType mFilterType;

    private final String mValue;

    /**
     * May be null; the runner then leaves the object path argument out of the METADATA_FILTER
     * call.
     */
    private final String mObjectPath;

    /**
     * Constructor.
     *
     * @param pType Filter Type.
     * @param pValue Filter value.
     * @param pObjectPath Value of the object_path parameter of the
     *           metadata_filter procedure.
     */
    public MetaDataFilter(MetaDataFilterType pType, String pValue,
                          String pObjectPath) {
        // Values are not checked here; a null type fails only when the runner reads its name.
        mFilterType = pType;
        mValue = pValue;
        mObjectPath = pObjectPath;
    }

    /**
     * Returns the metadata filter type.
     *
     * @return the metadata filter type.
     */
    public MetaDataFilterType getFilterType() {
        return mFilterType;
    }

    /**
     * Returns the filter value.
     *
     * @return the filter value.
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Returns the value of the object_path parameter of the metadata_filter
     * procedure.
     *
     * @return the value of the object_path parameter of the metadata_filter
     *         procedure.
     */
    public String getObjectPath() {
        return mObjectPath;
    }

}
