package ols.microsoft.com.shiftr.network.commands;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.UserResponse;

/**
 * The users of the tenant with the given ids.
 */
public class GetUsers {

    public static class JsonRequest {
        public List<String> userIds;

        public JsonRequest(List<String> userIds) {
            this.userIds = userIds;
        }
    }

    public static class JsonResponse {
        public List<UserResponse> users;
    }
}
