package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.UserResponse;

/**
 * One user of the tenant.
 */
public class GetUser {

    public static class JsonResponse {
        public UserResponse user;
    }
}
