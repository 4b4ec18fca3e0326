/*
 * Shows the invite-code screen and forwards invites that arrive on the event bus. It opts in to
 * the event bus so its onEvent subscriber can take a GlobalEvent.InviteReceived and repost the
 * invite as UIEvent 403. When no session is logged in, it also reveals a cancel button that posts
 * UIEvent 550.
 */
package ols.microsoft.com.shiftr.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.fragment.ProgressFragment;
import ols.microsoft.com.shiftr.session.SessionManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ClickInviteCodeFragment extends ProgressFragment {

    @Override
    public String getScreenName() {
        return "SignUpInvite";
    }

    @Override
    public boolean tracksScreenView() {
        return true;
    }

    public static ProgressFragment newInstance() {
        return attachArguments(new ClickInviteCodeFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_click_invite_code, container, false);

        View cancelButton = view.findViewById(R.id.cancel_sign_up_no_invite_button);

        // Checked once when the view is created; if the session is logged in, the cancel button
        // keeps the visibility set in the layout and gets no click listener.
        boolean loggedIn = SessionManager.getInstance().isLoggedIn();

        if (!loggedIn) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new UIEvent(550));
                }
            });
        }

        return view;
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    @Subscribe
    public void onEvent(GlobalEvent.InviteReceived event) {
        // The invite is passed on unchanged as the UIEvent payload.
        EventBus.getDefault().post(new UIEvent(403, event.getInvite()));
    }

    @Override
    protected boolean requiresTeamData() {
        return false;
    }
}
