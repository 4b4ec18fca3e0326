package ols.microsoft.com.shiftr.network.model.notification;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.TimeOffReasonResponse;

/**
 * Payload of a time_off_reasons_updated notification. Any of the three lists may be absent.
 */
public class UpdateTimeOffReasonsNotification {
    public List<TimeOffReasonResponse> timeOffReasonsAdded;
    public List<TimeOffReasonResponse> timeOffReasonsUpdated;
    public List<TimeOffReasonResponse> timeOffReasonsDeleted;
}
