package ols.microsoft.com.shiftr.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;

import static org.junit.Assert.assertEquals;

public class InviteTest extends LoginTestBase {

    /** The shared seed, where Alice has also invited Carol to the cafe. */
    @Override
    protected String seed() {
        JsonObject seed = new JsonParser().parse(super.seed()).getAsJsonObject();
        JsonObject invite = new JsonObject();
        invite.addProperty("code", "inv_carol1");
        invite.addProperty("teamId", "TEAM_cafe");
        invite.addProperty("email", "carol@contoso.com");
        invite.addProperty("firstName", "Carol");
        invite.addProperty("lastName", "Chen");
        invite.addProperty("senderUserId", "USER_alice");
        seed.getAsJsonArray("invites").add(invite);
        return seed.toString();
    }

    /** The accepted invites are listed; OK loads the data again and Carol chooses among her teams. */
    private void acceptedAndTeamsOffered(Activity accept) {
        View okay = accept.findViewById(R.id.invite_okay_button);
        waitFor("the invites' acceptance", okay::hasOnClickListeners);
        RecyclerView invites = (RecyclerView) accept.findViewById(R.id.invite_list_recycler_view);
        assertEquals(View.VISIBLE, invites.getVisibility());
        assertEquals(1, invites.getAdapter().getItemCount());
        okay.performClick();

        Activity choice = next(next(accept));
        Spinner teams = (Spinner) choice.findViewById(R.id.team_selection_teams_dropdown);
        waitFor("the teams", () -> teams.getAdapter() != null);
        assertEquals(2, teams.getAdapter().getCount());
        assertEquals("Contoso Cafe", teams.getAdapter().getItem(1));
    }

    @Test
    public void theInviteLinkSignsTheInvitedAccountInAndJoinsTheTeam() {
        Activity verify = submitWithPin(phoneScreen("4255550199"), "14255550199");

        // A number with no account and no invite: the screen asks for the invitation's link.
        Activity waiting = next(verify);
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.cancel_sign_up_no_invite_button).getVisibility());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/invite/inv_carol1"));
        ResolveInfo opens = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(SingleFragmentActivity.class.getName(), opens.activityInfo.name);
        // The link is opened from the invitation, outside the app; the link's screen hands the code
        // on and finishes while it is created.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(waiting);
        Activity linked = Robolectric.buildActivity(SingleFragmentActivity.class, link).create().get();

        acceptedAndTeamsOffered(next(linked));
    }

    /** Carol signs in with her email and skips the phone check; her invites are then accepted. */
    private Activity acceptScreenAfterSigningIn() {
        Activity email = emailScreen("carol@contoso.com");
        email.findViewById(R.id.submit_phone_or_email).performClick();
        Activity verifyPhone = next(email);
        verifyPhone.findViewById(R.id.skip_verify_phone_number).performClick();
        return next(next(verifyPhone));
    }

    @Test
    public void invitesFoundAfterSigningInAreAcceptedBeforeTheTeamsLoad() {
        acceptedAndTeamsOffered(acceptScreenAfterSigningIn());
    }

    @Test
    public void acceptedInvitesStayListedWhenTheScreenIsRebuilt() {
        Activity accept = acceptScreenAfterSigningIn();
        waitFor("the invites' acceptance", accept.findViewById(R.id.invite_okay_button)::hasOnClickListeners);

        acceptedAndTeamsOffered(controller(accept).recreate().get());
    }
}
