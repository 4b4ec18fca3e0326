package ols.microsoft.com.shiftr.network.commands;

/**
 * The tags of a team. The app does not send it.
 */
public class GetAllTags {

    public static class JsonResponse {
    }
}
