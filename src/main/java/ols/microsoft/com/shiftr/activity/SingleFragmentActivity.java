/*
 * Hosts exactly one fragment, chosen by the integer "startFragmentKey" extra, and turns event-bus
 * UI events into new launches of this activity or of the home and login activities. onCreate first
 * looks for an invitation code, either in the path of a VIEW intent or in the session referrer. If
 * it finds one, it starts the invite login flow. Otherwise it builds the fragment for the
 * requested type, unless the fragment manager has already restored one. The toolbar title and back
 * icon are kept in fields that are saved to the instance-state bundle, so they survive recreation.
 * The static createIntent builders write the extras that each onCreate case reads back, and most
 * launches use the shared request code 100.
 */
package ols.microsoft.com.shiftr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import com.microsoft.pdfviewer.h;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.fragment.AboutFragment;
import ols.microsoft.com.shiftr.fragment.AddMemberFragment;
import ols.microsoft.com.shiftr.fragment.BrowserFragment;
import ols.microsoft.com.shiftr.fragment.CalendarFragment;
import ols.microsoft.com.shiftr.fragment.ConversationMemberListFragment;
import ols.microsoft.com.shiftr.fragment.CreateConversationFragment;
import ols.microsoft.com.shiftr.fragment.CreateOfferRequestFragment;
import ols.microsoft.com.shiftr.fragment.CreateTimeOffRequestFragment;
import ols.microsoft.com.shiftr.fragment.DeveloperSettingsFragment;
import ols.microsoft.com.shiftr.fragment.ExternalLinksFragment;
import ols.microsoft.com.shiftr.fragment.FullScreenImageFragment;
import ols.microsoft.com.shiftr.fragment.LoadingDataFragment;
import ols.microsoft.com.shiftr.fragment.MemberPickerFragment;
import ols.microsoft.com.shiftr.fragment.MessageListFragment;
import ols.microsoft.com.shiftr.fragment.OfferRequestDetailFragment;
import ols.microsoft.com.shiftr.fragment.OssAttributionFragment;
import ols.microsoft.com.shiftr.fragment.PdfScreen;
import ols.microsoft.com.shiftr.fragment.ProfileFragment;
import ols.microsoft.com.shiftr.fragment.ProgressFragment;
import ols.microsoft.com.shiftr.fragment.ShiftDetailFragment;
import ols.microsoft.com.shiftr.fragment.ShiftSummaryFragment;
import ols.microsoft.com.shiftr.fragment.SupportFragment;
import ols.microsoft.com.shiftr.fragment.TeamListFragment;
import ols.microsoft.com.shiftr.fragment.TeamMemberShiftsFragment;
import ols.microsoft.com.shiftr.fragment.TimeOffRequestDetailFragment;
import ols.microsoft.com.shiftr.fragment.WorkPreferencesFragment;
import ols.microsoft.com.shiftr.fragment.LogcatFragment;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.Logger;
import ols.microsoft.com.shiftr.ratings.SnackbarOptions;
import ols.microsoft.com.shiftr.view.BlockingProgressView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * session, currentFragment, setActionBarTitle and the base onEvent are not declared here; they are
 * inherited from BaseActivity or its ancestors.
 */
public class SingleFragmentActivity extends BaseActivity {

