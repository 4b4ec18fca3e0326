package ols.microsoft.com.shiftr.network.commands;

/**
 * The notes of a team. The app does not send it.
 */
public class GetAllNotes {

    public static class JsonResponse {
    }
}
