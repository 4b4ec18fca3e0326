package ols.microsoft.com.shiftr.network.commands;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.TeamResponse;

/**
 * The teams of the signed in user.
 */
public class GetAllTeams {

    public static class JsonResponse {
        public List<TeamResponse> teams;
    }
}
