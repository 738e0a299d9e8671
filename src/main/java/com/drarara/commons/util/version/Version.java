package com.drarara.commons.util.version;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A dotted version number such as 1.0.0; versions are equal when all their numbers are.
 */
public final class Version {

    private final int[] numbers;

    private Version(int[] numbers) {
        this.numbers = numbers;
    }

    /**
     * @throws NumberFormatException if a part between the dots is not a number
     */
    public static Version parseVersion(String version) {
        // Trailing zeros count, so "1.0" and "1.0.0" are not equal; an empty part, as in "1..2",
        // throws NumberFormatException.
        return new Version(Arrays.stream(version.trim().split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Version && Arrays.equals(numbers, ((Version) other).numbers);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(numbers);
    }

    @Override
    public String toString() {
        return Arrays.stream(numbers).mapToObj(Integer::toString).collect(Collectors.joining("."));
    }
}
