package ols.microsoft.com.shiftr.network.commands;

/**
 * Sets the locale of the signed in user.
 */
public class UpdateUserLocale {

    public static class JsonRequest {
        public String locale;

        public JsonRequest(String locale) {
            this.locale = locale;
        }
    }

    public static class JsonResponse {
    }
}
