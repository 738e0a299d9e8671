/**
 * Makes parameters and return values in this package non-null by default.
 */
@ParametersAndReturnValuesAreNonnullByDefault
package com.drarara.commons.sql.pagination;

import com.drarara.commons.util.annotations.ParametersAndReturnValuesAreNonnullByDefault;
