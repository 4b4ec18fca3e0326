package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.MemberResponse;

/**
 * One member of a team.
 */
public class GetMember {

    public static class JsonResponse {
        public MemberResponse member;
    }
}
