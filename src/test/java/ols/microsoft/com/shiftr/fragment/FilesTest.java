/*
 * Seeds the team's files with one more of each kind on top of the shared seed's png and pdf, six
 * in all, then drives the home screen's files tab. openFilesTab signs in, grants storage
 * permission and waits for all six items; row lays the list out and finds a row by name, and open
 * taps it and takes the started intent. The tests cover the new-file mark and its clearing when a
 * picture is viewed, a file id passed in the start intent, and the viewer chosen for each kind of
 * file. The home and list fields are set by openFilesTab and read by every other helper, so it
 * must run first.
 */
package ols.microsoft.com.shiftr.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The team's files on the home screen's files tab, and the viewer each file opens in. */
public class FilesTest extends AppTestBase {
    private HomeActivity home;
    private RecyclerView list;

    /** The shared seed's png and pdf, and one file of each other kind the viewers tell apart. */
    @Override
    protected String seed() {
        // Appends four files to the seed's files array; each name is what row later matches
        // against.
        JsonObject seed = new JsonParser().parse(super.seed()).getAsJsonObject();
        JsonArray files = seed.getAsJsonArray("files");
        files.add(file("clip.mp4", "Video", "video/mp4"));
        files.add(file("jingle.mp3", "Audio", "audio/mpeg"));
        files.add(file("menu.docx", "Word", "application/octet-stream"));
        files.add(file("Supplier site", "Url", "text/plain"));
        return seed.toString();
    }

    /**
     * Builds a file record for TEAM_bakery created by USER_alice, with day -1 and one base64
     * payload for every kind, which the video check reads back as six bytes; only name, fileType
     * and contentType differ.
     */
    private JsonObject file(String name, String fileType, String contentType) {
        JsonObject file = new JsonObject();
        file.addProperty("teamId", "TEAM_bakery");
        file.addProperty("name", name);
        file.addProperty("fileType", fileType);
        file.addProperty("contentType", contentType);
        file.addProperty("createdByUserId", "USER_alice");
        file.addProperty("day", -1);
        file.addProperty("base64", "AAECAwQF");
        return file;
    }

