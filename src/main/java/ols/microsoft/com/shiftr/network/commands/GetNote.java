package ols.microsoft.com.shiftr.network.commands;

/**
 * One note of a team. The app does not send it.
 */
public class GetNote {

    public static class JsonResponse {
    }
}
