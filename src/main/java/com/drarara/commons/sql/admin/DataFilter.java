/*
 * Marker type for filters passed to copy and export calls.
 */
package com.drarara.commons.sql.admin;

import com.drarara.commons.util.annotations.ParametersAndReturnValuesAreNonnullByDefault;

@ParametersAndReturnValuesAreNonnullByDefault
public interface DataFilter {

}
