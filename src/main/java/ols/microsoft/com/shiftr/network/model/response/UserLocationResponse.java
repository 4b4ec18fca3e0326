package ols.microsoft.com.shiftr.network.model.response;

/**
 * An account for a phone number and the region that holds it.
 */
public class UserLocationResponse {
    public String email;
    public RegionResponse region;
}
