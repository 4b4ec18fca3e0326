/*
 * Posts a message with a 40 x 30 PNG attachment to the group conversation through the server API,
 * then signs in, opens that conversation, taps the picture's preview and checks the full-screen
 * viewer. The picture is built in memory with javax.imageio and sent base64-encoded along with its
 * width and height. The final check compares only the aspect ratio, since the shown bitmap is
 * scaled.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;

import static org.junit.Assert.assertEquals;

public class FullScreenImageTest extends AppTestBase {

    @Test
    public void aTappedPictureOpensFullScreen() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all black, which is enough, as only its size is checked.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        api("alice@contoso.com", "api/tenants/TNT_contoso/conversations/CONV_bakery_crew/messages", "{\"text\":\"The new display\","
                + "\"attachments\":[{\"content\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\",\"width\":40,\"height\":30}]}");
        // The message is posted before sign-in, so it is already on the server when the
        // conversation loads.
        signInAndLoad("bob@contoso.com");
        Activity conversation = start(SingleFragmentActivity.class, SingleFragmentActivity.createIntentWithId(app, 1, "CONV_bakery_crew"));
        final RecyclerView messages = (RecyclerView) conversation.findViewById(R.id.comment_recycler_view);
        // Three items are expected, and position 0, which must hold the picture message, needs a
        // view holder before its preview is read.
        waitFor("the picture message", () -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 3
                && messages.findViewHolderForAdapterPosition(0) != null);
        View preview = messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message_attachment_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        preview.performClick();

        Activity fullScreen = startNext(conversation);
        final ImageView image = (ImageView) fullScreen.findViewById(R.id.fullscreen_image_view);
        // The blocking progress going GONE marks the picture as loaded.
        waitFor("the picture", () -> fullScreen.findViewById(R.id.fullscreen_image_blocking_progress).getVisibility() == View.GONE);
        // The 40 x 30 picture, scaled to the screen's width.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Cross-multiplying checks the 4:3 ratio without division: a 1080-wide bitmap must be 810
        // high, as 1080 * 3 = 810 * 4 = 3240.
        assertEquals(bitmap.getWidth() * 3, bitmap.getHeight() * 4);
    }
}
