/*
 * Starts the server replacement in this JVM, then runs App, a one-test Robolectric class, through
 * JUnitCore. main passes the server URL and the screenshot path to it as system properties, which
 * the test reads back inside the sandbox. The test binds the data service by hand, launches the
 * activity the manifest resolves for the launcher intent, prints the visible texts and saves a PNG
 * of the window. The exit status is 0 only if that test passed.
 */
package ols.microsoft.com.shiftr;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import ols.microsoft.com.shiftr.service.ShiftrDataService;
import ols.microsoft.com.shiftr.session.SessionManager;
import server.Server;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (tools/start.sh): starts the server replacement with a seed, then the app under
 * Robolectric, its host here, as Android would: the manifest's application, the launcher
 * activity, and the host's part of binding ShiftrDataService. Prints the texts the first screen
 * shows and writes a screenshot of it.
 * Arguments: [port] [seed file] [screenshot file].
 */
public class StartApp {

    public static void main(String[] args) throws IOException {
        // Arguments are positional: port, seed file, screenshot file; each missing one falls back
        // to its default.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seed = new String(Files.readAllBytes(Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json")), StandardCharsets.UTF_8);
        Server server = Server.start(port, seed);
        System.setProperty("start.url", server.getUrl());
        System.setProperty("start.screenshot", args.length > 2 ? args[2] : "target/start-screen.png");
        // Set before JUnitCore starts Robolectric, which reads it when the run starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.out.println("Server replacement on " + server.getUrl());
        // Blocks until App's test has run; failures are collected in the result rather than
        // thrown.
        Result result = new JUnitCore().run(App.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app's run in Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class App {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // Set before the service is created, so it calls the server that main started.
            SessionManager.getInstance().setBaseUrl(System.getProperty("start.url"));
            ShiftrDataService service = Robolectric.buildService(ShiftrDataService.class).create().get();
            // Robolectric does not start services on bind, so binding ShiftrDataService is
            // answered with this service's binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShiftrDataService.class),
                    service.onBind(new Intent()));

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // Resolves the launcher activity from the manifest, as a home screen would, so no
            // activity class is named here.
            ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            // Runs the main-thread work that is still queued, such as posted callbacks, before the
            // screen is read.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            System.out.println("First screen (" + type.getSimpleName() + "):");
            printTexts(root);
            // The decor view was sized during setup; NATIVE graphics mode makes draw produce real
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String file = System.getProperty("start.screenshot");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        }

        private static void printTexts(View view) {
            // A hidden view's whole subtree is skipped, whether it is invisible or gone.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            // Depth-first, in child order.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
