/*
 * Turns a server link response into a stored link with a title, a URL and a PowerApps flag, and
 * drops responses that have no URL. For PowerApps links only the last path segment of the URL is
 * kept; other links keep the full URL. setDaoSession attaches the entity to a session.
 */
package microsoft.com.shiftr.model;

import android.text.TextUtils;

import ols.microsoft.com.shiftr.network.model.response.ExternalLinkResponse;

public class ExternalLink {

    private String url;
    private String title;
    private boolean powerApps;
    private transient ExternalLinkDao externalLinkDao;
    private transient DaoSession daoSession;

    public ExternalLink() {
    }

    /**
     * Returns null for a null response or an empty URL. An empty title is replaced by the URL,
     * which also changes the response object passed in. Example: a URL containing
     * web.powerapps.com whose path ends in /apps/abc stores url abc with powerApps true. A
     * PowerApps URL whose last segment is null or empty yields null.
     */
    public static ExternalLink fromResponse(ExternalLinkResponse response) {
        ExternalLink externalLink;
        if (response != null && !TextUtils.isEmpty(response.url)) {
            if (TextUtils.isEmpty(response.title)) {
                response.title = response.url;
            }
            boolean powerApps = isPowerAppsUrl(response.url);
            String url = lastPathSegment(response.url);

            if (!powerApps || !TextUtils.isEmpty(url)) {
                if (!powerApps) {
                    url = response.url;
                }
                externalLink = new ExternalLink(response.title, url, powerApps);
            } else {
                externalLink = null;
            }
        } else {
            externalLink = null;
        }
        return externalLink;
    }

    public ExternalLink(String title, String url, boolean powerApps) {
        this.title = title;
        this.url = url;
        this.powerApps = powerApps;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        this.externalLinkDao = this.daoSession != null ? this.daoSession.getExternalLinkDao() : null;
    }

    public boolean isPowerApps() {
        return powerApps;
    }

    public void setPowerApps(boolean powerApps) {
        this.powerApps = powerApps;
    }

    private static boolean isPowerAppsUrl(String url) {
        return !TextUtils.isEmpty(url) && url.contains("web.powerapps.com");
    }


    /**
     * String.split drops trailing empty strings, so a trailing slash does not produce an empty
     * last segment: a/b/ gives b.
     */
    private static String lastPathSegment(String url) {
        String lastSegment = null;
        if (!TextUtils.isEmpty(url)) {
            String[] segments = url.split("/");

            lastSegment = segments.length == 0 ? null : segments[segments.length - 1];
        }

        return lastSegment;
    }
}
