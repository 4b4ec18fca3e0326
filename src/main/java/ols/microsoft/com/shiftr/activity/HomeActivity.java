/*
 * Runs the main signed-in screen. It hosts a fragment picked from intent extras, a navigation
 * drawer whose header shows the current member and team, a floating action button whose job
 * changes with the selected home tab, and an options menu with a calendar entry. onCreate looks up
 * the views and commits the first fragment. startDataSync and onResume later fill the header and
 * the external-links entry from dataService. A drawer choice is stored in selectedNavItemId and
 * acted on only once the drawer has finished closing. Event-bus subscribers open detail screens
 * through SingleFragmentActivity or refresh the header. fabMenuOpen is shared by expandFab,
 * collapseFab, the request click listener and onBackPressed.
 */
package ols.microsoft.com.shiftr.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.microsoft.ols.shared.contactpicker.view.ContactPictureView;

import java.util.List;
import java.util.Locale;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.application.ShiftrApplication;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.fragment.HomeTabFragment;
import ols.microsoft.com.shiftr.fragment.LoadingDataFragment;
import ols.microsoft.com.shiftr.fragment.TeamSelectionFragment;
import ols.microsoft.com.shiftr.image.ImageLoaders;
import microsoft.com.shiftr.model.ExternalLink;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftRequest;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.network.ShiftrGcmListenerService;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.SnackbarOptions;
import ols.microsoft.com.shiftr.view.BaseTypefaceSpan;
import ols.microsoft.com.shiftr.view.BlockingProgressView;

import org.greenrobot.eventbus.Subscribe;

/**
 * The main activity of the app, hosting the home tabs and the navigation drawer.
 */
public class HomeActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, HomeTabFragment.PagerBinderProvider {
    /**
     * Host for snackbars, returned by getSnackbarLayout.
     */
    private CoordinatorLayout coordinatorLayout;
    private DrawerLayout drawerLayout;
    private View drawerHeader;
    private NavigationView navigationView;
    /**
     * Blocking progress overlay, returned to callers through getBlockingProgressView.
     */
    private BlockingProgressView progressView;
    private FloatingActionButton fab;
    /**
     * Id of the drawer item the user tapped, held until onDrawerClosed acts on it and resets it to
     * 0; 0 means no action is pending.
     */
    private int selectedNavItemId;
    private TextView userContactInfoView;
    private TextView userTeamNameView;
    private ContactPictureView contactPictureView;
    /**
     * Fab click handler used while the conversations tab (position 2) is selected; selectTab swaps
     * it in.
     */
    private View.OnClickListener conversationClickListener;
    /**
     * Fab click handler used while the requests tab (position 1) is selected; it toggles the small
     * request menu rather than opening a screen directly.
     */
    private View.OnClickListener requestClickListener;
    /**
     * Decides whether onCreateOptionsMenu inflates the calendar action. It is saved in
     * onSaveInstanceState and restored in onCreate, so a recreated activity keeps the same
     * toolbar; only the team-selection start path sets it to false.
     */
    private boolean showCalendarIcon = true;
    /**
     * View of the calendar action; its click listener is attached directly because the item uses a
     * custom action view.
     */
    private View calendarMenuItemView;
    /**
     * Created in setUpDrawer; updateDrawerIndicator dereferences it, so nothing may call that
     * method before setUpDrawer has run.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Animations are loaded once in onCreate and reused; only fabHideAnimation carries a listener,
     * which leaves the fab GONE when it ends.
     */
    private Animation fabShowAnimation;
    private Animation fabHideAnimation;
    private Animation rotateForwardAnimation;
    private Animation rotateBackAnimation;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private Animation fabMenuBgFadeInAnimation;
    private Animation fabMenuBgFadeOutAnimation;

    /**
     * The two option rows and their background container make up the expanded request menu that
     * expandFab shows and collapseFab hides.
     */
    private View createTimeOffContainer;
    private View createOfferContainer;
    private View fabContainer;
    private View fabContainerBg;

    /**
     * Content descriptions are swapped as the fab changes role, so accessibility services announce
     * the action the fab currently performs.
     */
    private String fabExpandedDescription;
    private String fabCollapsedDescription;
    private String fabConversationDescription;

