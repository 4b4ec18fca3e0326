/*
 * Builds a batch id from a random UUID string, replacing its last five characters with zeros.
 */
package ols.microsoft.com.shiftr.ratings;

public class IdHelper {

    public static String generateBatchId() {
        String guid = DateHelper.generateUuid();
        return guid.substring(0, guid.length() - 5) + "00000";
    }

}
