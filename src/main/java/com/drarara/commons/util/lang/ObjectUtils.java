package com.drarara.commons.util.lang;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Natural order, null before any value.
     */
    public static <T extends Comparable<? super T>> int defaultCompare(T a, T b) {
        if (a == null || b == null) {
            // Two nulls compare equal; otherwise the null one sorts first.
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * The exact value of the number; a float or double is taken by its decimal text, so 0.1f
     * gives 0.1.
     */
    public static BigDecimal numberToBigDecimal(Number number) {
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        } else if (number instanceof BigInteger) {
            return new BigDecimal((BigInteger) number);
        } else if (number instanceof Long || number instanceof Integer || number instanceof Short
                || number instanceof Byte) {
            // Integral types convert exactly through long.
            return BigDecimal.valueOf(number.longValue());
        }
        // Float, double and any other Number go through toString; NaN or infinity throws
        // NumberFormatException.
        return new BigDecimal(number.toString());
    }
}
