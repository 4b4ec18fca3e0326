/*
 * Shows the conversation list, filled either from the data service's conversation cache or from a
 * network fetch, depending on isConversationCacheEnabled. Each load ends in setConversations,
 * which replaces the adapter and wires row actions, swipe refresh and the empty state. Scrolling
 * to the last row fetches another page unless the service reports all conversations loaded, and
 * the loadingMore flag keeps it to one fetch at a time. EventBus handlers keep rows current when
 * conversations, messages, reads, participants or options change; each one waits for an adapter to
 * exist. The swipe refresh spinner and loadingMore are always changed together through setLoading,
 * on the UI thread.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.adapter.ConversationListAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.listener.EmptyStateListener;
import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.ConversationToUser;
import ols.microsoft.com.shiftr.ratings.ConversationActions;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.view.DividerItemDecoration;
import ols.microsoft.com.shiftr.view.EmptyStateView;

import org.greenrobot.eventbus.ThreadMode;

public class ConversationListFragment extends ProgressFragment implements EmptyStateListener {

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private DividerItemDecoration dividerDecoration;
    private Parcelable listState;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EmptyStateView emptyStateView;
    /**
     * True while any load started through setLoading is running. The scroll listener checks it so
     * a fast scroll does not start several page fetches.
     */
    private boolean loadingMore;
    private ConversationListAdapter adapter;
    /**
     * Remembers a showEmptyState call made before the view exists, so onCreateView can show the
     * empty view once it is inflated.
     */
    private boolean emptyStateShown = false;

    public static ProgressFragment newInstance() {
        return attachArguments(new ConversationListFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.conversation_list_swipe_refresh);
        emptyStateView = (EmptyStateView) view.findViewById(R.id.conversation_list_empty_view);

        // we may have had a call to show the empty state before the layout was inflated, in which case it should
        // now be visible
        if (emptyStateShown) {
            emptyStateView.show();
        }

        // The list and its layout manager are created once per fragment instance and kept across
        // later onCreateView calls.
        if (recyclerView == null) {
            recyclerView = (RecyclerView) view.findViewById(R.id.conversation_recycler_view);
            layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
        }

        // A new decoration is made for each view. setConversations removes it before adding it, so
        // the list never carries it twice.
        dividerDecoration = new DividerItemDecoration(getContext(), R.drawable.list_divider);
        return view;
    }

    @Override
    public void onDataReady() {
        super.onDataReady();

        if (!dataService.isConversationCacheEnabled()) {

            // With the cache off, the list comes from loadConversations, and the list state saved
            // in listState is not restored on this path.
            loadConversations();

        } else {

            setLoading(true);
            // Cached conversations are shown with the spinner on until they arrive. The saved
            // scroll position is then restored once and cleared.
            dataService.getCachedConversations(new Callbacks.ShiftListCallback() {
                @Override
                public void onConversationsLoaded(List<Conversation> cachedConversations) {
                    setConversations(cachedConversations);
                    setLoading(false);

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                }
            });
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                // Once the service reports that every conversation has loaded, scrolling no longer
                // triggers fetches.
                if (dataService.hasLoadedAllConversations()) {
                    // don't bother further loading if no more conversations
                    return;
                }

                int itemCount = layoutManager.getItemCount();
                final int lastPosition = layoutManager.findLastVisibleItemPosition();
                // Fetch when the list is empty or the last row is visible. For example, with 20
                // items a last visible index of 19 fetches, while 18 does not.
                boolean validPosition = itemCount == 0 || lastPosition == itemCount - 1;
                if (validPosition && !loadingMore) {
                    // setLoading runs at once here, because onScrolled is on the UI thread and
                    // Activity.runOnUiThread executes immediately on that thread. So loadingMore
                    // is already true for the next scroll callback.
                    setLoading(true);
                    dataService.fetchConversations(new ServiceCallbacks.ShiftsListCallback() {
                        @Override
                        public void onConversationsFetched(final List<Conversation> conversations) {
                            adapter.addConversations(conversations);
                            // Scrolls back to the index that was last visible before the fetch, so
                            // appending the page does not move the user away from where they
                            // stopped.
                            recyclerView.scrollToPosition(lastPosition);
                            setLoading(false);
                        }

                        @Override
                        public void onFetchFailed() {
                            // A failed page fetch only clears the loading state. The next scroll
                            // to the end tries again.
                            setLoading(false);
                        }
                    });
                }
            }
        });
    }

    private void setConversations(final List<Conversation> conversations) {

        // Runs on the UI thread and returns early when isAdded() is false. Each call builds a new
        // adapter and replaces the old one.
        DateHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!isAdded()) {
                    return;
                }

                // A null list, as passed after a failed fetch, becomes an empty list, so an
                // adapter still exists and the empty view can show.
                List<Conversation> convos = conversations == null ? new ArrayList<Conversation>() : conversations;
                adapter = new ConversationListAdapter(getContext(), convos);
                adapter.setOptionsListener(new ConversationListAdapter.ConversationOptionsListener() {
                    @Override
                    public View.OnClickListener getItemClickListener() {
                        return new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Posts a UIEvent carrying the tapped row's tag.
                                org.greenrobot.eventbus.EventBus.getDefault().post(new UIEvent(70, view.getTag()));
                            }
                        };
                    }

                    @Override
                    public View.OnClickListener getMuteListener() {
                        return new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Each option handler reads the conversation id from the view's
                                // tag and casts it to String, so rows must tag these views with
                                // the id.
                                String convoId = (String) view.getTag();
                                ConversationActions.showMuteDialog(getContext(), dataService, convoId, null);
                            }
                        };
                    }

                    @Override
                    public View.OnClickListener getUnmuteListener() {
                        return new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String convoId = (String) view.getTag();
                                ConversationActions.unmuteConversation(getContext(), dataService, convoId, null);
                            }
                        };
                    }

                    @Override
                    public View.OnClickListener getSecondOptionListener() {
                        return new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String convoId = (String) view.getTag();
                                ConversationActions.showChangeTitleDialog(getActivity(), dataService, convoId);
                            }
                        };
                    }

                    @Override
                    public View.OnClickListener getThirdOptionListener() {
                        return new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String convoId = (String) view.getTag();
                                ConversationActions.leaveConversation(dataService, convoId);
                            }
                        };
                    }

                    @Override
                    public View.OnClickListener getFourthOptionListener() {
                        return new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String convoId = (String) view.getTag();
                                ConversationActions.archiveConversation(dataService, convoId);
                            }
                        };
                    }
                });
                recyclerView.setAdapter(adapter);
                recyclerView.setHasFixedSize(true);
                // Removing before adding keeps one divider decoration even though setConversations
                // can run many times on the same list.
                recyclerView.removeItemDecoration(dividerDecoration);
                recyclerView.addItemDecoration(dividerDecoration);

                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // With the cache on, a pull-to-refresh runs a sync and stops the spinner
                        // when it finishes. Otherwise it reloads through loadConversations, which
                        // clears the spinner via setLoading.
                        if (dataService.isConversationCacheEnabled()) {
                            dataService.sync(false, new Callbacks.FinishCallback() {
                                @Override
                                public void onFinished() {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        } else {
                            loadConversations();
                        }
                    }
                });

                updateEmptyState();
            }
        });
    }

    /**
     * Success and failure both end on the UI thread in setConversations and setLoading(false). A
     * failure shows an empty list instead of leaving the old one.
     */
    private void loadConversations() {

        setLoading(true);
        dataService.fetchConversations(new ServiceCallbacks.ShiftsListCallback() {
            @Override
            public void onConversationsFetched(final List<Conversation> conversations) {
                // check that the activity is still alive before posting to the main thread
                android.support.v4.app.FragmentActivity activity = getActivity();

                // If the activity is no longer alive, the result is dropped and nothing is posted.
                if (DateHelper.isContextAlive(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setConversations(conversations);
                            setLoading(false);
                        }
                    });
                }
            }

            @Override
            public void onFetchFailed() {
                android.support.v4.app.FragmentActivity activity = getActivity();
                if (DateHelper.isContextAlive(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setConversations(null);
                            setLoading(false);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept in the field as well as the bundle. onActivityCreated reads the bundle copy back
        // after recreation.
        listState = layoutManager.onSaveInstanceState();
        outState.putParcelable("listStateKey", listState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("listStateKey");
        }
    }

    private void setLoading(final boolean loading) {

        Activity activity = getActivity();
        // When the activity is gone, neither the spinner nor loadingMore changes.
        if (DateHelper.isContextAlive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(loading);
                    loadingMore = loading;
                }
            });
        }
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    private void updateEmptyState() {
        // Expects a non-null adapter. Every caller in this class reaches it after an adapter null
        // check or right after creating one.
        emptyStateView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    // jumps to the top of the list and refreshes the empty state
    private void scrollToTopAndUpdate() {
        recyclerView.scrollToPosition(0);
        updateEmptyState();
    }

    private void removeConversation(String conversationId) {

        // Events can arrive before the first load has built an adapter. Those removals are
        // ignored, and the next full load supplies the current list.
        if (adapter == null) {
            return;
        }

        adapter.removeConversation(conversationId);
        updateEmptyState();
    }

    /**
     * Looks the conversation up asynchronously by id and passes scrollToTop to the adapter. When
     * scrollToTop is true, it also scrolls the list to position 0 and refreshes the empty state.
     */
    private void updateConversation(final String conversationId, final boolean scrollToTop) {

        if (adapter == null) {
            return;
        }

        dataService.getConversation(conversationId, new Callbacks.SingleCallback() {
            @Override
            public void onResult(Conversation conversation) {

                Logger.assertNotNull("Conversation should never be null: " + conversationId, conversation, 1);

                // A missing conversation is reported through the logger and then skipped, leaving
                // the row as it was.
                if (conversation == null) {
                    return;
                }

                adapter.updateConversation(conversation, scrollToTop);
                if (scrollToTop) {
                    scrollToTopAndUpdate();
                }
            }
        });
    }

    @org.greenrobot.eventbus.Subscribe
    public void onEvent(GlobalEvent.ConversationAdded addedEvent) {

        if (adapter == null) {
            return;
        }

        // A newly added conversation goes through updateConversation with scrollToTop true, and
        // the list then jumps to the first row.
        adapter.updateConversation(addedEvent.getConversation(), true);
        scrollToTopAndUpdate();
    }

    @org.greenrobot.eventbus.Subscribe
    public void onEvent(GlobalEvent.ConversationsAdded addedEvent) {

        if (adapter == null) {
            return;
        }

        adapter.addConversations(addedEvent.getConversations());
        scrollToTopAndUpdate();
    }

    @org.greenrobot.eventbus.Subscribe
    public void onEvent(GlobalEvent.ConversationReadsUpdated event) {

        List<ConversationToUser> reads = event.getReads();
        String currentUserId = SessionManager.getInstance().getCurrentUserId();

        // Only reads belonging to the signed-in user refresh the row. If that user appears more
        // than once in the list, the update runs once per match.
        for (ConversationToUser read : reads) {
            if (TextUtils.equals(read.getUserId(), currentUserId)) {
                updateConversation(event.getConversationId(), false);
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onEvent(GlobalEvent.ConversationUpdated updatedEvent) {
        updateConversation(updatedEvent.getConversationId(), updatedEvent.shouldScrollToTop());
    }

    /**
     * ThreadMode.MAIN delivers this on the main thread. Handlers without a thread mode use
     * EventBus's default, which delivers on the posting thread.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ConversationParticipantsChanged updatedEvent) {
        updateConversation(updatedEvent.getConversationId(), true);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ConversationParticipantChanged updatedEvent) {
        updateConversation(updatedEvent.getConversationId(), true);
    }

    @org.greenrobot.eventbus.Subscribe
    public void onEvent(GlobalEvent.ConversationOptionsUpdated optionsUpdatedEvent) {

        ConversationToUser participant = optionsUpdatedEvent.getParticipant();
        String currentUserId = SessionManager.getInstance().getCurrentUserId();
        // Option changes made for other participants are ignored; only the current user's own
        // options update the row.
        if (TextUtils.equals(currentUserId, participant.getUserId())) {
            updateConversation(participant.getConversationId(), false);
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onEvent(GlobalEvent.MessageAdded messageAdded) {
        if (adapter == null) {
            return;
        }

        // The row is refreshed from the conversation attached to the message, then moved to the
        // top.
        adapter.updateConversation(messageAdded.getMessage().getConversation(), true);
        scrollToTopAndUpdate();
    }

    @org.greenrobot.eventbus.Subscribe
    public void onEvent(GlobalEvent.MessageUpdated messageUpdated) {
        if (adapter == null) {
            return;
        }

        adapter.updateConversation(messageUpdated.getMessage().getConversation(), true);
        scrollToTopAndUpdate();
    }

    @org.greenrobot.eventbus.Subscribe
    public void onEvent(GlobalEvent.ConversationDeleted conversationDeleted) {
        removeConversation(conversationDeleted.getConversationId());
    }

    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    @Override
    public String getScreenName() {
        // Returns null, and screen views are not tracked either.
        return null;
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }

    @Override
    public void showEmptyState() {

        // Repeated calls return here, so show() runs at most once per call sequence, unless
        // onCreateView shows the view again after it is inflated.
        if (emptyStateShown) {
            // guard against repeated calls
            return;
        }

        emptyStateShown = true;
        if (emptyStateView != null) {
            // if the view isn't inflated yet, it is shown once the layout is inflated
            emptyStateView.show();
        }
    }
}
