/*
 * Holds two values of any types, fixed when the pair is made through the static factory; neither
 * value is checked, so either may be null.
 */
package com.drarara.commons.util.lang;

/**
 * Two values held together.
 */
public final class Pair<L, R> {

    private final L left;
    private final R right;

    private Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Pair<L, R> create(L left, R right) {
        return new Pair<>(left, right);
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
