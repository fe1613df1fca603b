/*
 * String helpers: choosing a singular or plural word by count, and joining array or collection
 * elements, with every join overload ending in the String-separator array version.
 */
package cc.halley.kata;

import java.util.Collection;

public class S {
    public static String plural(int count, String sing, String plur) {
        // Only exactly 1 picks the singular; 0 and negative counts get the plural.
        return (count == 1) ? sing : plur;
    }

    public static String join(String sep, Object[] bits) {
        StringBuilder sb = new StringBuilder();
        String prev = null;
        for (Object bit : bits) {
            // prev is null on the first pass, so separators land only between elements: "a","b"
            // with "," gives "a,b".
            if (prev != null) sb.append(prev);
            prev = sep;
            sb.append((bit == null) ? "(null)" : bit.toString());
        }
        return sb.toString();
    }
    public static String join(String sep, Collection<?> coll) {
        return join(sep, coll.toArray());
    }
    public static String join(char sep, Collection<?> coll) {
        return join(String.valueOf(sep), coll.toArray());
    }

    public static String join(char sep, Object[] bits) {
        return join(String.valueOf(sep), bits);
    }

    // A null separator concatenates the parts without anything in between.
    public static String join(String[] bits) {
        return join(null, bits);
    }

}
