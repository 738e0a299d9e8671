package com.drarara.commons.util.io;

import java.io.InputStream;

/**
 * Loads resources through a class, so a relative name is resolved against that class's package.
 */
public class ClassBasedResourceLoader implements ResourceLoader {

    private final Class<?> loadingClass;

    public ClassBasedResourceLoader(Class<?> loadingClass) {
        this.loadingClass = loadingClass;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        // A name starting with "/" is resolved from the classpath root instead.
        return loadingClass.getResourceAsStream(name);
    }
}
