package com.drarara.commons.util.io;

import java.io.InputStream;

/**
 * Opens resources by name.
 */
public interface ResourceLoader {

    /**
     * @return the opened resource, which the caller closes, or null when there is none of that name
     */
    InputStream getResourceAsStream(String name);
}
