package com.miremex.engine;

import java.util.Objects;

/**
 * Array helpers.
 */
public final class UtilitiesArray {

    private UtilitiesArray() {
    }

    /**
     * Returns true if the array (may be null) contains an element equal to the value
     */
    public static boolean arrayContains(String[] array, String value) {
        if (array == null) {
            return false;
        }
        for (String s : array) {
            if (Objects.equals(s, value)) {
                return true;
            }
        }
        return false;
    }
}
