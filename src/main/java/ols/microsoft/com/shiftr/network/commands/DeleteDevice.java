package ols.microsoft.com.shiftr.network.commands;

/**
 * Deletes this device's sync queue on the service.
 */
public class DeleteDevice {

    public static class JsonResponse {
    }
}
