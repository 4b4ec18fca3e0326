/*
 * Drives the crew conversation screen as a signed-in member and checks four things: typed text
 * reaches the server and shows once in the list, a long press copies a message's text, a picked
 * picture is sent as an attachment or left out when it cannot be read, and a failed message is
 * resent when tapped. Every test first calls openCrewConversation, which sets the screen and
 * messages fields the other helpers read. The server is read back as another member, and a third
 * message there counts as the one just sent. Position 0 of both the server list and the screen
 * list holds the newest message.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;
import server.Server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SendMessageTest extends AppTestBase {
    /**
     * Relative API path of the conversation; helpers append "/messages" to it to read what the
     * server holds.
     */
    private static final String CREW = "api/tenants/TNT_contoso/conversations/CONV_bakery_crew";

    /**
     * Null until openCrewConversation sets it; send, attachPicture and the row helpers all depend
     * on it.
     */
    private Activity screen;
    private RecyclerView messages;

    /**
     * The wait for exactly two items holds the test until the conversation's existing messages are
     * shown. Two is the baseline the other helpers count on, so a third item means the new
     * message.
     */
    private void openCrewConversation() {
        signInAndLoad("bob@contoso.com");
        screen = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntentWithId(app, 1, "CONV_bakery_crew"));
        messages = (RecyclerView) screen.findViewById(R.id.comment_recycler_view);
        waitFor("the messages", () -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 2);
    }

    /**
     * RecyclerView gives a view holder only for a position that is currently bound, so callers use
     * this only once the adapter already holds that row.
     */
    private View row(int position) {
        return messages.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * The text is set before the click, so the send button acts on the filled-in entry box.
     */
    private void send(String text) {
        ((EditText) screen.findViewById(R.id.comment_entry_text)).setText(text);
        screen.findViewById(R.id.comment_entry_send).performClick();
    }

    /**
     * Alice reads the list as another member would see it. Two known messages plus the new one
     * make three, and only then is the first entry returned; any other count gives null, so the
     * caller keeps polling.
     */
    private JsonObject newestServerMessage() throws IOException {
        JsonArray list = api("alice@contoso.com", CREW + "/messages", null).getAsJsonArray("messages");
        return list.size() == 3 ? list.get(0).getAsJsonObject() : null;
    }

    /**
     * The one-element array lets the lambda store what it found, because a lambda can capture only
     * effectively final locals; the value from the successful poll is returned.
     */
    private JsonObject waitForServerMessage() {
        final JsonObject[] message = new JsonObject[1];
        waitForServer("the message on the server", () -> (message[0] = newestServerMessage()) != null);
        return message[0];
    }

    /**
     * Sent means the list has three items and the newest row's time field shows neither the
     * sending nor the failed state, so a message still in flight or one that failed keeps the wait
     * going.
     */
    private void waitForSent() {
        String sending = app.getString(R.string.message_state_sending);
        String failed = app.getString(R.string.message_state_failed);
        waitFor("the sent message", () -> messages.getAdapter().getItemCount() == 3 && row(0) != null
                && !text(0, R.id.message_time).equals(sending) && !text(0, R.id.message_time).equals(failed));
    }

    /** Picks the picture through the attach button, the gallery and back, as the user does. */
    private void attachPicture(File picture) {
        // Granting the storage permission first keeps the attach click from depending on a
        // permission prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.comment_entry_attach).performClick();
        // The first dialog item must lead to the gallery, because the next started activity is
        // asserted to be ACTION_PICK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The picker's result is delivered between pause and resume, the order the activity goes
        // through when it comes back from another activity.
        controller(screen).pause();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        controller(screen).resume();
        // The preview container becoming visible is the sign that the picked picture is waiting to
        // be sent.
        waitFor("the picture to send", () -> screen.findViewById(R.id.attachment_preview_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aTypedMessageIsSentShownOnceAndItsTextCanBeCopied() throws Exception {
        openCrewConversation();
        send("See you at six");
        assertEquals("See you at six", waitForServerMessage().get("text").getAsString());
        waitForSent();
        assertEquals("See you at six", text(0, R.id.message_text));
        // After a send the entry box is expected to be cleared.
        assertEquals("", ((EditText) screen.findViewById(R.id.comment_entry_text)).getText().toString());

        // After the send, row 0 is the new message, so row 1 is the newer of the two earlier ones;
        // a long press on it copies its text and shows a toast.
        row(1).findViewById(R.id.message_holder).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Thanks, I'll make room in the store room.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copied_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickedPictureIsSentWithTheMessage() throws Exception {
        // A real 40 by 30 PNG file lets the picker return a readable Uri; its width of 40 is
        // checked later against the attachment the server stored.
        File picture = File.createTempFile("picture", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        openCrewConversation();
        attachPicture(picture);

        send("The new display");
        JsonObject attachment = waitForServerMessage().getAsJsonArray("messageAttachments").get(0).getAsJsonObject();
        assertEquals("Picture", attachment.get("messageAttachmentType").getAsString());
        assertEquals(40, attachment.get("width").getAsInt());
        waitForSent();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.message_attachment_preview).getVisibility());
        // Once sent, the picture shows in the message row and the preview above the entry box is
        // hidden again.
        assertEquals(View.GONE, screen.findViewById(R.id.attachment_preview_container).getVisibility());
    }

    @Test
    public void aPictureThatCannotBeReadIsLeftOutAndTheUserIsTold() throws Exception {
        openCrewConversation();
        // This file is never created, yet the preview still appears, because attachPicture waits
        // for it; the failure shows only at send time.
        attachPicture(new File(app.getCacheDir(), "missing.png"));

        send("The new display");
        // The message still reaches the server, with an empty attachment list.
        assertEquals(0, waitForServerMessage().getAsJsonArray("messageAttachments").size());
        waitFor("the message about the picture", () -> screen.findViewById(R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.message_image_attachment_invalid),
                ((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void aMessageThatFailedIsSentAgainWhenTapped() throws Exception {
        openCrewConversation();
        // The port is kept so a new server can be started at the same address the app is already
        // calling.
        int port = server.getPort();
        stopTheServer();
        // With the server stopped the send cannot succeed, so the new row should settle on the
        // failed state string.
        send("Are the ovens on?");
        String failed = app.getString(R.string.message_state_failed);
        waitFor("the failed message", () -> messages.getAdapter().getItemCount() == 3 && row(0) != null
                && text(0, R.id.message_time).equals(failed));

        // The restarted server must again hold the two earlier messages, or newestServerMessage,
        // which waits for exactly three, would never see the resent one.
        server = Server.start(port, seed());
        // Tapping the failed row sends it again; the server check and waitForSent then prove that
        // it went through.
        row(0).performClick();
        assertEquals("Are the ovens on?", waitForServerMessage().get("text").getAsString());
        waitForSent();
    }
}
