/*
 * Collects one team's full state in a single response object: the team record, six lists that
 * belong to that team, and one app settings object. None of the fields has an initializer, so a
 * list or object that is never set stays null, and code reading this response must check each one
 * before use.
 */
package ols.microsoft.com.shiftr.network.commands;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.AppSettingsResponse;
import ols.microsoft.com.shiftr.network.model.response.MemberResponse;
import ols.microsoft.com.shiftr.network.model.response.RoleResponse;
import ols.microsoft.com.shiftr.network.model.response.TagResponse;
import ols.microsoft.com.shiftr.network.model.response.TeamResponse;
import ols.microsoft.com.shiftr.network.model.response.TeamSettingResponse;
import ols.microsoft.com.shiftr.network.model.response.TimeOffReasonResponse;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;

/**
 * Everything about one team: the team, its members, roles, tags, time off reasons, users and settings.
 */
public class GetTeamInfo {

    public static class JsonResponse {
        public TeamResponse team;
        public List<MemberResponse> members;
        public List<RoleResponse> roles;
        public List<TagResponse> tags;
        public List<TimeOffReasonResponse> timeOffReasons;
        public List<UserResponse> users;
        public List<TeamSettingResponse> teamSettings;
        public AppSettingsResponse appSettings;
    }
}
