/*
 * Shows a web page inside the app in one of two modes chosen by the isPowerApp argument. In the
 * plain mode it loads fileUrl directly and shows a footer with back, forward, refresh and
 * open-external buttons. In the isPowerApp mode it hides the footer, loads a loader page named by
 * a string resource, and exposes JsBridge to that page's script as "Android"; after each page
 * finishes, a script call carrying fileUrl is loaded, and the page can then ask getToken for an
 * auth ticket, which is injected back only while the loader page is still showing. PageClient
 * drives the progress bar and button states, keeps http/https links inside the WebView, and posts
 * load failures to the default EventBus.
 */
package ols.microsoft.com.shiftr.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ols.microsoft.com.sharedhelperutils.utils.NetworkUtils;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.FailureHandler;
import ols.microsoft.com.shiftr.event.ErrorEvent;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.UiHelper;

import org.greenrobot.eventbus.EventBus;

public class BrowserFragment extends ProgressFragment {
    private static final String TAG = BrowserFragment.class.getName();

    private String fileUrl;
    private boolean isPowerApp;

    private WebView webView;
    private ProgressBar progressBar;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton openExternalButton;

    /**
     * Stores both values in the arguments bundle under "fileUrlKey" and "isPowerAppKey", which
     * onCreateView reads back; this relies on attachArguments leaving a non-null bundle on the
     * fragment.
     */
    public static ProgressFragment newInstance(String fileUrl, boolean isPowerApp) {
        ProgressFragment fragment =  attachArguments(new BrowserFragment());
        fragment.getArguments().putString("fileUrlKey", fileUrl);
        fragment.getArguments().putBoolean("isPowerAppKey", isPowerApp);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browser, container, false);
        RelativeLayout topLayout = (RelativeLayout) view.findViewById(R.id.browser_top_layout);
        LinearLayout footerLayout = (LinearLayout) view.findViewById(R.id.browser_footer);

        webView = (WebView) view.findViewById(R.id.browser_web_view);
        progressBar = (ProgressBar) view.findViewById(R.id.browser_progress_bar);
        backButton = (ImageButton) view.findViewById(R.id.browser_backward);
        forwardButton = (ImageButton) view.findViewById(R.id.browser_forward);
        refreshButton = (ImageButton) view.findViewById(R.id.browser_refresh);
        openExternalButton = (ImageButton) view.findViewById(R.id.browser_open_external);

        // These fields are filled before any page load starts, because onPageFinished and the
        // open-external button both read fileUrl and isPowerApp.
        fileUrl = getArguments().getString("fileUrlKey");
        isPowerApp = getArguments().getBoolean("isPowerAppKey");

        setupWebView();
        setupButtons();

