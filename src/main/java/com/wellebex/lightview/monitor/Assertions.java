package com.wellebex.lightview.monitor;

import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Helpers for asserting or assuming that values are non-null or conditions hold.
 */
public class Assertions {

    /**
     * Asserts that the provided value is not null, throwing an {@link AssertionError} otherwise.
     *
     * @param nullable The nullable value.
     * @param <T>      The type of the value.
     * @return The provided value.
     */
    public static <T> T assertNotNull(@Nullable T nullable) {
        if (nullable == null) {
            // A bare AssertionError with no message.
            throw new AssertionError();
        }
        return nullable;
    }

    /**
     * Asserts that the provided value is not null, throwing an {@link AssertionError} with the given message otherwise.
     *
     * @param nullable The nullable value.
     * @param cause    The cause of the assertion
     * @param <T>      The type of the value.
     * @return The provided value.
     */
    public static <T> T assertNotNullWithMessage(@Nullable T nullable, String cause) {
        if (nullable == null) {
            throw new AssertionError(cause);
        }
        return nullable;
    }

    /**
     * Returns the list item at the given index without further checks.
     *
     * @param list          The list.
     * @param indexToAssume Assumed index of the value.
     * @param <T>           The type of the list.
     * @return The list item.
     */
    public static <T> T getListItem(List<T> list, int indexToAssume) {
        // No check is made here; a bad index fails the same way list.get fails.
        return list.get(indexToAssume);
    }

    /**
     * Asserts that the index is within the list and that the item there is not null.
     *
     * @param list       The list.
     * @param indexToAssume Assumed index of the value.
     * @param <T>        The type of the list.
     * @return The non-null list item.
     */
    public static <T> T getNonNullListItem(List<T> list, int indexToAssume) {
        // The range is checked first, so an out-of-range index gives an AssertionError rather than
        // the list's own exception.
        assertTrue(indexToAssume >= 0 && indexToAssume < list.size());
        return assertNotNull(list.get(indexToAssume));
    }

    /**
     * Returns the map value for the given key without further checks; may be null.
     *
     * @param map          The map.
     * @param keyToAssume Assumed key of the value.
     * @param <K>      The key type of the map.
     * @param <V>      The value type of the map.
     * @return The map value.
     */
    public static <K, V> V getMapValue(Map<K, V> map, K keyToAssume) {
        // Returns null both for a missing key and for a key mapped to null.
        return map.get(keyToAssume);
    }

    /**
     * Asserts that the map contains the key and that its value is not null.
     *
     * @param map       The map.
     * @param keyToAssume Assumed key of the value.
     * @param <K>        The key type of the map.
     * @param <V>        The value type of the map.
     * @return The non-null map value.
     */
    public static <K, V> V getNonNullMapValue(Map<K, V> map, K keyToAssume) {
        // A missing key fails here. A key that is present but mapped to null still fails at
        // assertNotNull below.
        assertTrue(map.containsKey(keyToAssume));
        return assertNotNull(map.get(keyToAssume));
    }

    /**
     * Asserts that the provided condition is true, throwing an {@link AssertionError} otherwise.
     *
     * @param condition The condition.
     */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError();
        }
    }

    /**
     * Asserts that the provided condition is true, throwing an {@link AssertionError} with the given message otherwise.
     *
     * @param condition The condition.
     * @param cause of the assertion.
     */
    public static void assertTrueWithMessage(boolean condition, String cause) {
        if (!condition) {
            throw new AssertionError(cause);
        }
    }

    /**
     * Returns the provided value unchecked.
     *
     * @param nullable The nullable value.
     * @param <T> Type of the value.
     * @return The provided value.
     */
    public static <T> T passNullable(@Nullable T nullable) {
        // No check is made; null passes through unchanged.
        return nullable;
    }

    /**
     * Returns the provided value unchecked.
     *
     * @param nullable The nullable value.
     * @param cause The cause for the assumption.
     * @param <T> Type of the value.
     * @return The provided value.
     */
    public static <T> T passNullableWithMessage(@Nullable T nullable, String cause) {
        // cause is ignored and the value is returned as is.
        return nullable;
    }

    /**
     * Assumes (does not check) that the condition is true.
     *
     * @param condition The condition.
     */
    public static void assumeTrue(@SuppressWarnings("unused") boolean condition) {
    }

    /**
     * Assumes (does not check) that the condition is true.
     *
     * @param condition The condition.
     * @param cause of why the condition is expected to be true.
     */
    public static void assumeTrueWithMessage(@SuppressWarnings("unused") boolean condition,
                                      @SuppressWarnings("unused") String cause) {
    }

    /**
     * Throws an {@code AssertionError} to signal that a bug occurred.
     */
    public static AssertionError fail() {
        // Never returns normally. The AssertionError return type only lets callers write "throw
        // Assertions.fail()" so the compiler treats that path as ending.
        throw new AssertionError();
    }

    /**
     * Throws an {@code AssertionError} with the given message to signal that a bug occurred.
     *
     * @param cause of the assertion.
     */
    public static AssertionError failWithMessage(String cause) {
        throw new AssertionError(cause);
    }

    /**
     * Throws an {@code AssertionError} with the provided cause exception.
     *
     * @param e The cause exception.
     */
    public static AssertionError failWithCause(Exception e) {
        // The given exception becomes the cause of the AssertionError, so its stack trace is kept.
        throw new AssertionError(e);
    }
}
