package com.drarara.commons.util.lang;

/**
 * Typed reads of system properties.
 */
public final class SystemProperties {

    private SystemProperties() {
    }

    /**
     * The property read as a boolean ("true" in any case), or the default when it is not set.
     */
    public static boolean booleanProp(String name, boolean defaultValue) {
        final String value = System.getProperty(name);
        // Any set value other than "true", ignoring case, gives false, even an empty one; the
        // default applies only when unset.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * The property, or null when it is not set.
     */
    public static String stringProp(String name) {
        return System.getProperty(name);
    }
}
