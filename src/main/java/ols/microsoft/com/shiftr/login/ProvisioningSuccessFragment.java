/*
 * Shows the account that was just provisioned. onCreateView reads the user, team and password from
 * the fragment arguments and displays the user's email. It lets the user reveal the password while
 * a button is held, or copy it to the clipboard. Next starts sign-in with that email as an OrgID
 * account. The fragment expects the argument bundle that newInstance fills. If no user was stored,
 * it shows a placeholder response with a fixed sample email and logs the case instead of failing.
 */
package ols.microsoft.com.shiftr.login;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.ols.o365auth.olsauth_android.enums.AccountType;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.fragment.ProgressFragment;
import ols.microsoft.com.shiftr.network.model.response.TeamResponse;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;
import ols.microsoft.com.shiftr.ratings.Analytics;

public class ProvisioningSuccessFragment extends AccountSignInBase
{
	/**
	 * Filled from the arguments in onCreateView. The listeners below read these fields when they
	 * fire, so they are set before any touch or click can happen.
	 */
	private UserResponse user;
	private TeamResponse team;
	private String password;

	/**
	 * Stores the three values under the keys below; onCreateView reads them back under the same keys, so a
	 * key renamed on only one side yields null there.
	 */
	public static ProgressFragment newInstance(UserResponse user, TeamResponse team, String password)
	{
        // The three puts write into the bundle that attachArguments gave the fragment, so they
        // rely on getArguments() returning it.
        ProgressFragment fragment = attachArguments(new ProvisioningSuccessFragment());
        fragment.getArguments().putSerializable(USER_KEY, user);
		fragment.getArguments().putSerializable(TEAM_KEY, team);
		fragment.getArguments().putString(PASSWORD_KEY, password);
        return fragment;
	}

	private static final String USER_KEY = "userResponseKey";
	private static final String TEAM_KEY = "teamResponseKey";
	private static final String PASSWORD_KEY = "passwordKey";

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_login_success_creating_account, container, false);

		user = (UserResponse) getArguments().getSerializable(USER_KEY);
		team = (TeamResponse) getArguments().getSerializable(TEAM_KEY);
		password = getArguments().getString(PASSWORD_KEY);
		
		// Only a missing user is patched here. A null team or password passes through untouched.
		if(user == null)
		{
			user = new UserResponse();
			user.primaryEmail = "email@domain.com";
			Logger.log("User response is null when not expected", 1);
		}

		TextView emailAddress = (TextView) view.findViewById(R.id.success_creating_account_show_name);
		emailAddress.setText(user.primaryEmail);

		final TextView passwordView = (TextView) view.findViewById(R.id.success_creating_account_password);
		View showButton = view.findViewById(R.id.success_creating_account_show_password_button);
		// Reveal the password only while the button is held down
		showButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Move events change nothing; only down, up and cancel switch the text between the
				// password and the masking string.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					passwordView.setText(password);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					passwordView.setText(R.string.secret_string);
				}

				// Returning true consumes the gesture, so the button keeps receiving its later
				// events, including the ACTION_UP or ACTION_CANCEL that masks the text again.
				return true;
			}
		});

		View copyButton = view.findViewById(R.id.success_creating_account_copy_password_button);
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				ClipboardManager clipboardManager = (ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// The password serves as both the clip label and the clip text.
				clipboardManager.setPrimaryClip(ClipData.newPlainText(password, password));
				Toast.makeText(context, context.getString(R.string.copied_text), Toast.LENGTH_SHORT).show();
				Analytics.getInstance().logEvent("CopyPassword");
			}
		});

		Button next = (Button)view.findViewById(R.id.success_provisioning_next);
		next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The progress view goes up before signIn starts, so the wait is visible. signIn
				// gets the displayed email, OrgID and false as its third argument.
				setProgressVisible(true);
				signIn(user.primaryEmail, AccountType.OrgID, false);
			}
		});

		return view;
	}
	
	@Override
	public String getScreenName() {
		return "ProvisioningSuccess";
	}

	@Override
	public boolean tracksScreenView() { return true; }
}
