package com.drarara.commons.util.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map helpers.
 */
public final class MapUtil {

    private MapUtil() {
    }

    /**
     * Builds a mutable map from alternating keys and values, in that order: toMap("A", 1, "B", 2)
     * gives {A=1, B=2}.
     *
     * @throws IllegalArgumentException if the number of arguments is odd
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> toMap(Object... keyValuePairs) {
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("Keys and values must come in pairs");
        }
        // LinkedHashMap keeps argument order; a repeated key keeps its first position but takes
        // the later value.
        final Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            // Unchecked casts: a wrongly typed argument fails only where it is read.
            map.put((K) keyValuePairs[i], (V) keyValuePairs[i + 1]);
        }
        return map;
    }
}
