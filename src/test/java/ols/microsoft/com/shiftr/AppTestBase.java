package ols.microsoft.com.shiftr;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.microsoft.ols.o365auth.olsauth_android.enums.AccountType;

import microsoft.com.shiftr.model.DaoMaster;
import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.Team;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.callback.listener.LoginCallback;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.service.NetworkService;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;
import ols.microsoft.com.shiftr.service.ShiftrDataService;
import ols.microsoft.com.shiftr.session.SessionManager;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.Server;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the server replacement, started in this JVM on a free
 * port with the test's data (src/test/resources/seed.json), and does the host's part that
 * Robolectric leaves out: binding ShiftrDataService hands over the binder of a real service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Server server;
    protected ShiftrDataService service;
    protected Application app;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private final List<ShiftrDataService> services = new ArrayList<>();

    @Before
    public void startServerAndService() throws IOException {
        // EventBus outlives a test too: a sticky event left by an earlier test (TeamDataCleared,
        // ReAuthRequired...) would reach this test's screens, as it never would in a new process.
        org.greenrobot.eventbus.EventBus.getDefault().removeAllStickyEvents();
        app = RuntimeEnvironment.getApplication();
        server = Server.start(0, seed());
        SessionManager.getInstance().setBaseUrl(server.getUrl());
        service = newService();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ShiftrDataService.class), service.onBind(new Intent()));
        // As on Android, unbinding does not report the service disconnected (Robolectric's default does).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void stopServer() {
        closeActivities();
        // A service left running would still hear the next test's events.
        for (ShiftrDataService built : services) {
            built.onDestroy();
        }
        server.stop();
    }

    /** A new data service, created as Android creates one, on the session's base URL. */
    protected ShiftrDataService newService() {
        ShiftrDataService built = Robolectric.buildService(ShiftrDataService.class).create().get();
        services.add(built);
        return built;
    }

    /**
     * Destroys the activities the test started that are still alive: their screens would otherwise
     * go on hearing the next test's events (EventBus outlives a test).
     */
    private void closeActivities() {
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** The seed the server starts from; a test may change it. */
    protected String seed() {
        InputStream in = AppTestBase.class.getResourceAsStream("/seed.json");
        return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
    }

    /**
     * Signs the user in and runs the first load, as the sign-in and loading screens do (their own
     * tests go through those screens), so that a test can open the screen it is about.
     */
    protected void signInAndLoad(String upn) {
        final boolean[] done = new boolean[1];
        service.signIn(null, AccountType.OrgID, upn, new LoginCallback() {
            @Override
            public void onLoginSuccess(UserResponse user) {
                done[0] = true;
            }

            @Override
            public boolean onNetworkError(NetworkError networkError) {
                throw new AssertionError(networkError);
            }

            @Override
            public void onAlreadyLoggedIn() {
                throw new AssertionError("already logged in");
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onCancel() {
                throw new AssertionError("cancelled");
            }
        });
        waitFor("login", () -> done[0]);
        done[0] = false;
        service.fetchTeams(new ServiceCallbacks.ShiftsCallback() {
            @Override
            public void onTeamsReady(List<Team> teams) {
                done[0] = true;
            }

            @Override
            public void onFailure() {
                throw new AssertionError("no teams");
            }
        });
        waitFor("the teams", () -> done[0]);
        service.initialize();
        waitFor("the team data", () -> service.isAllDataReady());
    }

    /**
     * Another user's device: calls the server's API as that user (a null body is a GET) and
     * returns the answer.
     */
    protected JsonObject api(String upn, String path, String jsonBody) throws IOException {
        Request.Builder request = new Request.Builder().url(server.getUrl() + path).header("Authorization", "Ticket " + upn);
        if (jsonBody != null) {
            request.post(RequestBody.create(MediaType.parse("application/json"), jsonBody));
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            String body = response.body().string();
            assertTrue(path + " answered " + response.code() + " " + body, response.isSuccessful());
            return new JsonParser().parse(body).getAsJsonObject();
        }
    }

    /** Runs the main looper (where the app gets its network answers) until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the app's calls to the server have been answered and handled for a while, as
     * they have been by the time a person taps again: an answer for the team that the app loaded
     * on its own, coming after the person chose another, would make that team current again.
     */
    protected void waitForTheNetworkToSettle() {
        OkHttpClient client = httpClient();
        int[] quietChecks = {0};
        waitFor("the app's calls to the server", () -> {
            quietChecks[0] = client.dispatcher().runningCallsCount() == 0 ? quietChecks[0] + 1 : 0;
            return quietChecks[0] >= 20;
        });
    }

    /** The HTTP client that the app's network service calls the server with. */
    private OkHttpClient httpClient() {
        try {
            Field field = NetworkService.class.getDeclaredField("httpClient");
            field.setAccessible(true);
            return (OkHttpClient) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Stops the server replacement as a server that goes away is stopped: the app's open
     * connections to it end with it, so no call waits on one that the server left open.
     */
    protected void stopTheServer() {
        server.stop();
        httpClient().connectionPool().evictAll();
    }

    /** The app's database, as the app stores it. */
    protected DaoSession database() {
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(app, app.getString(R.string.database_name), null).getWritableDatabase();
        return new DaoMaster(db).newSession();
    }

    /** Puts the interceptor in the way of the app's later calls to the server. */
    protected void intercept(Interceptor interceptor) throws Exception {
        Field field = NetworkService.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        field.set(service, ((OkHttpClient) field.get(service)).newBuilder().addInterceptor(interceptor).build());
        // A null URL rebuilds the API client from the session's URL, on the new HTTP client.
        Method rebuild = NetworkService.class.getDeclaredMethod("updateBaseUrl", String.class);
        rebuild.setAccessible(true);
        rebuild.invoke(service, (Object) null);
    }

    /**
     * Takes the shift off the device, so that a screen fetches it, and holds the server's answer
     * until the returned latch is counted down.
     */
    protected CountDownLatch fetchedAndHeld(String shiftId) throws Exception {
        Field session = ShiftrDataService.class.getDeclaredField("daoSession");
        session.setAccessible(true);
        ((DaoSession) session.get(service)).getShiftDao().deleteByKey(shiftId);
        CountDownLatch release = new CountDownLatch(1);
        intercept(chain -> {
            if (chain.request().url().encodedPath().endsWith(shiftId)) {
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return chain.proceed(chain.request());
        });
        return release;
    }

    /**
     * A pull: the layout shows its spinner and, once the spinner's animation ends (which
     * Robolectric doesn't draw), calls its listener.
     */
    protected static void pull(SwipeRefreshLayout layout) throws Exception {
        layout.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Starts an activity as Android would, with the intent, and brings it to the front. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The controller of an activity the test started, to take it through its lifecycle as Android would. */
    protected ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError(activity + " was not started by the test");
    }

    /** The activity that the given one started last, started in turn. */
    protected Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            fail("No activity was started by " + from);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return start(type, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A condition on what the server holds, read through api(). */
    protected interface ServerCondition {
        boolean holds() throws IOException;
    }

    /** Waits, as waitFor does, until the server holds what the condition asks. */
    protected void waitForServer(String what, ServerCondition condition) {
        waitFor(what, () -> {
            try {
                return condition.holds();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
