package com.drarara.commons.util.lang;

/**
 * Argument checks; each failure throws IllegalArgumentException.
 */
public final class Assert {

    private Assert() {
    }

    public static <T> T assertArgumentNotNull(T argument) {
        // Without a name the message reads "argument must not be null".
        return assertArgumentNotNull(argument, "argument");
    }

    /**
     * @return the argument, so a field can be checked and set in one statement
     */
    public static <T> T assertArgumentNotNull(T argument, String name) {
        if (argument == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        return argument;
    }

    public static void assertArgumentCondition(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertArgumentStrictlyPositive(int argument, String name) {
        // Zero fails as well as negatives; the value goes into the message.
        if (argument <= 0) {
            throw new IllegalArgumentException(name + " must be strictly positive, was " + argument);
        }
    }
}