    /**
     * Keeps the toolbar showing the drawer icon or the up arrow to match the fragment back stack;
     * it is registered in setUpDrawer and removed in onDestroy.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            updateDrawerIndicator();
        }
    };

    /**
     * True from expandFab until collapseFab; read by the request click listener to toggle and by
     * onBackPressed to close the menu before leaving.
     */
    private boolean fabMenuOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the calendar-icon choice on recreation; the fragment-selection branch below is
        // skipped in that case, so it would not be set again.
        if (savedInstanceState != null) {
            showCalendarIcon = savedInstanceState.getBoolean("showCalendarIconKey");
        }
        setContentView(R.layout.activity_home);
        // setUpDrawer must follow setContentView because it looks up the toolbar and drawer layout
        // in the inflated layout.
        setUpDrawer();

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        fab = (FloatingActionButton) findViewById(R.id.create_new_fab);
        createTimeOffContainer = findViewById(R.id.create_time_off_container);
        createOfferContainer = findViewById(R.id.create_offer_container);
        fabContainer = findViewById(R.id.fab_container);
        fabContainerBg = findViewById(R.id.fab_container_bg);
        progressView = (BlockingProgressView) findViewById(R.id.blockingProgress);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // The header is inflated in code, so its child views are looked up through drawerHeader
        // rather than through the activity.
        drawerHeader = navigationView.inflateHeaderView(R.layout.drawer_header);
        contactPictureView = (ContactPictureView) drawerHeader.findViewById(R.id.contact_picture_view);
        userContactInfoView = (TextView) drawerHeader.findViewById(R.id.user_contact_info);
        userTeamNameView = (TextView) drawerHeader.findViewById(R.id.user_team_name);

        navigationView.setNavigationItemSelectedListener(this);
        contactPictureView.setImageLoader(ImageLoaders.getDefault());
        contactPictureView.setDisableBadge(true);
        if (TextUtils.isEmpty(session.getTeamId())) {
            // This user doesn't belong to a team yet.
            // Hide team-specific features.
            navigationView.getMenu().findItem(R.id.navigation_work_preferences).setVisible(false);
            navigationView.getMenu().findItem(R.id.navigation_team).setVisible(false);
            navigationView.getMenu().findItem(R.id.navigation_change_team).setVisible(false);
        } else {
            // With a team, "change team" visibility depends on login teams and invitations; work
            // preferences is shown only when both the resource flag and the session setting are
            // true, and this branch never hides it.
            updateChangeTeamVisibility();
            if (getResources().getBoolean(R.bool.allow_work_preferences) && session.getSettings().enableWorkPreferences) {
                navigationView.getMenu().findItem(R.id.navigation_work_preferences).setVisible(true);
            }
        }

        fabExpandedDescription = getString(R.string.fab_request_expanded_content_description);
        fabCollapsedDescription = getString(R.string.fab_request_collapsed_content_description);
        fabConversationDescription = getString(R.string.fab_conversation_description);

        // Runs after the visibility changes; it styles every top-level item, hidden ones included.
        styleNavigationMenu();

        Intent intent = getIntent();
        // A fragment already exists here when the activity is being recreated, because the
        // framework restores it; creating another would stack a second fragment in the container.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment == null) {
            // The activity is starting for the first time, no fragment yet.

