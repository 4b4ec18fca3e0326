package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.RegionResponse;

/**
 * Locates the ticket's user: its tenant and the region whose service url serves it.
 */
public class LocateUser {

    public static class JsonResponse {
        public String upn;
        public String tenantId;
        public RegionResponse region;
    }
}