        if (isPowerApp) {
            footerLayout.setVisibility(View.GONE);
            topLayout.invalidate();

            webView.loadUrl(getString(R.string.power_app_loader_file));
            // The page's script reaches JsBridge's log and getToken through the object named
            // "Android".
            webView.addJavascriptInterface(new JsBridge(getActivity()), "Android");
        } else {
            footerLayout.setVisibility(View.VISIBLE);
            topLayout.invalidate();

            webView.loadUrl(fileUrl);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused and resumed together with the fragment.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    private void setupWebView() {
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new PageClient());

        webView.setClickable(true);
        // Cache and history are wiped on every view creation, so the back button starts with
        // nothing to return to.
        webView.clearCache(true);
        webView.clearHistory();

        WebSettings webSettings = webView.getSettings();
        if (webSettings != null) {
            webSettings.setJavaScriptEnabled(true);

            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(true);
            webSettings.setAllowFileAccess(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }
    }

    private void setupButtons() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Analytics are logged only when a navigation actually happens, not on every tap.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    Analytics.getInstance().logEvent("NavigatedBack");
                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                    Analytics.getInstance().logEvent("NavigatedForward");
                }
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView != null) {
                    webView.reload();
                    Analytics.getInstance().logEvent("ContentRefreshed");
                }
            }
        });

        openExternalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This opens fileUrl, the URL the fragment was created with, not the page
                // currently shown; the analytics event is logged even when openUrl only posts a
                // no-network error.
                openUrl(getContext(), fileUrl);
                Analytics.getInstance().logEvent("ContentOpenedExternally");
            }
        });
    }

    @Override
    protected boolean usesEventBus() {
        return false;
    }

    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        // Progress is reset to 0 out of 100, the range that WebChromeClient reports.
        progressBar.setMax(100);
        progressBar.setProgress(0);
    }

    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // The buttons are refreshed on every progress tick because the history can change while a
        // page is still loading.
        updateNavButtons();
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void updateNavButtons() {
        if (webView != null) {
            UiHelper.setViewEnabled(forwardButton, webView.canGoForward());
            UiHelper.setViewEnabled(backButton, webView.canGoBack());
        }
    }

    private void openUrl(Context context, String url) {
        // without a network connection only an error is reported
        if (!NetworkUtils.isNetworkAvailable(context)) {
            // The error is posted only while the fragment is attached, since the fragment's
            // getString fails when it is detached.
            if (isAdded() && DateHelper.isContextAlive(context)) {
                EventBus.getDefault().post(
                        new ErrorEvent.NoNetworkError(getString(R.string.network_connectivity_error)));
            }
        } else {
            DateHelper.openUrl(context, url);
        }
    }

    /**
     * Compares only scheme, authority and path, so a URL that adds a query or a "#" fragment to
     * the loader URL still counts as the loader page; a null URL never matches.
     */
    private boolean isLoaderPage(String url) {
        if (url == null) {
            return false;
        }
        final Uri current = Uri.parse(url);
        final Uri loader = Uri.parse(getString(R.string.power_app_loader_file));
        return TextUtils.equals(current.getScheme(), loader.getScheme())
                && TextUtils.equals(current.getAuthority(), loader.getAuthority())
                && TextUtils.equals(current.getPath(), loader.getPath());
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            updateProgress(progress);
            super.onProgressChanged(view, progress);
        }
    }

    private class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showProgress();
            updateNavButtons();

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgress();
            updateNavButtons();

            super.onPageFinished(view, url);

            // In the isPowerApp mode this runs after every finished page, the loader page
            // included; fileUrl is put into the script resource with String.format and the result
            // is passed to loadUrl.
            if (isPowerApp) {
                final String js = String.format(getString(R.string.power_app_load_js_call), fileUrl);
                webView.loadUrl(js);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Every error reported through this overload becomes one generic error event whose
            // message offers a retry.
            super.onReceivedError(view, errorCode, description, failingUrl);

            EventBus.getDefault().post(
                    new ErrorEvent.GenericError(R.string.in_app_browser_page_load_error_with_retry));
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of sub-resources such as images are ignored; main-frame failures go to the
            // legacy overload, so one event is posted per failed page.
            if (!request.isForMainFrame()) {
                return;
            }
            onReceivedError(
                    view,
                    error.getErrorCode(),
                    error.getDescription().toString(),
                    request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUri(Uri.parse(url));
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(request.getUrl());
        }

        private boolean handleUri(Uri uri) {
            if (uri != null) {
                String scheme = uri.getScheme();
                if (scheme != null) {
                    if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                        return false;
                    } else {
                        DateHelper.openUri(getContext(), uri);
                    }
                }
            }

            return true;
        }
    }

    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void log(String msg) {
            Log.d(TAG, msg);
        }

        @JavascriptInterface
        public void getToken(String audience) {
            Log.d(TAG, "Audience: " + audience);

            // The ticket arrives with a leading "Bearer" that is stripped and trimmed, so "Bearer
            // abc" becomes "abc" before it is put into the resume script.
            dataService.getAuthToken(false, audience, new FailureHandler() {
                @Override
                public void onTicket(String ticket) {
                    final String token = ticket.replaceFirst("^Bearer", "").trim();

                    // The string is built only while the context is alive, because getString needs
                    // an attached fragment.
                    if (DateHelper.isContextAlive(getContext())) {
                        final String js = getString(R.string.power_app_resume_js_call, token);
                        // The script is loaded on the WebView's own thread, and only if the loader
                        // page is still displayed, so a token is not sent to a page the user has
                        // since navigated to.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isLoaderPage(webView.getUrl())) {
                                    webView.loadUrl(js);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception exception) {
                    // A failed token fetch posts the error text that has no retry offer.
                    EventBus.getDefault().post(
                            new ErrorEvent.GenericError(R.string.in_app_browser_page_load_error));
                }
            });
        }
    }

    @Override
    public String getScreenName() {
        return "Browser";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}