    /**
     * Drawable resource id for the up indicator; 0 keeps the default arrow, because onCreate only
     * calls setHomeAsUpIndicator when the value is non-zero.
     */
    private int toolbarBackIconId = 0;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Holds the title currently shown. onCreate sets it per fragment type and ChangeToolbarName
     * events replace it; it is then saved, so a rotation keeps the latest title instead of falling
     * back to the app name.
     */
    private String toolbarTitle;
    private ActionBar actionBar;
    /**
     * Read once in onCreate. onCreateView and onBackPressed both branch on it later in the
     * lifecycle.
     */
    private int startFragmentType;
    private BlockingProgressView blockingProgress;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate; renaming one without the other
        // silently drops the saved value.
        outState.putString("bundleToolbarTitleKey", toolbarTitle);
        outState.putInt("bundleToolbarBackIconIdKey", toolbarBackIconId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, or they return null.
        setContentView(R.layout.activity_single_fragment);
        Intent startingIntent = getIntent();
        // A missing extra yields 0, so an intent that carries only the class opens
        // LoadingDataFragment.
        startFragmentType = startingIntent.getIntExtra("startFragmentKey", 0);

        String invitationCode = null;
        // Deep links arrive as ACTION_VIEW. extractInvitationCode returns an empty string when the
        // path does not match, which the isEmpty check below treats like no code at all.
        if (startingIntent.getAction() != null && startingIntent.getAction().equals(Intent.ACTION_VIEW)) {
            Uri intentData = startingIntent.getData();
            invitationCode = extractInvitationCode(intentData);
        }
        if (TextUtils.isEmpty(invitationCode)) {
            String encodedInvitationCode = session.getReferrer();
            // Only the exact shape "inv_" plus six characters is accepted: a 10-character value
            // such as inv_ABC123 passes, and substring(4) yields ABC123. The referrer is then
            // cleared so the same code is not consumed again on a later launch.
            if(!TextUtils.isEmpty(encodedInvitationCode) && encodedInvitationCode.startsWith("inv_") && encodedInvitationCode.length() == 10) {
                invitationCode = encodedInvitationCode.substring(4);
                session.setReferrer("");
            }
        }
        if(!TextUtils.isEmpty(invitationCode)){
            // A found code hands off to LoginActivity's invite flow with no invite list and
            // finishes this activity.
            Intent acceptInviteIntent = LoginActivity.createInviteIntent(this,invitationCode,null,false);
            startActivityForResult(acceptInviteIntent,100);
            finish();
        }

        // Restoring happens before the app-name default below, so a saved title wins. The fragment
        // switch only overwrites it when no fragment was restored.
        if (savedInstanceState != null) {
            toolbarTitle = savedInstanceState.getString("bundleToolbarTitleKey");
            toolbarBackIconId = savedInstanceState.getInt("bundleToolbarBackIconIdKey");
        }

        // This fallback runs before the switch, so it does not cover titles that the switch later
        // reads from extras (types 1, 19, 27, 28). Types that set no title, such as 0, 6, 18 and
        // 23, keep the app name.
        if(TextUtils.isEmpty(toolbarTitle)) {
            toolbarTitle = getString(R.string.app_name);
        }
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        // getSupportActionBar returns the bar backed by this toolbar only after it has been
        // installed here.
        super.setSupportActionBar(myToolbar);
        actionBar = getSupportActionBar();
        coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinatorLayout);
        blockingProgress = (BlockingProgressView)findViewById(R.id.blockingProgress);

