/*
 * Lets the user pick users from a list. Once data is ready, onDataReady loads the users once per
 * view, sorts them and passes them to onMembersLoaded, which builds the ContactListAdapter and
 * reapplies any ids stored in the arguments. A check change in the list or in the contact well is
 * mirrored into the other, updates the next button and calls onMemberSelectionChanged for
 * subclasses. Typing filters the adapter at once and may schedule a remote search 500 ms later
 * whose new users are appended. originalMembers keeps the loaded list so refreshSelection can cut
 * search additions back off.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.microsoft.ols.shared.contactpicker.listener.ContactPickerSelectionListener;
import com.microsoft.ols.shared.contactpicker.model.ContactItem;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.adapter.ContactListAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks.ShiftListLoadCallback;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks.ListOrFlagCallback;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.image.ImageLoaders;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.view.DividerItemDecoration;
import ols.microsoft.com.shiftr.view.ShiftContactWellView;

/**
 * Subclasses supply isSearchEnabled and may override getLayoutResId, getMenuResId, onMembersLoaded
 * and onMemberSelectionChanged. The fragment itself is the contact well's listener, set in
 * onCreateView.
 */
public abstract class BaseMenuFragment extends ProgressFragment
        implements ContactPickerSelectionListener<User> {
    protected RecyclerView recyclerView;
    protected ContactListAdapter adapter;
    protected View emptyView;
    protected ShiftContactWellView contactWellView;

    protected MenuItem nextMenuItem;
    /**
     * True once users were requested for the current view; onCreateView sets it back to false.
     */
    private boolean initialized;

    /**
     * Read from the arguments in onDataReady and may be null. It is passed to loadUsers and also
     * used to drop matching users from search results.
     */
    protected ArrayList<String> excludedUserIds;
    protected boolean userBasedConversations;

    /**
     * Defaults to true when the argument is absent. When false, the contact well is emptied before
     * each new pick, and the adapter gets 1 instead of 2.
     */
    protected boolean multipleSelections;
    /**
     * The sorted list from the last load, used as the baseline that refreshSelection resets the
     * adapter to. It is null until users load, and refreshSelection does nothing before then.
     */
    private List<User> originalMembers;

    /**
     * The untrimmed query last typed. A search result is used only if this still equals the query
     * that started that search.
     */
    protected String lastQuery;

    /**
     * Holds the pending delayed search. Each qualifying query cancels it and creates a new Timer,
     * because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer searchTimer = new Timer();

    @Override
    public void onDataReady() {
        super.onDataReady();

        // onDataReady can run more than once for the same view; this flag makes the users load
        // only once.
        if (!initialized) {
            initialized = true;

            excludedUserIds = getArguments().getStringArrayList("excludeUserIdsKey");
            multipleSelections = getArguments().getBoolean("multipleSelectionsAllowedKey", true);

            dataService.loadUsers(true, excludedUserIds, new ShiftListLoadCallback() {
                @Override
                public void handleUsers(List<User> users) {
                    Context context = getContext();
                    // The load finishes asynchronously, so views are touched only while the
                    // fragment's context is still alive.
                    if (DateHelper.isContextAlive(context)) {
                        if (users == null || users.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                            // An empty list replaces null so that sorting, onMembersLoaded and
                            // refreshSelection never get null.
                            users = new ArrayList<>();
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }

                        // Sort users for display.
                        Collections.sort(users, User.getComparator(context));

                        onMembersLoaded(users);
                    }
                }
            });
        }
    }

    /**
     * Runs on each load. It wires row check changes into the contact well, gives the adapter the
     * tags for every loaded user, then reselects the stored ids and sets the next button's state.
     */
    protected void onMembersLoaded(List<User> users) {
        ContactListAdapter.ContactSelectionListener listener = new ContactListAdapter.ContactSelectionListener() {
            @Override
            public void onContactCheckedChanged(ContactItem contact, boolean isChecked) {
                onContactSelected((User) contact, isChecked);
            }

            // Handles a row checked or unchecked in the list. In single-selection mode the well is
            // emptied before the contact is added. For example, with A in the well, checking B
            // removes A's view and adds B, so the well shows only the newest pick.
            public void onContactSelected(User contact, boolean isChecked) {
                Activity activity = BaseMenuFragment.this.getActivity();
                if (activity != null) {
                    // Rebuild the options menu so that the next button
                    // is enabled/disabled correctly.
                    activity.invalidateOptionsMenu();
                }

                if (isChecked) {
                    if (!multipleSelections) {
                        contactWellView.removeAllViews();
                    }

                    contactWellView.addContact(contact, true);
                } else {
                    contactWellView.removeContact(contact);
                }

                refreshSelection();
                onMemberSelectionChanged(contact, isChecked);
            }
        };

        adapter = new ContactListAdapter(
                getActivity(),
                users,
                dataService.getTagsByMemberId(User.toMembers(users)),
                true,
                listener,
                ImageLoaders.getDefault(),
                multipleSelections ? 2 : 1,
                false,
                true);
        recyclerView.setAdapter(adapter);

        // Reselect users that were selected before.
        originalMembers = users;
        // These ids come from the caller or from saved state copied into the arguments by
        // onActivityCreated below. They are reapplied only after the adapter holds the users.
        Bundle args = getArguments();
        ArrayList<String> selectedUserIds = args.getStringArrayList("selectedUserIdsKey");
        if (selectedUserIds != null && !selectedUserIds.isEmpty()) {
            for (String userId : selectedUserIds) {
                adapter.selectContactById(userId);
            }
        }

        // Does nothing to the menu if onCreateOptionsMenu has not yet set nextMenuItem.
        updateNextButton();
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    // Enables the options menu for this fragment.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    protected int getLayoutResId() {
        return R.layout.fragment_member_picker;
    }

    protected int getMenuResId() {
        return R.menu.next_button_menu;
    }

    // Carries the saved selection over into the arguments.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            Bundle args = getArguments();
            // Copies the saved ids into the arguments so onMembersLoaded can reselect them once users
            // load. A null value is treated there as no selection.
            ArrayList<String> selectedUserIds = savedInstanceState.getStringArrayList("selectedUserIdsKey");
            args.putStringArrayList("selectedUserIdsKey", selectedUserIds);
        }
    }

    // Saves the ids of the selected users.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves ids rather than users. An empty list is saved if no adapter exists yet.
        outState.putStringArrayList("selectedUserIdsKey", getSelectedUserIds());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        recyclerView =
                (RecyclerView) view.findViewById(R.id.shift_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        contactWellView =
                (ShiftContactWellView) view.findViewById(R.id.member_picker_contact_well_view);
        contactWellView.setContactWellViewListener(this);

        // A new view hierarchy needs a new adapter, so the next onDataReady loads users again into
        // this RecyclerView.
        initialized = false;

        // Tells the RecyclerView that its own size does not change with its contents, so item
        // changes need no full relayout.
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration decoration =
                new DividerItemDecoration(getContext(), R.drawable.list_divider);
        recyclerView.addItemDecoration(decoration);

        emptyView = view.findViewById(R.id.member_picker_empty_text);

        // Read once per view. Remote user search runs only when this setting is on.
        userBasedConversations = SessionManager.getInstance().getSettings().useUserBasedConversations;

        return view;
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater) {
        inflater.inflate(getMenuResId(), menu);

        // Kept so updateNextButton can enable or disable it; it stays null until the menu is
        // created.
        nextMenuItem = menu.findItem(R.id.action_next);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns an empty list before the adapter exists. Otherwise it converts the adapter's
     * selected users through User.toMembers.
     */
    public List<Member> getSelectedMembers() {
        return adapter == null ? new ArrayList<Member>() : User.toMembers(adapter.getSelectedContacts());
    }

    public List<User> getSelectedContacts() {
        return adapter == null ? new ArrayList<User>() : adapter.getSelectedContacts();
    }

    /**
     * Collects user ids in the order getSelectedContacts returns them; onSaveInstanceState stores
     * this list.
     */
    public ArrayList<String> getSelectedUserIds() {
        ArrayList<String> userIds = new ArrayList<>();
        for (User user : getSelectedContacts()) {
            userIds.add(user.getUserId());
        }

        return userIds;
    }

    /**
     * Works like getSelectedUserIds but returns Member ids from getId instead of user ids.
     */
    public ArrayList<String> getSelectedMemberIds() {
        ArrayList<String> memberIds = new ArrayList<>();
        for (Member member : getSelectedMembers()) {
            memberIds.add(member.getId());
        }

        return memberIds;
    }

    /**
     * Called from the contact well when a chip is checked or removed. It mirrors the change into
     * the adapter, the reverse of the path in onMembersLoaded, then runs the same updates as a row
     * change.
     */
    @Override
    public void onContactSelectionChanged(User contact, boolean isChecked) {
        if (isChecked) {
            adapter.selectContact(contact);
        } else {
            adapter.deselectContact(contact);
        }

        updateNextButton();
        refreshSelection();
        onMemberSelectionChanged(contact, isChecked);
    }

    /**
     * Enables next only when at least one contact is selected; a null selection counts as none.
     */
    private void updateNextButton() {
        List<User> selectedContacts = adapter.getSelectedContacts();
        if (nextMenuItem != null) {
            nextMenuItem.setEnabled(selectedContacts != null && !selectedContacts.isEmpty());
        }
    }

    /**
     * Drops users added by remote search. If the adapter holds more contacts than the loaded list,
     * it is reset to originalMembers. For example, 5 loaded plus 2 from search gives 7 > 5, so the
     * 2 go. It also shows the empty text when nothing was loaded and clears the loading state.
     */
    private void refreshSelection() {
        if (originalMembers == null) {
            return;
        }
        int count = originalMembers.size();
        if (adapter != null && adapter.getContacts().size() > count) {
            adapter.setContacts(originalMembers);
        }

        emptyView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
        setLoading(false);
    }

    @Override
    public void onDestroy() {
        // Cancels any scheduled search so it does not start after the fragment is destroyed.
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Decides whether typing may start a remote user search.
     */
    public abstract boolean isSearchEnabled();

    /**
     * Called each time a contact is checked or unchecked, in the list or from the contact well,
     * after both have been updated.
     */
    public void onMemberSelectionChanged(User member, boolean isSelected) {
    }

    /**
     * Filters locally on every change, using the trimmed query or null for an empty one. A remote
     * search is scheduled only if search is enabled, user-based conversations are on and the
     * trimmed query has at least 2 characters. So "a" only filters, while "ab" also searches. Any
     * other query runs refreshSelection, which removes earlier search results.
     */
    @Override
    public void onSearchTextChanged(String query) {
        lastQuery = query;
        String trimmedQuery = TextUtils.isEmpty(query) ? null : query.trim();

        if (adapter != null) {
            adapter.filter(trimmedQuery);
        }

        if (isSearchEnabled() && userBasedConversations &&
                !TextUtils.isEmpty(trimmedQuery) && trimmedQuery.length() >= 2) {
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            searchTimer = new Timer();
            // Debounces typing: the search starts 500 ms after the last qualifying change, and a
            // newer change cancels it. The task runs on the Timer's own thread, so setLoading
            // posts its work to the UI thread.
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    setLoading(true);
                    dataService.searchUsers(trimmedQuery, 0, 10, new ListOrFlagCallback() {
                        @Override
                        public void onListLoaded(List<User> list) {
                            // Check if the search term is still the same
                            if (TextUtils.equals(lastQuery, query)) {
                                // A stale result is dropped without clearing the loading state;
                                // the newer query either schedules its own search or clears the
                                // state itself.
                                if (list != null && !list.isEmpty() && adapter != null) {
                                    User myUser = SessionManager.getInstance().getCurrentUser();
                                    // Removes entries through the iterator so that the list can
                                    // shrink during the walk.
                                    Iterator<User> it = list.iterator();
                                    while (it.hasNext()) {
                                        User user = it.next();
                                        if (adapter.getContacts().contains(user) ||
                                                myUser.equals(user) ||
                                                excludedUserIds != null &&
                                                        excludedUserIds.contains(user.getUserId())) {
                                            // Skip users already listed, the current user
                                            // and excluded users.
                                            it.remove();
                                        }
                                    }

                                    // Only users not already shown are appended. refreshSelection
                                    // later trims the list back to originalMembers.
                                    adapter.addContacts(list);
                                }
                                setLoading(false);
                            }
                        }

                        @Override
                        public boolean onError() {
                            // Clears the loading state when the search fails.
                            setLoading(false);
                            return false;
                        }
                    });
                }
            }, 500L);
        } else {
            refreshSelection();
            setLoading(false);
        }
    }

    /**
     * Can be called from the search Timer thread, so the update is posted to the UI thread. It is
     * skipped if the context is gone or no adapter exists.
     */
    private void setLoading(final boolean loading) {
        DateHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (DateHelper.isContextAlive(context) && adapter != null) {
                    adapter.setAddContactSelected(loading);
                }
            }
        });
    }

    /**
     * Delivered because usesEventBus returns true; the updated user is removed from the adapter's
     * list.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onEvent(GlobalEvent.UserUpdated event) {
        adapter.removeContact(event.getUser());
    }
}
