/*
 * Builds the about screen once its view exists. It shows the installed app version, sets up link
 * taps that either post a UIEvent on the default EventBus or open a URL from a string resource
 * with an ACTION_VIEW intent, and binds a logging toggle. The toggle's state lives in
 * SessionManager. Each tap reads that flag, negates it and stores it, then redraws the icon text
 * and hands the same value to the application's config for login and user data. The fragment tells
 * ProgressFragment that it uses no event bus and needs no team data.
 */
package ols.microsoft.com.shiftr.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.application.ShiftrApplication;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.view.FontTextView;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment responsible for displaying the about screen.
 */
public class AboutFragment extends ProgressFragment {

    /**
     * Assigned in onViewCreated and null before then, so updateLoggingCheckbox must not run
     * earlier.
     */
    FontTextView loggingCheckbox;

    public static ProgressFragment newInstance() {
        return attachArguments(new AboutFragment());
    }

    @Override
    protected boolean usesEventBus() {
        return false;
    }

    @Override
    protected boolean requiresTeamData() {
        return false;
    }

    /**
     * Inflates and returns the fragment's view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_shiftr, container, false);
    }

    /**
     * Prepares the view to be displayed.  Shows the app version from the package info on the
     * fragment view.  Sets click listeners for links to the Terms of Service and Privacy Policies
     * web pages.  Shows a link to the Open Source Software licenses for the project.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If the package lookup below throws, the version label keeps its layout text and gets no
        // long-press listener, but the rest of the setup after the catch still runs.
        PackageManager pm = getContext().getPackageManager();
        PackageInfo packageInfo = null;

        try {
            // Flag 0 asks for no optional package details, because only versionName and
            // versionCode are read.
            packageInfo = pm.getPackageInfo(getContext().getPackageName(), 0);

            TextView versionText = (TextView) view.findViewById(R.id.version_text);

            String versionWithLabel = getString(R.string.about_version, packageInfo.versionName);
            if (getContext().getResources().getBoolean(R.bool.show_version_number_in_about)) {
                // If about_version renders "Version 2.1" and versionCode is 45, the label becomes
                // "Version 2.1 (45)".
                versionWithLabel = versionWithLabel + " (" + packageInfo.versionCode + ")";
            }
            versionText.setText(versionWithLabel);
            if (getContext().getResources().getBoolean(R.bool.enable_developer_settings_entry_point)) {
                versionText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The developer-settings long press posts event code 111 with no payload.
                        EventBus.getDefault().post(new UIEvent(111, null));
                        // Returning false reports the long click as not consumed.
                        return false;
                    }
                });
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.logException(e, 1);
        }

        view.findViewById(R.id.oss_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is logged before the UIEvent with code 110 is posted.
                Analytics.getInstance().logEvent("AboutOSSClicked");
                EventBus.getDefault().post(new UIEvent(110, null));
            }
        });

        view.findViewById(R.id.terms_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any app that handles ACTION_VIEW for this URI opens the terms page.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_terms_of_service)));
                startActivity(viewIntent);
            }
        });

        view.findViewById(R.id.privacy_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy_policy)));
                startActivity(viewIntent);
            }
        });

        loggingCheckbox = (FontTextView) view.findViewById(R.id.enable_logging_checkbox);
        // The initial icon comes from the stored session flag, not from the layout.
        updateLoggingCheckbox(SessionManager.getInstance().isLoggingEnabled());

        loggingCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new value is derived from the stored flag rather than the icon text, so the
                // flag stays the single source of truth.
                boolean isLogged = !SessionManager.getInstance().isLoggingEnabled();
                SessionManager.getInstance().setLoggingEnabled(isLogged);

                updateLoggingCheckbox(isLogged);
                ShiftrApplication.getHockeyConfig().setLoginDataAllowed(isLogged);
                // Both config settings follow the same toggle value.
                ShiftrApplication.getHockeyConfig().setUserDataAllowed(isLogged);
            }
        });
    }

    /**
     * Updates checkbox icon.
     *
     * @param isLogged marks if diagnostic info is allowed to log
     * */
    private void updateLoggingCheckbox(boolean isLogged) {
        // The checkbox is a text view, so a checked or empty glyph string stands in for its state.
        loggingCheckbox.setText(isLogged ? getString(R.string.icon_checkbox_checked) : getString(R.string.icon_checkbox_empty));
    }

    @Override
    public String getScreenName() {
        return "AboutScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }

}
