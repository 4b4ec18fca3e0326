package ols.microsoft.com.shiftr.network.commands;

/**
 * Creates a team. The app does not send it.
 */
public class CreateTeam {

    public static class JsonRequest {
    }

    public static class JsonResponse {
    }
}
