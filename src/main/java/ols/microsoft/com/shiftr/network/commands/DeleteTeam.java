package ols.microsoft.com.shiftr.network.commands;

/**
 * Deletes a team. The app does not send it.
 */
public class DeleteTeam {

    public static class JsonRequest {
    }

    public static class JsonResponse {
    }
}
