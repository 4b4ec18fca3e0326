package ols.microsoft.com.shiftr.network.model.response;

/**
 * A link the tenant adds to the app's menu.
 */
public class ExternalLinkResponse {
    public String url;
    public String title;
}
