package ols.microsoft.com.shiftr.network.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends a request again when it got no answer, up to MAX_ATTEMPTS times in all. The last failure
 * is passed on.
 */
public class RetryRequestInterceptor implements Interceptor {

    private static final int MAX_ATTEMPTS = 3;

    @Override
    public Response intercept(Chain chain) throws IOException {
        IOException lastException = null;
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            try {
                return chain.proceed(chain.request());
            } catch (IOException e) {
                lastException = e;
            }
        }
        throw lastException;
    }
}
