/*
 * Holds one time-off reason row and builds reasons from server TimeOffReasonResponse objects, one
 * per response, copying every field and putting the response id into serverId. Two helpers give
 * what is shown for a reason: getDisplayName falls back to a generic label when there is no name,
 * and getIconText always gives the same glyph.
 */
package microsoft.com.shiftr.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.network.model.response.TimeOffReasonResponse;

/**
 * A reason members can pick for time off, such as "Vacation". Hidden reasons stay stored for the
 * shifts and requests that name them.
 */
public class TimeOffReason {

    /**
     * Set from the response's id, so it holds the server's identifier for the reason.
     */
    private String serverId;
    private String tenantId;
    /**
     * Nullable, unlike isHidden: a reason whose paid state was never given keeps null rather than
     * false.
     */
    private Boolean isPaid;
    private String name;
    private String timeOffReasonType;
    /**
     * Copied unchanged from the response; nothing in this class reads or sorts by it.
     */
    private Integer index;
    private String teamId;
    private String eTag;
    /**
     * A primitive, so a reason built by the no-argument constructor starts as not hidden.
     */
    private boolean isHidden;
    private String state;
    private String iconType;

    private transient DaoSession daoSession;
    /**
     * Set through setDaoSession; null until a DAO attaches the reason or when given a null
     * session.
     */
    private transient TimeOffReasonDao timeOffReasonDao;

    public TimeOffReason() {
    }

    public TimeOffReason(String serverId, String tenantId, Boolean isPaid, String name, String timeOffReasonType, Integer index, String teamId, String eTag, boolean isHidden, String state, String iconType) {
        this.serverId = serverId;
        this.tenantId = tenantId;
        this.isPaid = isPaid;
        this.name = name;
        this.timeOffReasonType = timeOffReasonType;
        this.index = index;
        this.teamId = teamId;
        this.eTag = eTag;
        this.isHidden = isHidden;
        this.state = state;
        this.iconType = iconType;
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        this.timeOffReasonDao = daoSession != null ? daoSession.getTimeOffReasonDao() : null;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Boolean getIsPaid() {
        return isPaid;
    }

    public void setIsPaid(Boolean isPaid) {
        this.isPaid = isPaid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTimeOffReasonType() {
        return timeOffReasonType;
    }

    public void setTimeOffReasonType(String timeOffReasonType) {
        this.timeOffReasonType = timeOffReasonType;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public boolean getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getIconType() {
        return iconType;
    }

    public void setIconType(String iconType) {
        this.iconType = iconType;
    }

    /**
     * The icon font glyph shown for the reason. Every reason shows the time-off icon.
     */
    public String getIconText(Context context) {
        // The context only supplies the string resource; no field of this reason changes the
        // result.
        return context.getString(R.string.icon_airplane);
    }

    /**
     * The name shown for a reason. A missing reason, or one without a name, shows the plain
     * time-off label.
     */
    public static String getDisplayName(TimeOffReason reason, Context context) {
        // Example: a null reason, or one whose name is null or empty, gives the time-off label,
        // while a reason named "Vacation" gives "Vacation"; TextUtils.isEmpty treats null and
        // empty alike.
        return reason == null || TextUtils.isEmpty(reason.getName()) ? context.getString(R.string.shift_request_type_time_off) : reason.getName();
    }

    public static List<TimeOffReason> fromResponses(List<TimeOffReasonResponse> responses) {
        List<TimeOffReason> reasons = new ArrayList<>();
        // A null list gives an empty list; the order follows the responses.
        if (responses != null) {
            for (TimeOffReasonResponse response : responses) {
                // The eleven constructor arguments are positional, so their order must match the
                // constructor, with response.id going into serverId first.
                reasons.add(new TimeOffReason(response.id, response.tenantId, response.isPaid, response.name, response.timeOffReasonType,
                        response.index, response.teamId, response.eTag, response.isHidden, response.state, response.iconType));
            }
        }
        return reasons;
    }
}
