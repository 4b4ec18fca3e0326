/*
 * Adds a second extensibility link to the shared seed and checks that the navigation drawer's
 * links item opens a list of both links, in seed order. The added link, whose URL has an /apps/
 * path, is handed on as an app id with a flag, while the other opens as a page in the in-app
 * browser with its footer shown.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tenant's links, from the navigation drawer, opened in the in-app browser. */
public class ExternalLinksTest extends AppTestBase {

    /** The shared seed's handbook link and a PowerApps app. */
    @Override
    protected String seed() {
        // Appends to the first tenant's extensibilityLinks, so the handbook link keeps position 0
        // and the new one takes position 1.
        JsonObject seed = new JsonParser().parse(super.seed()).getAsJsonObject();
        JsonObject app = new JsonObject();
        app.addProperty("title", "Orders");
        app.addProperty("url", "https://web.powerapps.com/apps/orders-app");
        seed.getAsJsonArray("tenants").get(0).getAsJsonObject().getAsJsonArray("extensibilityLinks").add(app);
        return seed.toString();
    }

    @Test
    public void theDrawerListsTheTenantsLinksAndEachOpensInTheBrowser() {
        signInAndLoad("bob@contoso.com");
        HomeActivity home = start(HomeActivity.class, HomeActivity.createIntent(app, 0));
        NavigationView navigation = (NavigationView) home.findViewById(R.id.navigation_view);
        // The links item stays hidden until the tenant's links have loaded, so the wait comes
        // before the drawer is used.
        waitFor("the links item", () -> navigation.getMenu().findItem(R.id.navigation_external_links).isVisible());
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        navigation.getMenu().performIdentifierAction(R.id.navigation_external_links, 0);
        // The drawer's closing animation, which Robolectric doesn't draw, ends closed.
        drawer.closeDrawer(Gravity.START, false);

        Activity links = startNext(home);
        RecyclerView list = (RecyclerView) links.findViewById(R.id.external_links_recycler_view);
        waitFor("the links", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Measuring and laying out in a fixed 1000 x 2000 box makes the RecyclerView create child
        // views for both items, which getChildAt needs.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("Staff handbook", ((TextView) list.getChildAt(0).findViewById(R.id.external_link_item_title)).getText().toString());
        assertEquals("Orders", ((TextView) list.getChildAt(1).findViewById(R.id.external_link_item_title)).getText().toString());

        // The PowerApps link hands the browser the app's id, for the loader page.
        list.getChildAt(1).performClick();
        // getNextStartedActivity consumes this intent, so the later startNext sees only the
        // handbook's browser intent.
        Intent powerApp = shadowOf(links).getNextStartedActivity();
        // The id is the last path segment of the link's URL: orders-app from /apps/orders-app.
        assertEquals("orders-app", powerApp.getStringExtra("fileUrlKey"));
        assertTrue(powerApp.getBooleanExtra("isPowerAppKey", false));

        list.getChildAt(0).performClick();
        Activity browser = startNext(links);
        // The browser takes its title from the link and loads the link's URL as given.
        assertEquals("Staff handbook", browser.getTitle().toString());
        WebView page = (WebView) browser.findViewById(R.id.browser_web_view);
        assertEquals("https://www.example.com/contoso/handbook", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.browser_footer).getVisibility());
    }
}
