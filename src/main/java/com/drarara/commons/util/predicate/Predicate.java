package com.drarara.commons.util.predicate;

/**
 * A test on one value.
 */
public interface Predicate<T> {

    /**
     * True when the value is accepted; ListUtil.filter keeps those elements.
     */
    boolean apply(T object);
}
