package com.drarara.commons.util.time;

import java.util.Date;

/**
 * A source of the current date.
 */
public interface CurrentDateProvider {

    /**
     * The current moment as a mutable java.util.Date.
     */
    Date getCurrentDate();
}