        // After recreation the fragment manager has already restored the fragment it held, so this
        // is non-null. The switch is then skipped and the restored fragment keeps its state
        // instead of being replaced.
        currentFragment =getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // first time we enter this fragment
        if(currentFragment == null) {
            String conversationId;
            String shiftId;

            // Each case reads the extras written for its type by the intent builders and usually
            // sets a title. Many also set the scale_in opening transition; onBackPressed pairs
            // that with scale_out only for types 1, 3, 7, 13, 15 and 17.
            switch (startFragmentType) {
                case 0:
                    // Both flags default to true when absent. startSingleFragmentCheckInvites sets
                    // only checkInvites, so navigation to home stays enabled.
                    currentFragment = LoadingDataFragment.newInstance( startingIntent.getBooleanExtra("navigateToHomeActivity", true), startingIntent.getBooleanExtra("checkInvites", true));

                    break;
                case 1:
                    String conversationIdParam = startingIntent.getStringExtra("objectIdKey");
                    currentFragment = MessageListFragment.newInstance(conversationIdParam);
                    // The title comes from the caller's extra, not from a string resource. Case 80
                    // of onEvent launches this type through launchFragmentWithIdAndType, which
                    // adds only objectIdKey and shiftRequestTypeKey, no title.
                    toolbarTitle = startingIntent.getStringExtra("bundleToolbarTitleKey");
                    overridePendingTransition(R.anim.scale_in, R.anim.animation_none );
                    break;
                case 2:
                    ArrayList<String> preselectedUserIds = startingIntent.getStringArrayListExtra("preselectedUserIdsKey");
                    currentFragment = CreateConversationFragment.newInstance(preselectedUserIds);
                    toolbarTitle = getString(R.string.toolbar_title_create_conversation);
                    break;
                case 3:
                    shiftId = startingIntent.getStringExtra("objectIdKey");
                    // Defaults to true. Case 40 of onEvent passes false to show a shift without
                    // the offer button.
                    boolean showOfferRequestButton = startingIntent.getBooleanExtra("showOfferButtonKey", true);
                    currentFragment = ShiftDetailFragment.newInstance(shiftId, showOfferRequestButton);
                    overridePendingTransition(R.anim.scale_in, R.anim.animation_none );
                    toolbarTitle = getString(R.string.toolbar_title_shift_details);
                    break;
                case 4:
                    shiftId = startingIntent.getStringExtra("shiftIdKey");
                    // Both extras are filled by case 30 of onEvent from the picker bundle's
                    // shiftToGiveIdKey and recipientMemberIdKey.
                    String selectedMemberId = startingIntent.getStringExtra("selectedMemberKey");
                    toolbarTitle = getString(R.string.toolbar_title_member_picker);
                    currentFragment = MemberPickerFragment.newInstance(shiftId, selectedMemberId);
                    break;
                case 5:
                    conversationId = startingIntent.getStringExtra("conversationIdKey");
                    currentFragment = ConversationMemberListFragment.newInstance(conversationId);
                    toolbarTitle = getString(R.string.toolbar_title_conversation_members);
                    break;
                case 6:
                    currentFragment = ShiftSummaryFragment.newInstance();
                    break;
                case 7:
                    String shiftRequestId = startingIntent.getStringExtra("objectIdKey");
                    // Case 31 of onEvent passes true and case 53 passes false. Both go through
                    // createIntentWithIdAndType, which stores the request id under objectIdKey.
                    boolean showViewShiftButton = startingIntent.getBooleanExtra("showViewShift", true);
                    currentFragment = OfferRequestDetailFragment.newInstance(shiftRequestId, showViewShiftButton);
                    overridePendingTransition(R.anim.scale_in, R.anim.animation_none);
                    toolbarTitle = getString(R.string.toolbar_title_offer_request_details);
                    break;
                case 11:
                    boolean isPickerMode = startingIntent.getBooleanExtra("isPickerModeKey", false);
                    // Picker mode (case 3 of onEvent) carries the currently selected day. Plain
                    // mode (case 2) puts no date extra, so null is passed; the title also switches
                    // on the mode.
                    currentFragment = CalendarFragment.newInstance((CalendarDay) startingIntent.getParcelableExtra("calendarSelectedDateKey"), isPickerMode);
                    toolbarTitle = isPickerMode ? getString(R.string.calendar_picker_title) :  getString(R.string.calendar_title);
                    break;
                case 12:
                    conversationId = startingIntent.getStringExtra("conversationIdKey");
                    ArrayList<String> excludedUserIds = startingIntent.getStringArrayListExtra("excludeUserIdsKey");
                    currentFragment = AddMemberFragment.newInstance(conversationId, excludedUserIds);
                    toolbarTitle = getString(R.string.toolbar_title_conversation_add_members);
                    break;

                case 13:
                    toolbarTitle = getString(R.string.toolbar_title_about);
                    currentFragment = AboutFragment.newInstance();
                    overridePendingTransition(R.anim.scale_in, R.anim.animation_none );
                    break;
                case 14:
                    toolbarTitle = getString(R.string.about_third_party);
                    currentFragment = OssAttributionFragment.newInstance();
                    break;
                case 15:
                    toolbarTitle = getString(R.string.toolbar_title_profile_information);
                    currentFragment = ProfileFragment.newInstance();
                    overridePendingTransition(R.anim.scale_in, R.anim.animation_none );
                    break;
                case 17:
                    toolbarTitle = getString(R.string.drawer_item_team);

                    currentFragment = TeamListFragment.newInstance();
                    overridePendingTransition(R.anim.scale_in, R.anim.animation_none );
                    break;
                case 18:
                    String imageLocation = startingIntent.getStringExtra("objectIdKey");
                    currentFragment = FullScreenImageFragment.newInstance(imageLocation);
                    break;
                case 19:
                    toolbarTitle = startingIntent.getStringExtra("bundleToolbarTitleKey");
                    String memberId = startingIntent.getStringExtra("objectIdKey");
                    currentFragment = TeamMemberShiftsFragment.newInstance(memberId);
                    break;
                case 20:
                    toolbarTitle = getString(R.string.shift_request_type_time_off);
                    currentFragment = CreateTimeOffRequestFragment.newInstance();
                    overridePendingTransition(R.anim.scale_in, R.anim.animation_none );
                    break;
                case 21:
                    toolbarTitle = getString(R.string.shift_request_type_time_off);
                    String timeOffRequestId = startingIntent.getStringExtra("objectIdKey");
                    currentFragment = TimeOffRequestDetailFragment.newInstance(timeOffRequestId);
                    overridePendingTransition(R.anim.scale_in, R.anim.animation_none );

                    break;
                case 22:
                    toolbarTitle = getString(R.string.toolbar_title_dev_settings);
                    currentFragment = DeveloperSettingsFragment.newInstance();
                    overridePendingTransition(R.anim.scale_in, R.anim.animation_none );
                    break;
                case 23:
                    currentFragment = LogcatFragment.newInstance();
                    break;
                case 24:
                    toolbarTitle = getString(R.string.toolbar_title_offer_request);

                    String shiftToGiveId = startingIntent.getStringExtra("shiftToGiveIdKey");
                    String shiftToReceiveId = startingIntent.getStringExtra("shiftToReceiveIdKey");
                    // This int is handed to the fragment as the request type. onEvent cases 21 and
                    // 22 put 0, case 23 puts 1, and cases 51 and 52 leave it unset, so the default
                    // 0 applies to them.
                    int requestType = startingIntent.getIntExtra("shiftToCoverIdKey",0);

                    currentFragment = CreateOfferRequestFragment.newInstance(shiftToGiveId,shiftToReceiveId, requestType);
                    overridePendingTransition(R.anim.scale_in, R.anim.animation_none );
                    break;
                case 25:
                    toolbarTitle = getString(R.string.work_preferences_toolbar_title);
                    currentFragment = WorkPreferencesFragment.create();
                    overridePendingTransition(R.anim.scale_in, R.anim.animation_none );
                    break;
                case 26:
                    toolbarTitle = getString(R.string.help_and_feedback);
                    currentFragment = SupportFragment.newInstance();
                    overridePendingTransition(R.anim.scale_in, R.anim.animation_none );
                    break;
                case 27:
                    // Types 27 and 28 read extras written by createFileIntent: 27 uses the name,
                    // URL and power-app flag, while 28 uses the name and storage location.
                    toolbarTitle = startingIntent.getStringExtra("fileNameKey");
                    String url = startingIntent.getStringExtra("fileUrlKey");
                    boolean isPowerApp = startingIntent.getBooleanExtra("isPowerAppKey",false);
                    currentFragment = BrowserFragment.newInstance(url, isPowerApp);
                    break;
                case 28:
                    toolbarTitle = startingIntent.getStringExtra("fileNameKey");
                    String storageLocation = startingIntent.getStringExtra("fileLocationKey");

                    h params = new h();
                    params.b = toolbarTitle;
                    // The file name read above is copied into params.b before params and the
                    // storage location are passed to PdfScreen.newInstance.
                    currentFragment = PdfScreen.newInstance(this, storageLocation, params);
                    break;
                case 29:
                    toolbarTitle = getString(R.string.toolbar_title_external_links);
                    currentFragment = ExternalLinksFragment.newInstance();
                    overridePendingTransition(R.anim.scale_in, R.anim.animation_none );
                    break;
                default:
                    // Types with no case here, such as 8, 9, 10 and 16, end in this branch, which
                    // reports through the shared logger.
                    ols.microsoft.com.sharedhelperutils.logging.Logger.fail("No fragment exists of this type", 1 );
                    break;
            }
            //noinspection ConstantConditions
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, currentFragment).commit();
        }
        // This runs on every creation, restored or fresh, because the action bar is rebuilt along
        // with the layout.
        setActionBarTitle(toolbarTitle);

        if(actionBar != null) {
            // Up is always enabled. onOptionsItemSelected routes it to onBackPressed, so the
            // progress check and the per-type exit transitions apply to the arrow as well.
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (toolbarBackIconId != 0)
                actionBar.setHomeAsUpIndicator(toolbarBackIconId);
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {

        View view = super.onCreateView(parent, name, context, attrs);
        // onCreate builds FullScreenImageFragment for type 18, and that screen hides the action
        // bar. This override runs for every view the activity inflates, so hide may be called
        // repeatedly.
        if(startFragmentType == 18) {
            actionBar.hide();
        }
        return view;
    }

    @Override
    public BlockingProgressView getBlockingProgressView() {
        return blockingProgress;
    }

    @Override
    public CoordinatorLayout getSnackbarLayout() {
        // Snackbars are anchored to the coordinator layout looked up once in onCreate.
        return coordinatorLayout;
    }

    @Subscribe
    @SuppressWarnings("unused")
    /*
         * User tapped on a member.  If it's the current user, just navigate
         * to edit profile.  Otherwise, go to the Team Member shifts activity
         * with member id / name.
         */
    public void onEvent(UIEvent.LaunchMemberProfile event) {
        Member member = event.getMember();
        // Posting type 152 leads onEvent to open the profile screen (type 15). Posting 150 carries
        // the member id and display name, and onEvent opens type 19 with that name as its title.
        // Because both go through the default bus, every UIEvent subscriber receives them.
        if (TextUtils.equals(member.getId(), session.getMemberId()))
            EventBus.getDefault().post(new UIEvent(152));
        else {
            Bundle args = new Bundle();
            args.putString(TeamMemberShiftsFragment.MEMBER_ID_KEY, member.getId());
            args.putString("bundleToolbarTitleKey", member.getName(this));
            EventBus.getDefault().post(new UIEvent(150, args));
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onEvent(UIEvent.GoBackAndNotifyUser event){
        // The event's message travels back to the caller as snackbar options through
        // finishWithSnackbar.
        finishWithSnackbar(event.getMessage());
    }
    private void finishWithSnackbar(String text){

        // The result intent carries SnackbarOptions under snackbarOptionsKey with RESULT_OK. This
        // lets the activity that started this one for a result show the message after this screen
        // closes.
        Intent intent = new Intent();
        SnackbarOptions snackbarOptions = new SnackbarOptions(text,true);
        intent.putExtra("snackbarOptionsKey", snackbarOptions);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Subscribe
    @SuppressWarnings("unused")
    /*
     * Called from fragment to update toolbar text
     */
    public void onEvent(UIEvent.ChangeToolbarName event) {
        // The field is updated as well as the bar, so onSaveInstanceState keeps the renamed title
        // across recreation.
        toolbarTitle = event.getName();
        setActionBarTitle(toolbarTitle);

    }

    @Override
    @Subscribe
    @SuppressWarnings("unused")
    public boolean onEvent(UIEvent uiEvent){

        // Starts true, so every explicit case below reports the event as handled; only the default
        // case defers to the base class result.
        boolean eventHandled = true;
        // The base handler runs first for every event, so a type that both classes recognise gets
        // both actions.
        boolean messageHandled = super.onEvent(uiEvent);
        switch (uiEvent.getType()) {
            case 1:
                // The event data must be a Shift here and in case 20. Type 3 opens
                // ShiftDetailFragment with the offer button on, since no showOfferButtonKey extra
                // is added.
                launchFragmentWithIdAndType(3, ((Shift) uiEvent.getData()).getId(), null);
                break;
            case 2:
                Intent calendarIntent = createIntent(this, 11);
                calendarIntent.putExtra("isPickerModeKey", false);
                startActivityForResult(calendarIntent, 100);
                overridePendingTransition(R.anim.animation_slide_down_from_top, R.anim.animation_none );
                // Only the plain calendar launch is logged to analytics, not the picker launch in
                // case 3.
                Analytics.getInstance().logEvent("OpensCalendarView");
                break;
            case 3:
                Bundle pickerBundle = (Bundle) uiEvent.getData();
                Intent calendarPickerIntent = createIntent(this, 11);
                overridePendingTransition(R.anim.animation_slide_down_from_top, R.anim.animation_none );
                calendarPickerIntent.putExtra("calendarSelectedDateKey", (Parcelable) pickerBundle.getParcelable("currentlySelectedDateKey"));
                calendarPickerIntent.putExtra("isPickerModeKey", true);
                // The request code comes from the posting bundle instead of 100, so the picked
                // date's result can be told apart from other results.
                startActivityForResult(calendarPickerIntent, pickerBundle.getInt("requestCodeKey"));
                overridePendingTransition(R.anim.animation_slide_down_from_top, R.anim.animation_none );
                break;
            case 20:
                launchFragmentWithIdAndType(3, ((Shift) uiEvent.getData()).getId(), null);
                break;
            case 21:
                Intent createRequestIntent = createIntent(this, 24);
                createRequestIntent.putExtra("shiftToGiveIdKey", ((Bundle) uiEvent.getData()).getString("shiftIdKey"));
                // Cases 21 to 23 differ only in which shift key they fill and in the request type
                // passed under shiftToCoverIdKey: 0 for give and receive, 1 for trade.
                createRequestIntent.putExtra("shiftToCoverIdKey",0);
                startActivityForResult(createRequestIntent, 100);
                break;
            case 22:
                Intent receiveRequestIntent = createIntent(this, 24);
                receiveRequestIntent.putExtra("shiftToReceiveIdKey", ((Bundle) uiEvent.getData()).getString("shiftIdKey"));
                receiveRequestIntent.putExtra("shiftToCoverIdKey",0);
                startActivityForResult(receiveRequestIntent, 100);
                break;
            case 23:
                Intent tradeIntent = createIntent(this, 24);
                tradeIntent.putExtra("shiftToGiveIdKey", ((Bundle) uiEvent.getData()).getString("shiftIdKey"));
                tradeIntent.putExtra("shiftToCoverIdKey",1);
                startActivityForResult(tradeIntent, 100);
                break;
            case 30:
                // the member picker has told us what shift was selected and what member could possibly cover it
                Bundle eventBundle = (Bundle) uiEvent.getData();
                Intent memberPicker = createIntent(this, 4);
                memberPicker.putExtra("shiftIdKey", eventBundle.getString("shiftToGiveIdKey"));
                memberPicker.putExtra("selectedMemberKey", eventBundle.getString("recipientMemberIdKey"));
                startActivityForResult(memberPicker, eventBundle.getInt("requestCodeKey"));
                break;
            case 31:
                Intent requestDetailWithShiftIntent = createIntentWithIdAndType(this, 7, (String) uiEvent.getData(), null);
                // CLEAR_TOP makes Android close the activities above an existing matching instance
                // in the task, rather than stacking another request-detail screen on top.
                requestDetailWithShiftIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
                requestDetailWithShiftIntent.putExtra("showViewShift",true);
                startActivityForResult(requestDetailWithShiftIntent, 100);
                break;
            case 40:
                Intent viewShiftIntent = createIntentWithId(this, 3, (String)uiEvent.getData());
                viewShiftIntent.putExtra("showOfferButtonKey", false);
                startActivityForResult(viewShiftIntent, 100);
                break;
            case 41:
                // Cases 41, 54 and 92 close this screen and pass a removal message back to the
                // caller as a snackbar.
                finishWithSnackbar(getString(R.string.shift_request_removed_message));
                break;
            case 51:
                Intent giveIntent = createIntent(this, 24);
                giveIntent.putExtra("shiftToGiveIdKey", ((Bundle) uiEvent.getData()).getString("shiftIdKey"));
                startActivityForResult(giveIntent, 100);
                break;
            case 52:
                Intent receiveIntent = createIntent(this, 24);
                receiveIntent.putExtra("shiftToReceiveIdKey", ((Bundle) uiEvent.getData()).getString("shiftIdKey"));
                startActivityForResult(receiveIntent, 100);
                break;
            case 53:
                Intent requestDetailIntent = createIntentWithIdAndType(this, 7, (String) uiEvent.getData(), null);
                requestDetailIntent.putExtra("showViewShift",false);
                startActivityForResult(requestDetailIntent, 100);
                break;
            case 54:
                finishWithSnackbar(getString(R.string.shift_removed_message));
                break;
            case 60:
                // The data is a Boolean that decides whether home is started; this activity
                // finishes either way.
                if ((Boolean) uiEvent.getData()) {
                    startActivityForResult(HomeActivity.createIntent(this), 100);
                }
                finish();
                break;
            case 61:
                Intent homeIntent = HomeActivity.createIntent(this);
                // NEW_TASK with CLEAR_TOP is combined with startFragmentKey 2, which is read by
                // HomeActivity. This activity then finishes.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                homeIntent.putExtra("startFragmentKey", 2);
                startActivityForResult(homeIntent, 100);
                finish();
                break;
            case 62:
                @SuppressWarnings("unchecked")
                List<InviteResponse> inviteTeamIdPairs = (List<InviteResponse>)uiEvent.getData();
                // Unlike the deep-link path in onCreate, the invitation code is null here and the
                // list of invite responses is passed instead.
                Intent loginIntent = LoginActivity.createInviteIntent(this, null, inviteTeamIdPairs, false);
                startActivityForResult(loginIntent, 100);
                finish();
                break;
            case 80:
                // Opens the message list (type 1) for the conversation id and finishes the current
                // screen, so back does not return to it.
                launchFragmentWithIdAndType(1, (String) uiEvent.getData(), null);
                finish();
                break;
            case 90:
                Bundle membersBundle = (Bundle) uiEvent.getData();
                Intent conversationMembersIntent = createIntent(this, 5);
                conversationMembersIntent.putExtra("conversationIdKey", membersBundle.getString("conversationIdKey"));
                startActivityForResult(conversationMembersIntent, 100);
                break;
            case 91:
            case 94:
                // Types 91 and 94 both pass message 2 to HomeActivity.createIntent without
                // snackbar options, and this activity stays open.
                startHomeWithMessage(2);
                break;
            case 92:
                finishWithSnackbar(getString(R.string.conversation_removed_message));
                break;
            case 93:
                Bundle args = (Bundle) uiEvent.getData();
                Intent fullImageIntent = createIntentWithId(this, 18, args.getString("imageUrlKey"));
                startActivityForResult(fullImageIntent, 100);
                break;
            case 100:
                finish();
                break;
            case 101:
                Bundle addBundle = (Bundle)uiEvent.getData();
                Intent addUsersToConversationIntent = createIntent(this, 12);
                addUsersToConversationIntent.putExtra("conversationIdKey",addBundle.getString("conversationIdKey"));
                // The exclusion list is forwarded unchanged so the add-member screen can filter
                // out users who are already present.
                addUsersToConversationIntent.putExtra("excludeUserIdsKey", addBundle.getStringArrayList("excludeUserIdsKey"));
                startActivityForResult(addUsersToConversationIntent, 100);
                break;
            case 110:
                launchFragment(14);
                break;
            case 111:
                launchFragment(22);
                break;
            case 140:
            case 141:
                // Accepted and ignored, so they count as handled and never reach the default's
                // unhandled-event report.
                break;
            case 150:
                Bundle memberShiftsBundle = (Bundle)uiEvent.getData();
                Intent memberShiftIntent = createIntentWithId(this, 19, memberShiftsBundle.getString(TeamMemberShiftsFragment.MEMBER_ID_KEY));
                // The display name that onEvent(LaunchMemberProfile) put in the bundle becomes the
                // toolbar title read by case 19 in onCreate.
                memberShiftIntent.putExtra("bundleToolbarTitleKey",memberShiftsBundle.getString("bundleToolbarTitleKey"));
                startActivityForResult(memberShiftIntent, 100);
                break;
            case 151:
                ArrayList<String> preselectedUserIds = new ArrayList<>();
                // A single user id is wrapped in a list because CreateConversationFragment takes a
                // list of preselected users.
                preselectedUserIds.add((String)uiEvent.getData());
                Intent startConversationIntent = createIntent(this, 2);
                startConversationIntent.putStringArrayListExtra("preselectedUserIdsKey", preselectedUserIds);
                startActivityForResult(startConversationIntent, 100);
                break;
            case 152:
                startActivityForResult(createIntent(this, 15), 100);
                break;
            case 160:
                String shiftRequestId = (String) uiEvent.getData();
                // The assertion only reports an empty id; the intent is still built and started.
                ols.microsoft.com.sharedhelperutils.logging.Logger.assertTrue("shiftRequestId is null or empty", !TextUtils.isEmpty(shiftRequestId), 1);
                Intent timeOffIntent = createIntentWithId(this, 21, shiftRequestId);
                timeOffIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(timeOffIntent, 100);
                break;
            case 170:
                launchFragment(23);
                break;
            default:
                // An event handled neither here nor in the base class triggers a failure report.
                // The return value then mirrors the base result.
                if(!messageHandled)
                    ols.microsoft.com.sharedhelperutils.logging.Logger.fail(getClass().getSimpleName()+": Unhandled UIEvent.Event " + uiEvent.getType(), 1);
                eventHandled = messageHandled;
                break;
        }
        return eventHandled;
    }



    private void startHomeWithMessage(int message){
        // Home is started without snackbar options, and this activity is not finished.
        startHomeWithOptions(message, null);
    }
    private void startHomeWithOptions(int message, SnackbarOptions options){
        Intent intent = HomeActivity.createIntent(this, message, options);
        startActivityForResult(intent, 100);
    }

    private void launchFragment(int fragmentType) {
        // Both launch helpers use the shared request code 100.
        startActivityForResult(createIntent(this, fragmentType), 100);
    }

    private void launchFragmentWithIdAndType(int fragmentType, String id, String type) {
        startActivityForResult(createIntentWithIdAndType(this, fragmentType, id, type), 100);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()){
            // The toolbar's up arrow has the id android.R.id.home; it is routed through
            // onBackPressed so progress fragments can block it.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public static Intent createIntent(Context context, int startFragmentType){
        Intent intent = new Intent(context, SingleFragmentActivity.class);
        // This is the only extra set here; its value selects the onCreate case, and a missing
        // value falls back to 0.
        intent.putExtra("startFragmentKey", startFragmentType);
        return intent;
    }
    public static Intent createIntentWithId(Context context, int startFragmentType, String id){
        Intent intent = createIntent(context, startFragmentType);
        Logger.logVerbose("Navigation", String.format(Locale.ENGLISH,"SingleFragmentActivity - startFragmentType: %1$d --- id: %2$s",startFragmentType,id));
        // The listed types receive the id under objectIdKey. For 4, 5 and 12, onCreate reads other
        // keys, so onEvent builds those intents with createIntent and its own extras. Any other
        // type logs a failure but still returns the intent without the id.
        switch (startFragmentType){
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
            case 12:
            case 16:
            case 18:
            case 19:
            case 21:
                intent.putExtra("objectIdKey", id);
                break;
            default:
                ols.microsoft.com.sharedhelperutils.logging.Logger.fail("No id was expected for this fragment type", 1 );
        }

        return intent;
    }

    public static Intent createFileIntent(Context context, int startFragmentType, Bundle fileBundle) {
        Intent intent = createIntent(context, startFragmentType);
        // All four file fields are copied whatever the type, and missing ones are stored as null.
        // Bundle.getBoolean returns false when isPowerAppKey is absent.
        intent.putExtra("fileNameKey", fileBundle.getString("fileNameKey"));
        intent.putExtra("fileUrlKey", fileBundle.getString("fileUrlKey"));
        intent.putExtra("fileLocationKey", fileBundle.getString("fileLocationKey"));
        intent.putExtra("isPowerAppKey", fileBundle.getBoolean("isPowerAppKey"));
        return intent;
    }

    public static Intent createIntentWithIdAndType(Context context, int startFragmentType, String id, String type){
        Intent intent = createIntentWithId(context,startFragmentType,id);
        // onCreate reads no shiftRequestTypeKey, and every call in this class passes null here.
        intent.putExtra("shiftRequestTypeKey", type);
        return intent;
    }


    @Override
    public void onBackPressed() {
        // When a progress fragment reports shouldRetainProgress as true, back does nothing.
        // Otherwise back finishes normally, except for type 0, the loading screen, where it is
        // swallowed.
        if(currentFragment instanceof ProgressFragment ) {
            if(!((ProgressFragment)currentFragment).shouldRetainProgress()) {
                if(startFragmentType !=0) {
                    super.onBackPressed();
                }
                // The exit transitions mirror the openings: scale_out for types that opened with
                // scale_in, and slide-up for the calendar that onEvent opened with slide-down.
                switch (startFragmentType) {
                    case 1:
                    case 3:
                    case 7:
                    case 13:
                    case 15:
                    case 17:
                        overridePendingTransition(R.anim.animation_none, R.anim.scale_out);
                        break;
                    case 11:
                        overridePendingTransition(R.anim.animation_none, R.anim.animation_slide_up_to_top);
                        break;
                    case 27:
                        // For type 27 no transition is set; closing the browser content is logged
                        // as an analytics event instead.
                        Analytics.getInstance().logEvent("ContentClosed");
                        break;
                }
            }
        }
        else
            super.onBackPressed();
    }

    /**
     * The default entry point restarts at the loading screen with invite checking turned on.
     */
    public static void startSingleFragment(Activity activity){
        startSingleFragmentCheckInvites(activity, true);
    }

    public static void startSingleFragmentCheckInvites(Activity activity, boolean checkInvite){
        Intent singleShiftListIntent = createIntent(activity, 0);
        singleShiftListIntent.putExtra("checkInvites", checkInvite);
        // NEW_TASK together with CLEAR_TASK empties the existing task, so the loading screen
        // becomes its only activity.
        singleShiftListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivityForResult(singleShiftListIntent, 100);
    }

    private String extractInvitationCode(Uri intentData) {
        // An empty string, not null, is returned when nothing matches. onCreate treats both the
        // same way through TextUtils.isEmpty.
        String invitationCode = "";
        if (intentData != null) {
            List<String> iUriSegments = intentData.getPathSegments();
            // At least two segments are required. For a path of the form /prefix/code, segment 0
            // must equal one of the two invitation path resources and segment 1 is returned;
            // further segments are ignored.
            if (iUriSegments.size() >= 2) {
                String inviteProtocol = iUriSegments.get(0);
                if (TextUtils.equals(inviteProtocol, getString(R.string.invitation_path_segment_parameter)) ||
                        TextUtils.equals(inviteProtocol, getString(R.string.msa_invitation_path_segment_parameter))) {
                    invitationCode = iUriSegments.get(1);
                }
            }
        }
        return invitationCode;
    }
}
