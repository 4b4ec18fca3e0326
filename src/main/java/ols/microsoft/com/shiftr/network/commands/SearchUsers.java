package ols.microsoft.com.shiftr.network.commands;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.UserResponse;

/**
 * The users of the tenant that match a search text.
 */
public class SearchUsers {

    public static class JsonResponse {
        public List<UserResponse> usersInfo;
    }
}
