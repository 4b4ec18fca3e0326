package ols.microsoft.com.shiftr.network.commands;

/**
 * Searches the corporate address list. The app does not send it.
 */
public class SearchGal {

    public static class JsonResponse {
    }
}
