/*
 * Turns the tenant-settings response into a holder of external links. fromResponse walks the
 * nested response, converts each entry and keeps only the ones that convert, and getLinks returns
 * the list the object was built with.
 */
package microsoft.com.shiftr.model;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.network.commands.GetPublicTenantSettings;
import ols.microsoft.com.shiftr.network.model.response.ExternalLinkResponse;

public class ExtensibilityLinks {
    private List<ExternalLink> mLinks;

    public ExtensibilityLinks(List<ExternalLink> links) {
        mLinks = links;
    }

    /**
     * A null response, null tenantSettings or null link list each yield an empty, non-null list
     * rather than null.
     */
    public static ExtensibilityLinks fromResponse(GetPublicTenantSettings.JsonResponse response) {
        List<ExternalLink> externalLinks = new ArrayList<>();

        if (response
                        != null && response.tenantSettings != null
                && response.tenantSettings.extensibilityLinks != null) {
            for (ExternalLinkResponse linkResponse
                    : response.tenantSettings.extensibilityLinks) {
                ExternalLink externalLink = ExternalLink.fromResponse(linkResponse);
                if (externalLink != null) {
                    externalLinks.add(externalLink);
                }
            }
        }

        return new ExtensibilityLinks(externalLinks);
    }

    public List<ExternalLink> getLinks() {
        return mLinks;
    }
}
