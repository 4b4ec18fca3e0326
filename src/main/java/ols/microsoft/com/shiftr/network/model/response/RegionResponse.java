package ols.microsoft.com.shiftr.network.model.response;

/**
 * A region of the service and the url that serves it.
 */
public class RegionResponse {
    public String id;
    public String serviceUrl;
}
