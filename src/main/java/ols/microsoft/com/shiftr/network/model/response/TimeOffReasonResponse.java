package ols.microsoft.com.shiftr.network.model.response;

/**
 * A reason members can pick for time off.
 */
public class TimeOffReasonResponse {
    public String id;
    public String tenantId;
    public String teamId;
    public String name;
    public String timeOffReasonType;
    public Boolean isPaid;
    public Integer index;
    public String eTag;
    public boolean isHidden;
    public String state;
    public String iconType;
}
