package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.WorkPreferencesResponse;

/**
 * The work preferences of the signed in member.
 */
public class GetWorkPreferences {

    public static class JsonResponse {
        public WorkPreferencesResponse workPreferences;
    }
}
