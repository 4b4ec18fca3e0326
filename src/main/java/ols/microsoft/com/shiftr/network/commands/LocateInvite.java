package ols.microsoft.com.shiftr.network.commands;

/**
 * The region of an invite code. The app does not send it.
 */
public class LocateInvite {

    public static class JsonResponse {
    }
}
