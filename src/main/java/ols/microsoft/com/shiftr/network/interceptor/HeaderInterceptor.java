package ols.microsoft.com.shiftr.network.interceptor;

import java.io.IOException;

import ols.microsoft.com.shiftr.service.NetworkService;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the headers every request carries: the client, the api version, the session id and a
 * request id numbered within the session. The ticket travels in each call's own Authorization
 * header.
 */
public class HeaderInterceptor implements Interceptor {

    private final int apiVersion;

    public HeaderInterceptor(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder()
                .header("X-MS-SHFT-CLIENT", "Android")
                .header("X-MS-SHFT-API-VERSION", Integer.toString(apiVersion))
                .header("X-MS-SHFT-REQ", NetworkService.nextRequestId());
        String sessionId = NetworkService.getSessionId();
        if (sessionId != null) {
            builder.header("X-MS-SHFT-SESSION", sessionId);
        }
        return chain.proceed(builder.build());
    }
}
