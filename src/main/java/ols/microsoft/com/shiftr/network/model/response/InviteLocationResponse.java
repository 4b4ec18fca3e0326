package ols.microsoft.com.shiftr.network.model.response;

/**
 * An invite for a phone number and the region that holds it.
 */
public class InviteLocationResponse {
    public String inviteCode;
    public RegionResponse region;
}
