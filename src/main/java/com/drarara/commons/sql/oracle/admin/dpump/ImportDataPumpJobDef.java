package com.drarara.commons.sql.oracle.admin.dpump;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adds schema, table, tablespace and datafile remaps, which only the import runner writes as
 * METADATA_REMAP calls.
 */
public class ImportDataPumpJobDef extends DataPumpJobDef {

    /**
     * Immutable in use: its fields are set once in the constructor and no setters exist.
     */
    public static class MetaDataRemap {

        private String mOldValue;

        private MetaDataRemapType mType;

        private String mNewValue;

        /**
         * Constructor.
         *
         * @param pType Type.
         * @param pOldValue old value.
         * @param pNewValue new value.
         */
        public MetaDataRemap(MetaDataRemapType pType, String pOldValue,
                             String pNewValue) {
            mType = pType;
            mOldValue = pOldValue;
            mNewValue = pNewValue;
        }

        /**
         * Returns the MetaData remapping type.
         *
         * @return the MetaData remapping type
         */
        public MetaDataRemapType getType() {
            return mType;
        }

        /**
         * Returns the metadata value to search in the dump file.
         *
         * @return the metadata value to search in the dump file.
         */
        public String getOldValue() {
            return mOldValue;
        }

        /**
         * Returns the metadata value to put.
         *
         * @return the metadata value to put.
         */
        public String getNewValue() {
            return mNewValue;
        }

    }

    /**
     * Remaps are written to the job in the order they were added.
     */
    private List<MetaDataRemap> mMetaDataRemaps = new ArrayList<MetaDataRemap>();

    /**
     * Add a metadata remap.
     *
     * @param type Remap Type.
     * @param pOldValue Old value.
     * @param pNewValue New value.
     */
    public MetaDataRemap addMetaDataRemap(MetaDataRemapType type, String pOldValue, String pNewValue) {
        // Duplicates are kept, and each one produces its own METADATA_REMAP call.
        final MetaDataRemap obj = new MetaDataRemap(type, pOldValue, pNewValue);
        mMetaDataRemaps.add(obj);
        return obj;
    }


    /**
     * Returns Metadata remapping.
     *
     * @see Collections#unmodifiableList(List)
     *
     * @return an unmodifiable view of the metadata remaps.
     */
    public List<MetaDataRemap> getMetaDataRemaps() {
        // A read-only view over the live list, so remaps added later show through it.
        return Collections.unmodifiableList(mMetaDataRemaps);
    }


}