            switch (intent.getIntExtra("startFragmentKey", 1)) {
                case 1:
                    // By default, show the home screen
                    int tabCount = getIntent().getIntExtra("tabPositionKey", 0);
                    showCalendarIcon = true;
                    switch (tabCount) {
                        case 0:
                            Analytics.getInstance().logEvent("MyShiftsTabPressed");
                            Analytics.getInstance().trackScreen("MyShifts");
                            break;
                        case 1:
                            Analytics.getInstance().trackEvent("RequestTabPressed");
                            Analytics.getInstance().trackScreen("Requests");
                            break;
                        case 2:
                            Analytics.getInstance().logEvent("MessagesTabPressed");
                            Analytics.getInstance().trackScreen("Conversations");
                            break;
                        case 3:
                            Analytics.getInstance().trackScreen("Files");
                            break;
                        default:
                            break;
                    }
                    currentFragment = HomeTabFragment.newInstance(tabCount);
                    break;

                // Team selection has no calendar action, so the icon flag is cleared before the
                // menu is built.
                case 2:
                    showCalendarIcon = false;
                    currentFragment = TeamSelectionFragment.newInstance();
                    break;

                // Opened from a notification that belongs to another team. It shows the home tabs
                // and asks whether to switch teams; if either the name or the id is missing, it
                // logs the gap and falls back to a message without the team name.
                case 3:
                    showCalendarIcon = true;
                    int selectedTab = getIntent().getIntExtra("tabPositionKey", 0);
                    currentFragment = HomeTabFragment.newInstance(selectedTab);
                    final String teamName = intent.getStringExtra("teamNameKey");
                    final String teamId = intent.getStringExtra("teamIdKey");
                    String message;
                    if (TextUtils.isEmpty(teamName) || TextUtils.isEmpty(teamId)) {
                        Logger.logError(String.format(Locale.ENGLISH, "Notification missing teamName %1$s or teamId %2$s", teamName, teamId), 1);
                        message = getString(R.string.notification_received_notification_on_other_team);
                    } else {
                        message = getString(R.string.notification_received_notification_on_other_team_with_name, teamName);
                    }

                    // The dialog is shown only when DateHelper.isContextAlive accepts this
                    // activity; otherwise only the home tabs appear and the message is dropped.
                    if (DateHelper.isContextAlive(this)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(message)
                                .setNegativeButton(R.string.dismiss, null)
                                .setPositiveButton(R.string.drawer_item_change_team, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // If teamId is empty here, changeTeam resets the current
                                        // team instead of selecting one.
                                        changeTeam(teamId);
                                    }
                                });
                        builder.create().show();
                    }
                    break;
                // Unknown start codes log an error and fall back to the home tabs with the tab
                // from the intent.
                default:

                    // An invalid fragment type was passed in.
                    Logger.logError("Invalid fragment to start in HomeActivity", 1);
                    // Default to showing the Home fragment.
                    showCalendarIcon = true;
                    currentFragment = HomeTabFragment.newInstance(getIntent().getIntExtra("tabPositionKey", 0));
                    break;
            }
            // Uses replace without addToBackStack, so the back stack stays empty and
            // updateDrawerIndicator keeps the drawer icon for this root fragment.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, currentFragment)
                    .commit();
        }

        fabShowAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_fab_show_through_bottom);
        fabHideAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_fab_hide_through_bottom);
        rotateForwardAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_rotate_45_forward);
        rotateBackAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_rotate_45_back);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_fade_out);
        fabMenuBgFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_fab_menu_bg_fade_in);
        fabMenuBgFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_fab_menu_bg_fade_out);


        // The fab ends GONE, so later hideFab calls skip this animation.
        fabHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE, not INVISIBLE, is what hideFab tests for, so this is what marks the fab as
                // fully hidden.
                fab.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        conversationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = SingleFragmentActivity.createIntent(HomeActivity.this, 2);
                // Every screen started from here uses request code 100.
                startActivityForResult(intent, 100);
            }
        };

        requestClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The funnel is started only when the menu opens, not when the same button closes
                // it.
                if (fabMenuOpen) {
                    collapseFab();
                } else {
                    Analytics.getInstance().startFunnel("StartNewRequest");
                    expandFab();
                }
            }
        };

        // The label is inserted into a generic button description so screen readers announce the
        // row as a button.
        createTimeOffContainer.setContentDescription(getString(R.string.generic_content_description_button, getString(R.string.time_off_fab_label)));
        createTimeOffContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackEventWithProperty("SelectRequestTypeFromRequestTab", "TypeOfRequest", "TimeOff");
                Intent intent = SingleFragmentActivity.createIntent(HomeActivity.this, 20);
                startActivityForResult(intent, 100);

                // The menu is closed after the new screen is launched, so it is already collapsed
                // when the user returns.
                collapseFab();
            }
        });

        createOfferContainer.setContentDescription(getString(R.string.generic_content_description_button, getString(R.string.offer_fab_label)));
        createOfferContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackEventWithProperty("SelectRequestTypeFromRequestTab", "TypeOfRequest", "SwapOrOffer");
                Intent intent = SingleFragmentActivity.createIntent(HomeActivity.this, 24);
                startActivityForResult(intent, 100);
                collapseFab();
            }
        });
    }

    /**
     * Reverses expandFab. Views keep drawing while their animation runs, so setting visibility
     * right after startAnimation lets each fade play out and leaves the final state in place.
     */
    private void collapseFab() {
        fabMenuOpen = false;

        fab.startAnimation(rotateBackAnimation);
        fab.setContentDescription(fabCollapsedDescription);
        createTimeOffContainer.startAnimation(fadeOutAnimation);
        createTimeOffContainer.setVisibility(View.INVISIBLE);
        createOfferContainer.startAnimation(fadeOutAnimation);
        createOfferContainer.setVisibility(View.INVISIBLE);
        // This restores the fab in case a hide animation had left it hidden.
        fab.setVisibility(View.VISIBLE);

        fabContainerBg.startAnimation(fabMenuBgFadeOutAnimation);
        // The background goes to GONE, unlike the option rows, which stay INVISIBLE.
        fabContainerBg.setVisibility(View.GONE);

        // Removing the listener stops the container from consuming every touch once the menu is
        // closed.
        fabContainer.setOnTouchListener(null);
    }

    /**
     * Opens the request menu by rotating the fab, fading in both option rows and the background,
     * and switching the fab description to the expanded text.
     */
    private void expandFab() {
        fabMenuOpen = true;

        fab.startAnimation(rotateForwardAnimation);
        fab.setContentDescription(fabExpandedDescription);
        createTimeOffContainer.startAnimation(fadeInAnimation);
        createTimeOffContainer.setVisibility(View.VISIBLE);
        createOfferContainer.startAnimation(fadeInAnimation);
        createOfferContainer.setVisibility(View.VISIBLE);

        fabContainerBg.startAnimation(fabMenuBgFadeInAnimation);
        fabContainerBg.setVisibility(View.VISIBLE);

        // While the menu is open, every touch on the container is consumed so it never reaches the
        // views behind it, and lifting a finger (ACTION_UP) closes the menu.
        fabContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    collapseFab();
                }
                // Consume the event
                return true;
            }
        });
    }

    @Override
    protected boolean onSnackbarAction(int messageId, String param) {
        boolean handled = true;
        switch (messageId) {
            case 1:
                openShiftRequest(param);
                break;
            case 2:
                openShift(param);
                break;
            default:
                handled = super.onSnackbarAction(messageId, param);
                break;
        }

        return handled;
    }

    /**
     * Apply fonts and colors to menu items.
     */
    private void styleNavigationMenu() {
        if (navigationView != null) {
            Menu menu = navigationView.getMenu();
            int size = menu.size();
            for (int index = 0; index < size; index++) {
                MenuItem menuItem = menu.getItem(index);
                if (menuItem.getIcon() != null) {
                    menuItem.getIcon().setColorFilter(android.support.v4.content.ContextCompat.getColor(this,
                            R.color.interactive_color), PorterDuff.Mode.MULTIPLY);
                }
                applyMenuFont(menuItem, ShiftrApplication.segoeRegularFont);
            }
        }
    }

    /**
     * Apply the passed in font to the provided menu item.
     *
     * @param menuItem The item to style and apply the font to.
     * @param typeface The typeface to apply.
     */
    public static void applyMenuFont(MenuItem menuItem, Typeface typeface) {
        // The span covers the whole title and is inclusive at both ends, so the whole title is
        // drawn in the given typeface.
        SpannableString title = new SpannableString(menuItem.getTitle());
        title.setSpan(new BaseTypefaceSpan(typeface), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(title);
    }

    @Override
    public void startDataSync() {
        super.startDataSync();

        dataService.initialize();

        Member self = dataService.getCurrentMember(true);

        // Display current team info
        if (self != null) {
            drawerHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = SingleFragmentActivity.createIntent(HomeActivity.this, 15);
                    startActivityForResult(intent, 100);
                }
            });
            contactPictureView.setData(self);
            userContactInfoView.setText(getString(R.string.full_name, self.getFirstName(), self.getLastName()));
            Team currentTeam = dataService.getCurrentTeam();
            userTeamNameView.setText(currentTeam.getName());
            // The cast picks the fetchTeams overload that takes a ShiftsCallback, since a bare
            // null would not choose between overloads.
            dataService.fetchTeams((ServiceCallbacks.ShiftsCallback) null);
            dataService.sync(false, (Callbacks.FinishCallback) null);
        } else {
            contactPictureView.setVisibility(View.GONE);
            User user = session.getCurrentUser();
            if (user == null) {
                ols.microsoft.com.shiftr.ratings.Logger.logError("HomeActivity", "Current user should not be here");
            } else {
                userContactInfoView.setText(user.mUpn);
            }
            userTeamNameView.setText(getString(R.string.no_team));
        }

        // Also called from onResume, so the external-links entry is re-evaluated each time the
        // screen returns.
        updateExternalLinksMenu();
    }

    /**
     * Set up the left drawer with Team Management.
     */
    private void setUpDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Inside the anonymous toggle subclass, this refers to the toggle, so the activity is
        // captured here for building intents.
        final HomeActivity activity = this;
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.navigation_drawer_content_description,
                R.string.navigation_drawer_content_description) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                // The chosen item is acted on only after the drawer has settled closed. Starting
                // screens or logging out here avoids doing it while the drawer is still animating.
                updateDrawerIndicator();
                switch (selectedNavItemId) {
                    case R.id.navigation_team:
                        Intent intent = SingleFragmentActivity.createIntent(activity, 17);
                        startActivityForResult(intent, 100);
                        break;
                    case R.id.navigation_change_team:
                        changeTeam(null);
                        break;
                    case R.id.navigation_work_preferences:
                        Intent editPreferencesIntent = SingleFragmentActivity.createIntent(activity, 25);
                        startActivityForResult(editPreferencesIntent, 100);
                        break;
                    case R.id.navigation_external_links:
                        Intent externalLinkIntent = SingleFragmentActivity.createIntent(activity, 29);
                        startActivityForResult(externalLinkIntent, 100);
                        break;
                    case R.id.navigation_about:
                        Intent aboutIntent = SingleFragmentActivity.createIntent(activity, 13);
                        startActivityForResult(aboutIntent, 100);
                        break;
                    case R.id.navigation_help:
                        Analytics.getInstance().logEvent("HelpAndSupportPressed");
                        Intent helpIntent = SingleFragmentActivity.createIntent(activity, 26);
                        startActivityForResult(helpIntent, 100);
                        overridePendingTransition(R.anim.scale_in, R.anim.animation_none);
                        break;
                    case R.id.navigation_logout:
                        dataService.handleLogout(false);
                        Analytics.getInstance().logEvent("Logout");
                        break;
                }
                // Reset so a later close with no new selection, such as a swipe, triggers nothing.
                selectedNavItemId = 0;
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View view) {
                updateDrawerIndicator();
                Analytics.getInstance().logEvent("BackstageOpen");
            }
        };
        // Set the drawer toggle as the DrawerListener
        drawerLayout.addDrawerListener(drawerToggle);
        // This handler applies when the drawer icon is disabled and the up arrow shows, so tapping
        // it acts like back.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // The listener is registered and then the indicator is updated once right away, so the
        // initial state is correct before any back stack change.
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        updateDrawerIndicator();

        setActionBarTitle(getString(R.string.app_name));
    }

    @Override
    public BlockingProgressView getBlockingProgressView() {
        return progressView;
    }

    @Override
    public CoordinatorLayout getSnackbarLayout() {
        return coordinatorLayout;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        boolean handled = true;
        drawerLayout.closeDrawers(); // Close the nav drawer.

        // The selected item is handled once the drawer has closed.
        selectedNavItemId = menuItem.getItemId();

        switch (menuItem.getItemId()) {
            case R.id.navigation_team:
            case R.id.navigation_change_team:
            case R.id.navigation_work_preferences:
            case R.id.navigation_external_links:
            case R.id.navigation_about:
            case R.id.navigation_help:
            case R.id.navigation_logout:
                break;
            default:
                Logger.logError("Invalid navigation item selected", 1);
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    @Subscribe
    public boolean onEvent(UIEvent event) {
        boolean handled = super.onEvent(event);

        switch (event.getType()) {
            case 10:
                ShiftRequest shiftRequest = (ShiftRequest) event.getData();
                Logger.assertNotNull("shiftRequest is null", shiftRequest, 1);
                int fragmentId;
                if (TextUtils.equals(shiftRequest.getType(), "TimeOff")) {
                    fragmentId = 21;
                } else {
                    fragmentId = 7;
                }
                Intent viewShiftRequestIntent = SingleFragmentActivity.createIntentWithId(this, fragmentId, shiftRequest.getId());
                startActivityForResult(viewShiftRequestIntent, 100);
                handled = true;
                break;

            case 20:
                Shift shift = (Shift) event.getData();
                openShift(shift.getId());
                handled = true;
                break;

            case 21:
                Intent giveShiftIntent = SingleFragmentActivity.createIntent(this, 24);
                // For types 21 and 23, the event data is a Bundle holding the shift id; the two
                // cases differ only in the 0 or 1 stored under shiftToCoverIdKey.
                giveShiftIntent.putExtra("shiftToGiveIdKey", ((Bundle) event.getData()).getString("shiftIdKey"));
                giveShiftIntent.putExtra("shiftToCoverIdKey", 0);
                startActivityForResult(giveShiftIntent, 100);
                handled = true;
                break;

            case 23:
                Intent coverShiftIntent = SingleFragmentActivity.createIntent(this, 24);
                coverShiftIntent.putExtra("shiftToGiveIdKey", ((Bundle) event.getData()).getString("shiftIdKey"));
                coverShiftIntent.putExtra("shiftToCoverIdKey", 1);
                startActivityForResult(coverShiftIntent, 100);
                handled = true;
                break;

            case 70:
                Intent profileIntent = SingleFragmentActivity.createIntentWithId(this, 1, (String) event.getData());
                startActivityForResult(profileIntent, 100);
                handled = true;
                break;

            case 91:
            case 94:
                handled = true;
                break;

            case 130:
                SingleFragmentActivity.startSingleFragment(this);
                handled = true;
                break;

            default:
                if (!handled) {
                    // Logs only when neither this switch nor the base class handled the event.
                    Logger.logError(getClass().getSimpleName() + ": Unhandled UIEvent.Event " + event.getType(), 1);
                }
                break;
        }

        return handled;
    }

    @Override
    protected void onResume() {
        // Refreshes the header name and picture on every return, so edits made in screens started
        // from here show up.
        super.onResume();
        refreshUserInfo();
        Analytics.getInstance().startFunnel("HomeScreen");
        updateExternalLinksMenu();
    }

    /**
     * Fetches the links asynchronously and hides the drawer entry when the list is null or empty.
     * A failure leaves the entry as it was, and nothing happens before dataService is available.
     */
    private void updateExternalLinksMenu() {
        if (dataService != null) {
            dataService.fetchExternalLinks(new ServiceCallbacks.ShiftListCallback() {
                @Override
                public void onSuccess(List<ExternalLink> externalLinks) {
                    MenuItem externalLinksMenuItem = navigationView.getMenu().findItem(R.id.navigation_external_links);
                    if (externalLinks == null || externalLinks.isEmpty()) {
                        externalLinksMenuItem.setVisible(false);
                    } else {
                        externalLinksMenuItem.setVisible(true);
                    }
                }

                @Override
                public void onFailure() {

                }
            });
        }
    }

    /**
     * Refreshes only the picture and the name, not the team name; it does nothing without
     * dataService or a current member.
     */
    private void refreshUserInfo() {
        if (dataService != null) {
            Member self = dataService.getCurrentMember(true);
            if (self != null) {
                contactPictureView.setData(self);
                userContactInfoView.setText(getString(R.string.full_name, self.getFirstName(), self.getLastName()));
            }
        }
    }

    /**
     * Keeps the header team name in step with team changes posted on the event bus.
     */
    @Subscribe
    public void onEvent(GlobalEvent.TeamUpdated event) {
        // Update team name.
        userTeamNameView.setText(event.getTeam().getName());
    }

    @Subscribe
    public void onEvent(GlobalEvent.MemberUpdated event) {
        // if it's current user's profile update, refresh the info.
        if (TextUtils.equals(dataService.getCurrentMember().getId(), event.getMember().getId())) {
            refreshUserInfo();
        }
    }

    @Subscribe
    public void onEvent(GlobalEvent.MembersUpdated event) {
        // if current user's profile is in the list of updated members, refresh the info.
        if (event.getMembers().indexOf(dataService.getCurrentMember()) >= 0)
            refreshUserInfo();
    }

    /**
     * Deleting, adding or being invited to a team can change whether "change team" should appear.
     */
    @Subscribe
    public void onEvent(GlobalEvent.TeamDeleted event) {
        updateChangeTeamVisibility();
    }

    @Subscribe
    public void onEvent(GlobalEvent.TeamAdded event) {
        updateChangeTeamVisibility();
    }

    @Subscribe
    public void onEvent(GlobalEvent.InviteReceived event) {
        updateChangeTeamVisibility();
    }

    /**
     * For example, two login teams make the item visible, one team with no invitations hides it,
     * and a null team list counts as no extra teams.
     */
    private void updateChangeTeamVisibility() {
        // Show "Change team" in the drawer if there is more than one team,
        // or if there are invitations.
        if ((session.getLoginTeams() != null && session.getLoginTeams().size() > 1) || session.hasInvitations()) {
            navigationView.getMenu().findItem(R.id.navigation_change_team).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.navigation_change_team).setVisible(false);
        }
    }

    /**
     * Asserts the id is non-empty and opens the shift screen, fragment type 3, with that id.
     */
    private void openShift(String shiftId) {
        Logger.assertTrue("shiftId is null or empty", !TextUtils.isEmpty(shiftId), 1);
        Intent shiftIntent = SingleFragmentActivity.createIntentWithId(this, 3, shiftId);
        startActivityForResult(shiftIntent, 100);
    }

    /**
     * Always uses fragment type 7, unlike UIEvent type 10, which chooses 21 for time-off requests.
     */
    private void openShiftRequest(String shiftRequestId) {
        Logger.assertTrue("shiftRequestId is null or empty", !TextUtils.isEmpty(shiftRequestId), 1);
        Intent intent = SingleFragmentActivity.createIntentWithId(this, 7, shiftRequestId);
        startActivityForResult(intent, 100);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (showCalendarIcon) {
            inflater.inflate(R.menu.calender_menu, menu);
            View actionView = LayoutInflater.from(this).inflate(R.layout.menu_item_calendar, null);
            calendarMenuItemView = actionView.findViewById(R.id.menu_item_calendar);
            calendarMenuItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = SingleFragmentActivity.createIntent(getBaseContext(), 11);
                    startActivityForResult(intent, 100);
                    overridePendingTransition(R.anim.animation_slide_down_from_top, R.anim.animation_none);
                    Analytics.getInstance().logEvent("OpensCalendarView");
                }
            });
            menu.findItem(R.id.action_calendar).setActionView(actionView);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the activity is torn down, so the fragment manager no longer calls
        // back into this destroyed activity.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    private void updateDrawerIndicator() {
        // An empty back stack means the root fragment is shown: the drawer icon is enabled and the
        // up arrow is off. Any entry switches to the up arrow, whose click goes to onBackPressed.
        boolean rootDisplayed = getSupportFragmentManager().getBackStackEntryCount() == 0; // back stack entry count is 0

        drawerToggle.setDrawerIndicatorEnabled(rootDisplayed);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!rootDisplayed);

        // Sync the toggle's indicator state.
        drawerToggle.syncState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putBoolean("showCalendarIconKey", showCalendarIcon);
    }

    /**
     * The overloads default to tab 0 and no snackbar options.
     */
    public static Intent createIntent(Context context) {
        return createIntent(context, 0);
    }

    public static Intent createIntent(Context context, int tabPosition) {
        return createIntent(context, tabPosition, null);
    }

    public static Intent createIntent(Context context, int tabPosition, SnackbarOptions snackbarOptions) {
        Intent intent = new Intent(context, HomeActivity.class);
        // These flags clear the existing task, so this activity becomes the root of a fresh task.
        // No startFragmentKey is added, so onCreate shows the home tabs.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tabPositionKey", tabPosition);
        // Snackbar options are stored only when given; the extra is otherwise absent.
        if (snackbarOptions != null) {
            intent.putExtra("snackbarOptionsKey", snackbarOptions);
        }

        return intent;
    }

    /**
     * Sets the fab for a tab. Tabs 0 and 3 hide it, tab 1 makes it open the request menu, and tab
     * 2 makes it start a conversation. Any other position, or a call before the fab is found, does
     * nothing.
     */
    private void selectTab(int tabPosition) {
        if (fab != null) {
            switch (tabPosition) {
                case 0:
                    hideFab();
                    Analytics.getInstance().logEvent("MyShiftsTabPressed");
                    Analytics.getInstance().trackScreen("MyShifts");
                    break;
                case 1:
                    Analytics.getInstance().logEvent("RequestTabPressed");
                    Analytics.getInstance().trackScreen("Requests");
                    fab.setVisibility(View.VISIBLE);
                    // The fab is made visible before the show animation starts, because it may
                    // have been left GONE by the hide animation.
                    fab.startAnimation(fabShowAnimation);
                    fab.setOnClickListener(requestClickListener);
                    fab.setContentDescription(fabCollapsedDescription);
                    break;
                case 2:
                    Analytics.getInstance().logEvent("MessagesTabPressed");
                    Analytics.getInstance().trackScreen("Conversations");
                    fab.setVisibility(View.VISIBLE);
                    fab.startAnimation(fabShowAnimation);
                    fab.setOnClickListener(conversationClickListener);
                    fab.setContentDescription(fabConversationDescription);
                    break;
                case 3:
                    hideFab();
                    Analytics.getInstance().trackScreen("Files");
                    break;
            }
        }
    }

    /**
     * Skips the animation when the fab is already GONE, so repeated selections of tabs 0 and 3 do
     * not replay it.
     */
    private void hideFab() {
        if (fab.getVisibility() != View.GONE) {
            fab.startAnimation(fabHideAnimation);
        }
    }

    @Override
    public void showSnackbar(CoordinatorLayout coordinatorLayout, String text, boolean debug, String error) {
        // Don't show if there is a loading dialog shown.
        if (!(currentFragment instanceof LoadingDataFragment)) {
            super.showSnackbar(coordinatorLayout, text, debug, error);
        } else {
            ((LoadingDataFragment) currentFragment).showErrorDialog();
        }
    }

    /**
     * Clears local data before switching the session team, then resets the team when no id is
     * given, or selects the given id. It then starts the single-fragment activity and clears all
     * notifications.
     */
    protected void changeTeam(String teamId) {
        Analytics.getInstance().logEvent("ChangeTeamPressed");
        dataService.clearLocalData();
        if (TextUtils.isEmpty(teamId)) {
            session.resetCurrentTeam();
        } else {
            session.setTeamId(teamId);
        }
        SingleFragmentActivity.startSingleFragment(this);
        ShiftrGcmListenerService.clearAllNotifications(this);
    }

    @Override
    public HomeTabFragment.PagerBinder getPagerBinder() {
        int initialTab = getIntent().getIntExtra("tabPositionKey", 0);
        selectTab(initialTab);

        return new HomeTabFragment.PagerBinder() {
            @Override
            public void setPager(ViewPager pager) {
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // Not needed
                    }

                    @Override
                    public void onPageSelected(int position) {
                        HomeActivity.this.selectTab(position);
                        checkTimeZoneChange();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Not needed
                    }
                });
            }
        };
    }

    @Override
    public void onBackPressed() {
        // An open request menu is closed first, so back only leaves the screen once the menu is
        // collapsed.
        if (fabMenuOpen) {
            collapseFab();
        } else {
            super.onBackPressed();
        }
    }
}
