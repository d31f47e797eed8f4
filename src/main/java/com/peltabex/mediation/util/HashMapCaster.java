package com.peltabex.mediation.util;

import java.util.Map;

/**
 * Reads numbers out of a map of texts, as the server sends an adapter's values.
 */
public class HashMapCaster {
    private final Map<String, String> values;

    public HashMapCaster(Map<String, String> values) {
        this.values = values;
    }

    /** The value as an int; 0 when it is missing or not a number. */
    public int getInt(String key) {
        try {
            // A missing key throws a NullPointerException at trim(). It is caught and read as 0,
            // like "12a" or a value past int range. For example, " 7 " gives 7.
            return Integer.parseInt(values.get(key).trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    /** The comma-separated ints of the value; empty when it is missing or blank. */
    public int[] getIntArray(String key) {
        String value = values.get(key);
        if (value == null || value.trim().isEmpty()) {
            return new int[0];
        }
        // Unlike getInt, a part that is not a number throws a NumberFormatException. "3, 5,8"
        // gives {3, 5, 8}, and "1,2," gives {1, 2} because split drops trailing empties, but
        // "1,,2" throws.
        String[] parts = value.split(",");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i].trim());
        }
        return numbers;
    }
}
