/*
 * Tests the profile screen for the signed-in member. It checks the name, account, team and
 * positions from the seed. It then runs the change-picture flow: the dialog's first item starts an
 * ACTION_PICK, and the test writes the seed's first file, decoded from base64, into the cache as a
 * PNG. The file is handed back as the pick result between a pause and a resume. The test then
 * waits for the upload to give the current member a picture URL under the test server's content
 * path, and for the header image to get a drawable.
 */
package ols.microsoft.com.shiftr.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    @Test
    public void profileShowsWhoIAmAndUploadsAndShowsAPickedPicture() throws Exception {
        signInAndLoad("bob@contoso.com");
        // The storage permission is granted before the screen starts, so the picture flow runs
        // with it already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 15));
        TextView name = (TextView) activity.findViewById(R.id.profile_full_name);
        waitFor("the profile", () -> name.getText().length() > 0);
        assertEquals("Bob Brown", name.getText().toString());
        assertEquals("bob@contoso.com", ((TextView) activity.findViewById(R.id.profile_work_account)).getText().toString());
        assertEquals("Contoso Bakery", ((TextView) activity.findViewById(R.id.profile_team_name)).getText().toString());
        assertEquals("Ovens", ((TextView) activity.findViewById(R.id.profile_positions)).getText().toString());

        // Change picture, from the gallery: the picker hands back a picture.
        activity.findViewById(R.id.profile_camera_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 0 of the dialog is the gallery choice.
        shadowOf(dialog).clickOnItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The seed's team logo, a PNG, is the picked picture.
        File picture = new File(app.getCacheDir(), "picked.png");
        // The first entry of the seed's files array holds the logo's bytes as base64.
        JsonObject logo = new JsonParser().parse(seed()).getAsJsonObject().getAsJsonArray("files").get(0).getAsJsonObject();
        Files.write(picture.toPath(), Base64.getDecoder().decode(logo.get("base64").getAsString()));
        // Pausing and then resuming around the result matches the lifecycle an activity goes
        // through when it returns from the picker.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);

        waitFor("the uploaded picture", () -> service.getCurrentMember().getPictureUrl() != null);
        String url = service.getCurrentMember().getPictureUrl();
        // The uploaded picture's URL is expected under the test server's content path.
        assertTrue(url.startsWith(server.getUrl() + "content/"));
        // The picture shown is the header container's child at index 1.
        ImageView shown = (ImageView) ((ViewGroup) activity.findViewById(R.id.profile_picture_header_picture)).getChildAt(1);
        waitFor("the picture shown", () -> shown.getDrawable() != null);
    }
}
