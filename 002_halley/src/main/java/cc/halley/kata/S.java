package cc.halley.kata;

import java.util.Collection;

public class S {
    // a very silly helper function to just handle any plural-isms automatically
    public static String plural(int count, String sing, String plural) {
        // Only a count of exactly 1 picks the singular, so 0 and negative counts get the plural.
        return count == 1 ? sing : plural;
    }

    public static String join(String glue, Object[] bits) {
        StringBuilder sb = new StringBuilder();
        // prev holds the separator to write before the next element and stays null for the first
        // one, so no glue leads the result; an empty array gives "".
        String prev = null;
        for (Object bit : bits) {
            if (prev != null) {
                sb.append(prev);
            }
            prev = glue;
            // Null elements are written as "(null)" rather than skipped.
            if (bit == null) {
                sb.append("(null)");
            } else {
                sb.append(bit.toString());
            }
        }
        return sb.toString();
    }

    public static String join(String glue, Collection<?> bits) {
        return join(glue, bits.toArray());
    }

    public static String join(char glue, Collection<?> bits) {
        return join(String.valueOf(glue), bits.toArray());
    }

    public static String join(char glue, Object[] bits) {
        return join(String.valueOf(glue), bits);
    }

    public static String join(String[] bits) {
        // A null glue keeps prev null, so elements are concatenated directly: {"a","b"} gives
        // "ab".
        return join(null, bits);
    }

}
