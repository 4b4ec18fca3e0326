package ols.microsoft.com.shiftr.network.commands;

/**
 * The members of a team. The app does not send it.
 */
public class GetMembers {

    public static class JsonResponse {
    }
}
