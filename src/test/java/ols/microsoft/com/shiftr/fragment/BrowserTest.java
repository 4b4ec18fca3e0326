/*
 * open() signs Bob in and starts SingleFragmentActivity with a bundle holding the file's URL, name
 * and power-app flag. It keeps the activity and its WebView in fields that the tests then drive.
 * The first test builds a back/forward history on the ShadowWebView, presses the footer buttons
 * and checks the analytics events read back from the log. The second plays the WebView's
 * page-finished callback and calls the page's JavaScript bridge from another thread. It then waits
 * for the token to be handed back as a javascript: URL.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app browser (SingleFragmentActivity type 27), as a file or a link opens it. */
public class BrowserTest extends AppTestBase {
    /**
     * A real-looking web URL. It is loaded, extended with "/holidays" for navigation, and expected
     * back on the external-open intent.
     */
    private static final String HANDBOOK = "https://www.example.com/contoso/handbook";

    private Activity browser;
    private WebView page;

    /**
     * Every test must call this first, because browser and page are set only here.
     */
    private void open(String url, String name, boolean isPowerApp) {
        signInAndLoad("bob@contoso.com");
        Bundle file = new Bundle();
        file.putString("fileUrlKey", url);
        file.putString("fileNameKey", name);
        file.putBoolean("isPowerAppKey", isPowerApp);
        browser = start(SingleFragmentActivity.class, SingleFragmentActivity.createFileIntent(app, 27, file));
        page = (WebView) browser.findViewById(R.id.browser_web_view);
    }

    /** The analytics events logged since the test began. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.startsWith("event ")) {
                // Takes the word after "event " up to the next space, so a line such as "event
                // NavigatedBack …" yields NavigatedBack.
                events.add(item.msg.substring("event ".length(), item.msg.indexOf(' ', "event ".length())));
            }
        }
        return events;
    }

    @Test
    public void theButtonsGoBackForwardRefreshOpenThePageOutsideAndBackClosesIt() {
        open(HANDBOOK, "Staff handbook", false);
        ShadowWebView web = shadowOf(page);
        assertEquals(HANDBOOK, web.getLastLoadedUrl());
        // The user follows a link on the page.
        web.pushEntryToHistory(HANDBOOK);
        page.loadUrl(HANDBOOK + "/holidays");
        web.pushEntryToHistory(HANDBOOK + "/holidays");

        browser.findViewById(R.id.browser_backward).performClick();
        assertEquals(HANDBOOK, page.getUrl());
        browser.findViewById(R.id.browser_forward).performClick();
        assertEquals(HANDBOOK + "/holidays", page.getUrl());
        browser.findViewById(R.id.browser_refresh).performClick();
        // Exactly one reload is expected from the single refresh click.
        assertEquals(1, web.getReloadInvocations());
        browser.findViewById(R.id.browser_open_external).performClick();
        Intent outside = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // The external intent carries the URL the browser was opened with, even though the page
        // now shows the holidays address.
        assertEquals(HANDBOOK, outside.getDataString());

        browser.onBackPressed();
        assertTrue(browser.isFinishing());

        List<String> events = events();
        // Only the last five events are compared, in order, so events logged earlier in the test,
        // for example while signing in or opening, don't matter.
        assertEquals("[NavigatedBack, NavigatedForward, ContentRefreshed, ContentOpenedExternally, ContentClosed]",
                events.subList(events.size() - 5, events.size()).toString());
    }

    @Test
    public void aPowerAppGetsItsTicketThroughTheJavaScriptBridge() throws Exception {
        // For a power app the given URL is an app id. The browser loads the loader file instead
        // and hides its footer.
        open("orders-app", "Orders", true);
        ShadowWebView web = shadowOf(page);
        String loader = app.getString(R.string.power_app_loader_file);
        assertEquals(loader, web.getLastLoadedUrl());
        assertEquals(View.GONE, browser.findViewById(R.id.browser_footer).getVisibility());

        // Robolectric loads no page, so the test fires onPageFinished itself. The client must
        // answer by loading loadApp with the app id.
        web.getWebViewClient().onPageFinished(page, loader);
        assertEquals("javascript:loadApp('orders-app')", web.getLastLoadedUrl());

        // Robolectric's WebView takes a javascript: URL for the page shown; a real one still shows the loader.
        page.loadUrl(loader);
        // The app asks for a ticket from the page's own thread.
        Object bridge = web.getJavascriptInterface("Android");
        // The bridge is used through reflection: getToken is looked up by name with one String
        // parameter. Runnable cannot throw checked exceptions, so reflection failures are rethrown
        // as AssertionError.
        Thread javaScript = new Thread(() -> {
            try {
                bridge.getClass().getMethod("getToken", String.class).invoke(bridge, "https://service.powerapps.com/");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        javaScript.start();
        // The wait below starts only after getToken has returned. The token comes back to the page
        // later, so the test waits for a resumeWithToken URL.
        javaScript.join();
        waitFor("the resumed app", () -> web.getLastLoadedUrl().startsWith("javascript:resumeWithToken"));
        assertEquals("javascript:resumeWithToken('Ticket bob@contoso.com')", web.getLastLoadedUrl());
    }
}
