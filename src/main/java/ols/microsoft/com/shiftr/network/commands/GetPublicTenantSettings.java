package ols.microsoft.com.shiftr.network.commands;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.ExternalLinkResponse;

/**
 * The tenant settings that every user of the tenant may read: its extensibility links.
 */
public class GetPublicTenantSettings {

    public static class TenantSettings {
        public List<ExternalLinkResponse> extensibilityLinks;
    }

    public static class JsonResponse {
        public TenantSettings tenantSettings;
    }
}
