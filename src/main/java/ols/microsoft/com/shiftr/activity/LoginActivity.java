/*
 * Runs the sign-in and account-provisioning flow by hosting exactly one step fragment per activity
 * instance, chosen from an integer extra. Moving to another step launches a new LoginActivity with
 * a different type rather than swapping fragments in place. Step fragments post UIEvents that
 * arrive on the main thread in onEvent, which maps each type code to a new LoginActivity intent
 * (built by createStartIntent or createInviteIntent) or to SingleFragmentActivity. The fragment
 * and start type chosen in onCreate are read again by onBackPressed to decide whether back is
 * allowed.
 */
package ols.microsoft.com.shiftr.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.json.GsonProvider;
import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.fragment.AcceptInviteFragment;
import ols.microsoft.com.shiftr.fragment.ProgressFragment;
import ols.microsoft.com.shiftr.login.ClickInviteCodeFragment;
import ols.microsoft.com.shiftr.login.ProvisionAccountFragment;
import ols.microsoft.com.shiftr.login.ProvisioningSuccessFragment;
import ols.microsoft.com.shiftr.login.SignInEmailFragment;
import ols.microsoft.com.shiftr.login.SignInPhoneFragment;
import ols.microsoft.com.shiftr.login.StartFragment;
import ols.microsoft.com.shiftr.login.VerifyPinFragment;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;
import ols.microsoft.com.shiftr.network.model.response.TeamResponse;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.view.BlockingProgressView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {
    /**
     * Key of the int extra that selects the step; createStartIntent writes it and onCreate reads
     * it, defaulting to 1 (the start screen) when it is absent.
     */
    private static final String START_FRAGMENT_KEY = "startFragmentKey";
    /**
     * The step fragment in fragment_container. After recreation this is the instance the fragment
     * manager restored; otherwise onCreate builds it. onBackPressed dereferences it.
     */
    private ProgressFragment fragment;
    private CoordinatorLayout coordinatorLayout;
    private BlockingProgressView progressView;
    /**
     * Captured from the intent even when the fragment was restored, so back handling still follows
     * the type this instance was launched with.
     */
    private int startFragmentType;

    @Override
    public boolean requiresLogin() {
        // Reports that this activity can be shown without a logged-in session.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        progressView = (BlockingProgressView) findViewById(R.id.blockingProgress);
        // An existing fragment is reused so that recreation keeps its state; a new one is created
        // and committed only when the container is empty.
        fragment = (ProgressFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Intent intent = getIntent();
        startFragmentType = intent.getIntExtra(START_FRAGMENT_KEY, 1);
        if (fragment == null) {
            switch (startFragmentType) {
                case 1:
                    fragment = StartFragment.newInstance();
                    break;
                case 2:
                    fragment = ClickInviteCodeFragment.newInstance();
                    break;
                case 3:
                    fragment = SignInEmailFragment.newInstance();
                    break;
                case 4:
                    // Type 4 extras come from createInviteIntent: the invitation id may be null,
                    // and the list holds one JSON string per invite.
                    fragment = AcceptInviteFragment.newInstance(
                            intent.getStringExtra("invitationIdKey"),
                            (ArrayList<String>) intent.getSerializableExtra("inviteResponsesKey"));
                    break;
                case 5:
                    fragment = VerifyPinFragment.newInstance(intent.getStringExtra("formattedPhoneNumberKey"));
                    break;
                case 6:
                    fragment = ProvisionAccountFragment.newInstance((InviteResponse) intent.getSerializableExtra("inviteResponseKey"));
                    break;
                case 7:
                    fragment = ProvisioningSuccessFragment.newInstance(
                            (UserResponse) intent.getSerializableExtra("userResponseKey"),
                            (TeamResponse) intent.getSerializableExtra("teamResponseKey"),
                            intent.getStringExtra("passwordKey"));
                    break;
                case 8:
                    // Types 8, 9 and 10 all open SignInPhoneFragment and differ only in the two
                    // boolean arguments.
                    fragment = SignInPhoneFragment.newInstance(true, false);
                    break;
                case 9:
                    fragment = SignInPhoneFragment.newInstance(false, false);
                    break;
                case 10:
                    fragment = SignInPhoneFragment.newInstance(false, true);
                    break;
                default:
                    // An unknown type is logged and no case assigns a fragment.
                    Logger.log("Unhandled Login Fragment Type", 1);
                    break;
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public BlockingProgressView getBlockingProgressView() {
        return progressView;
    }

    @Override
    public CoordinatorLayout getSnackbarLayout() {
        return coordinatorLayout;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public boolean onEvent(UIEvent event) {
        // The base class handles the event first. Any case matched below sets the result to true
        // whatever the base returned.
        boolean eventHandled = super.onEvent(event);
        switch (event.getType()) {
            case 400:
                // 400 clears local session data before leaving; 401 leaves without clearing.
                session.clearLocalData();
                SingleFragmentActivity.startSingleFragment(this);
                eventHandled = true;
                break;
            case 401:
                SingleFragmentActivity.startSingleFragment(this);
                eventHandled = true;
                break;
            case 402:
            case 550:
                // 402 and 550 branch on session state: a logged-in user goes to
                // SingleFragmentActivity with invite checking (false argument), otherwise the flow
                // restarts at type 1.
                if (session.isLoggedIn()) {
                    SingleFragmentActivity.startSingleFragmentCheckInvites(this, false);
                } else {
                    startFragment(1);
                }
                eventHandled = true;
                break;
            case 403:
                // The single InviteResponse payload is wrapped in a one-element list with a null
                // invitation id. Because newTask is false, the intent also clears the task.
                startActivity(createInviteIntent(this, null, Collections.singletonList((InviteResponse) event.getData()), false));
                eventHandled = true;
                break;
            case 500:
            case 531:
                startFragment(2);
                eventHandled = true;
                break;
            case 504:
            case 541:
                startFragment(3);
                eventHandled = true;
                break;
            case 404:
            case 503:
                startFragment(9);
                eventHandled = true;
                break;
            case 502:
                startFragment(8);
                eventHandled = true;
                break;
            case 510:
                startFragment(10);
                eventHandled = true;
                break;
            case 520:
                // The payload is passed under the same key that onCreate reads for type 5.
                Intent intent = createStartIntent(LoginActivity.this, 5);
                intent.putExtra("formattedPhoneNumberKey", (String) event.getData());
                startActivity(intent);
                eventHandled = true;
                break;
            case 530:
                Intent provisionAccountFragmentIntent = createStartIntent(LoginActivity.this, 6);
                provisionAccountFragmentIntent.putExtra("inviteResponseKey", (InviteResponse) event.getData());
                startActivity(provisionAccountFragmentIntent);
                eventHandled = true;
                break;
            case 540:
                Intent provisioningSuccessFragmentIntent = createStartIntent(LoginActivity.this, 7);
                // The payload must be a Bundle holding all three keys. passwordKey is copied as a
                // Serializable, and onCreate reads it back with getStringExtra, which yields the
                // value when it is a String.
                Bundle bundle = (Bundle) event.getData();
                provisioningSuccessFragmentIntent.putExtra("userResponseKey", bundle.getSerializable("userResponseKey"));
                provisioningSuccessFragmentIntent.putExtra("teamResponseKey", bundle.getSerializable("teamResponseKey"));
                provisioningSuccessFragmentIntent.putExtra("passwordKey", bundle.getSerializable("passwordKey"));
                startActivity(provisioningSuccessFragmentIntent);
                eventHandled = true;
                break;
            case 501:
            case 521:
                // Both success codes log the same analytics event before entering the main
                // activity.
                Analytics.getInstance().logEvent("UserLogInSuccess");
                SingleFragmentActivity.startSingleFragment(this);
                eventHandled = true;
                break;
            case 505:
                // Opens the privacy policy URL from resources in whatever app handles ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy_policy))));
                eventHandled = true;
                break;
        }
        // Reached only when neither the base class nor any case above claimed the event.
        if (!eventHandled) {
            Logger.log(getClass().getSimpleName() + ": Unhandled UIEvent.Event " + event.getType(), 1);
        }
        return eventHandled;
    }

    /**
     * For example, createStartIntent(context, 3) launches a LoginActivity whose onCreate shows
     * SignInEmailFragment.
     */
    public static Intent createStartIntent(Context context, int fragmentType) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(START_FRAGMENT_KEY, fragmentType);
        return intent;
    }

    /**
     * Builds a type 4 intent. The NEW_TASK, CLEAR_TOP and CLEAR_TASK flags are added only when
     * newTask is false.
     */
    public static Intent createInviteIntent(Context context, String invitationId, List<InviteResponse> inviteResponseList, boolean newTask) {
        Intent inviteIntent = createStartIntent(context, 4);
        inviteIntent.putExtra("invitationIdKey", invitationId);
        if (!newTask) {
            inviteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // The extra is always present. It is empty when the input list is null, and otherwise
        // holds each invite as a Gson JSON string, so it can travel as an ArrayList<String>.
        ArrayList<String> inviteResponseStringList = new ArrayList<>();
        if (inviteResponseList != null) {
            Gson gson = GsonProvider.getGson();
            for (InviteResponse inviteResponse : inviteResponseList) {
                inviteResponseStringList.add(gson.toJson(inviteResponse));
            }
        }
        inviteIntent.putExtra("inviteResponsesKey", inviteResponseStringList);
        return inviteIntent;
    }

    /**
     * Each step is pushed as a new activity, so back returns to the previous step unless
     * onBackPressed blocks it.
     */
    private void startFragment(int fragmentType) {
        Intent intent = createStartIntent(this, fragmentType);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // While the fragment reports that progress must be retained, back does nothing at all.
        if (!fragment.shouldRetainProgress()) {
            // From the invite-code screen (type 2), back replaces the whole task with a fresh
            // start screen instead of popping.
            if (startFragmentType == 2) {
                Intent intent = createStartIntent(this, 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else if (startFragmentType != 6
                    && startFragmentType != 7) {
                super.onBackPressed();
            }
        }
    }
}
