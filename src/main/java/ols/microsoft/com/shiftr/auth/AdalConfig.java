package ols.microsoft.com.shiftr.auth;

import android.content.Context;

import com.microsoft.ols.o365auth.olsauth_android.interfaces.AuthConfig;

import ols.microsoft.com.shiftr.R;

/**
 * The sign-in settings of the app: the resource that tickets are asked for.
 */
public class AdalConfig implements AuthConfig {

    private final String adalResourceId;

    public AdalConfig(Context context) {
        adalResourceId = context.getString(R.string.adal_resource_id);
    }

    @Override
    public String getAdalResourceId() {
        return adalResourceId;
    }
}
