package ols.microsoft.com.shiftr.network.commands;

/**
 * The schedules of a team. The app does not send it.
 */
public class GetSchedules {

    public static class JsonResponse {
    }
}