    /** Bob, signed in with storage allowed, on the files tab once the team's files are listed. */
    private void openFilesTab(Intent intent) {
        signInAndLoad("bob@contoso.com");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = start(HomeActivity.class, intent);
        list = (RecyclerView) home.findViewById(R.id.files_recycler_view);
        // Six is the two shared files plus the four added in seed; the wait counts adapter items,
        // not laid-out rows.
        waitFor("the team's files", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
    }

    private View row(String name) {
        // Lays the list out in a 1000 x 4000 box so rows below the first screen exist as children
        // before the scan; a miss throws AssertionError naming the file.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.file_item_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row for " + name);
    }

    /** Taps the file's row and waits for the screen it opens. */
    private Intent open(String name) {
        row(name).performClick();
        // peek waits without consuming; the get then takes the intent, so the next open waits for
        // a fresh one.
        waitFor(name + "'s viewer", () -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void aFileNewSinceTheLastRefreshIsMarkedUntilItsPictureIsOpenedFullScreen() throws Exception {
        openFilesTab(HomeActivity.createIntent(app, 3));
        assertEquals(View.INVISIBLE, row("bakery-logo.png").findViewById(R.id.new_content_indicator).getVisibility());

        // The device has not seen the logo yet (as if it came to the server after the last fetch).
        database().getSharedFileDao().deleteByKey("FILE_logo");
        // The refresh fetches the logo again, and with its local record gone it comes back marked
        // new, while the still-stored pdf does not.
        pull((SwipeRefreshLayout) home.findViewById(R.id.files_list_swipe_refresh));
        waitFor("the new mark", () -> row("bakery-logo.png").findViewById(R.id.new_content_indicator).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, row("opening-checklist.pdf").findViewById(R.id.new_content_indicator).getVisibility());

        Intent viewer = open("bakery-logo.png");
        // Opening a file shows a progress dialog that reads 100 and is dismissed by the time the
        // viewer intent exists.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        // The viewer intent targets fragment 18 of SingleFragmentActivity, which the test starts
        // itself.
        assertEquals(18, viewer.getIntExtra("startFragmentKey", -1));
        Activity picture = start(SingleFragmentActivity.class, viewer);
        ImageView image = (ImageView) picture.findViewById(R.id.fullscreen_image_view);
        waitFor("the picture", () -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, picture.findViewById(R.id.fullscreen_image_blocking_progress).getVisibility());
        // Showing the picture clears isNew in the database; the list reflects this only after the
        // tab is resumed.
        assertFalse(database().getSharedFileDao().load("FILE_logo").getIsNew());
        // Back on the files tab, the list shows the file as seen.
        controller(home).pause().resume();
        waitFor("the mark cleared", () -> row("bakery-logo.png").findViewById(R.id.new_content_indicator).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void aFileIdInTheStartIntentOpensThatPdfInThePdfViewer() {
        // fileIdKey in the start intent makes the tab open that file once the list has loaded,
        // with no tap.
        openFilesTab(HomeActivity.createIntent(app, 3).putExtra("fileIdKey", "FILE_checklist"));
        waitFor("the pdf viewer", () -> shadowOf(home).peekNextStartedActivity() != null);
        AppCompatActivity viewer = (AppCompatActivity) startNext(home);
        assertTrue(viewer.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PdfScreen);
        assertEquals("opening-checklist.pdf", viewer.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aFileIdThatTheTeamDoesNotHoldIsDroppedAfterOneFetch() throws Exception {
        openFilesTab(HomeActivity.createIntent(app, 3).putExtra("fileIdKey", "FILE_gone"));
        // FILE_gone is not one of the team's files; the interceptor is added after the list loads,
        // so it counts only fetches of the files root from then on.
        AtomicInteger fetches = new AtomicInteger();
        intercept(chain -> {
            if (chain.request().url().encodedPath().endsWith("/files/root")) {
                fetches.incrementAndGet();
            }
            return chain.proceed(chain.request());
        });
        // Polls until a second has passed, giving any retry that time to show; zero fetches and no
        // started screen mean the id was dropped.
        long later = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > later);
        assertEquals(0, fetches.get());
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    @Test
    public void eachKindOfFileOpensInItsViewer() throws Exception {
        ComponentName player = new ComponentName("com.example.player", "com.example.player.PlayActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter videos = new IntentFilter(Intent.ACTION_VIEW);
        videos.addDataType("video/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, videos);
        openFilesTab(HomeActivity.createIntent(app, 3));

        // Another app plays the video, reading the downloaded file through the app's file provider.
        Intent video = open("clip.mp4");
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The intent carries a content URI under the app's file provider authority and a wildcard
        // type, so the other app reads the file through the provider.
        assertEquals("content", video.getData().getScheme());
        assertEquals(app.getString(R.string.fileProviderAuthority), video.getData().getAuthority());
        assertEquals("video/*", video.getType());
        // The provider stream offers the full six-byte payload, so the download was written before
        // the intent went out.
        try (InputStream in = app.getContentResolver().openInputStream(video.getData())) {
            assertEquals(6, in.available());
        }

        // The server cannot make a PDF of the document, so it opens on the web; a link opens there too.
        Intent document = open("menu.docx");
        // The Word file and the Url entry both open fragment 27, one with a URL extra and the
        // other with its name.
        assertEquals(27, document.getIntExtra("startFragmentKey", -1));
        assertNotNull(document.getStringExtra("fileUrlKey"));
        Intent link = open("Supplier site");
        assertEquals(27, link.getIntExtra("startFragmentKey", -1));
        assertEquals("Supplier site", link.getStringExtra("fileNameKey"));

        // Nothing on the device plays audio, so the user is asked whether to download it anyway.
        row("jingle.mp3").performClick();
        // The question is the support library's AlertDialog, not the framework one, hence the full
        // class name.
        waitFor("the question", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        TextView question = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.file_no_apps_download_option), question.getText().toString());
    }
}
