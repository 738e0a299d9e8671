package com.drarara.commons.util.pagination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One page of a larger result: its elements, where it starts, the page size asked for, and
 * whether pages exist before and after it.
 */
public final class DataPage<T> {

    private final List<T> elements;
    /**
     * A long offset fits positions past Integer.MAX_VALUE; limit is the size asked for, so a page
     * may hold fewer elements.
     */
    private final long offset;
    private final int limit;
    private final boolean hasPrevious;
    private final boolean hasNext;

    /**
     * Private so every page goes through the copy in create.
     */
    private DataPage(List<T> elements, long offset, int limit, boolean hasPrevious, boolean hasNext) {
        this.elements = elements;
        this.offset = offset;
        this.limit = limit;
        this.hasPrevious = hasPrevious;
        this.hasNext = hasNext;
    }

    /**
     * The elements, nulls included, are copied, so the page does not change with the given list.
     */
    public static <T> DataPage<T> create(List<T> elements, long offset, int limit, boolean hasPrevious,
            boolean hasNext) {
        // Copied before wrapping, so getElements() is read-only and unaffected by later changes to
        // the argument; a null list throws.
        return new DataPage<>(Collections.unmodifiableList(new ArrayList<>(elements)), offset, limit, hasPrevious, hasNext);
    }

    public List<T> getElements() {
        return elements;
    }

    public long getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public boolean hasPrevious() {
        return hasPrevious;
    }

    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public String toString() {
        return "DataPage [offset=" + offset + ", limit=" + limit + ", hasPrevious=" + hasPrevious + ", hasNext="
                + hasNext + ", elements=" + elements + "]";
    }
}
