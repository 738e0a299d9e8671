package com.drarara.commons.util.collections;

import com.drarara.commons.util.predicate.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * List helpers; each returns a new list and leaves its argument unchanged.
 */
public final class ListUtil {

    private ListUtil() {
    }

    /**
     * The elements the predicate accepts, in their order in the list.
     */
    public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
        // Always a fresh ArrayList, even when every element is accepted, so the caller may change
        // it freely.
        final List<T> result = new ArrayList<>();
        for (T element : list) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * The elements in their natural order.
     */
    public static <T extends Comparable<? super T>> List<T> sortedCopy(Collection<T> collection) {
        final List<T> result = new ArrayList<>(collection);
        // Collections.sort is stable, so equal elements keep their iteration order; a null element
        // throws NullPointerException.
        Collections.sort(result);
        return result;
    }
}
