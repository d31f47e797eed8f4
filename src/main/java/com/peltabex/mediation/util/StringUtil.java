/*
 * Two static text helpers used without an instance.
 */
package com.peltabex.mediation.util;

import java.util.Collection;

public class StringUtil {

    /** The items' texts with the separator between them; "" for no items. */
    public static String join(Collection<?> items, String separator) {
        StringBuilder joined = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                joined.append(separator);
            }
            // append(Object) writes String.valueOf of the item, so a null item shows as "null";
            // e.g. [1, null] with ", " gives "1, null".
            joined.append(item);
            first = false;
        }
        return joined.toString();
    }

    public static boolean isNullOrEmpty(String text) {
        // Whitespace is not treated as empty: " " returns false.
        return text == null || text.isEmpty();
    }
}
