// Stands in for the maker's shared helper library (sharedhelperutils): its string comparison helper.
package ols.microsoft.com.sharedhelperutils.text;

public class StringHelper {

    /**
     * Null-safe equality: two nulls are equal, a null and a string are not.
     */
    public static boolean areEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
