package ols.microsoft.com.shiftr.network.commands;

import java.util.Date;

/**
 * The token that is appended to the tenant's picture and file urls, and when it must be renewed.
 */
public class GetBlobToken {

    public static class JsonResponse {
        public String token;
        public Date renewTime;
    }
}
