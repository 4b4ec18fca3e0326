/*
 * Holds a whole team in one payload: the team itself with its members, roles, tags, time off
 * reasons, team settings and app settings.
 */
package ols.microsoft.com.shiftr.network.model.notification;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.AppSettingsResponse;
import ols.microsoft.com.shiftr.network.model.response.MemberResponse;
import ols.microsoft.com.shiftr.network.model.response.RoleResponse;
import ols.microsoft.com.shiftr.network.model.response.TagResponse;
import ols.microsoft.com.shiftr.network.model.response.TeamResponse;
import ols.microsoft.com.shiftr.network.model.response.TeamSettingResponse;
import ols.microsoft.com.shiftr.network.model.response.TimeOffReasonResponse;

/**
 * Payload of a new_team notification: the team with all its data, as GetTeamInfo returns it.
 */
public class NewTeamNotification {
    public TeamResponse team;
    public List<MemberResponse> members;
    public List<RoleResponse> roles;
    public List<TagResponse> tags;
    public List<TimeOffReasonResponse> timeOffReasons;
    public List<TeamSettingResponse> teamSettings;
    /**
     * Its flightSettings switch features for this team, such as user based conversations, shift
     * request seen states and work preferences.
     */
    public AppSettingsResponse appSettings;
}
