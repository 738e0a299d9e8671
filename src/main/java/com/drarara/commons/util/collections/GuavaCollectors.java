package com.drarara.commons.util.collections;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Stream collectors building Guava immutable collections.
 */
public final class GuavaCollectors {

    private GuavaCollectors() {
    }

    /**
     * Collects in encounter order; Guava's collector throws NullPointerException on a null
     * element.
     */
    public static <T> Collector<T, ?, ImmutableList<T>> toImmutableList() {
        return ImmutableList.toImmutableList();
    }

    /**
     * Fails on a duplicate key or a null key or value, as {@link ImmutableMap} does.
     */
    public static <T, K, V> Collector<T, ?, ImmutableMap<K, V>> toImmutableMap(
            Function<? super T, ? extends K> keyFunction, Function<? super T, ? extends V> valueFunction) {
        return ImmutableMap.toImmutableMap(keyFunction, valueFunction);
    }
}
