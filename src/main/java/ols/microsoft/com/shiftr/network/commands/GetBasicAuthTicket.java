package ols.microsoft.com.shiftr.network.commands;

/**
 * A test ticket for a user name and password. The app does not send it.
 */
public class GetBasicAuthTicket {

    public static class JsonResponse {
    }
}
