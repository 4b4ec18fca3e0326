/*
 * Shows the members of one conversation in a list and rebuilds that list whenever the conversation
 * changes. The conversation id is read from the fragment arguments in onCreate. Once the base
 * class calls onDataReady, loadConversation fetches the conversation through dataService, sorts
 * its users and puts a new adapter and divider on the recycler view that onCreateView set up.
 * Checking a contact posts an event that opens that member's profile. The add-contact button posts
 * an event carrying the conversation id and the user names to exclude. A ConversationUpdated event
 * for the same id runs the load again.
 */
package ols.microsoft.com.shiftr.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.microsoft.ols.shared.contactpicker.listener.ContactPickerListener;
import com.microsoft.ols.shared.contactpicker.model.ContactItem;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.adapter.ContactListAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.image.ImageLoaders;
import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.ConversationToUser;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.view.DividerItemDecoration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConversationMemberListFragment extends ProgressFragment {

    private RecyclerView memberRecyclerView;
    private ContactListAdapter memberListAdapter;
    /**
     * Set on each successful load, so the add-contact click reads the most recently loaded
     * conversation.
     */
    private Conversation conversation;
    /**
     * Taken from the arguments in onCreate and set again by every load; onEvent compares incoming
     * update events against it.
     */
    private String conversationId;
    /**
     * Kept so the next load can remove the previous divider before adding a new one; without this,
     * each reload would add one more divider to the list.
     */
    private DividerItemDecoration dividerItemDecoration;

    /**
     * The "conversationIdKey" key must match the one onCreate reads back.
     */
    public static ProgressFragment newInstance(String conversationId) {
        ProgressFragment fragment = attachArguments(new ConversationMemberListFragment());
        fragment.getArguments().putString("conversationIdKey", conversationId);
        return fragment;
    }

    @Override
    public void onDataReady() {
        super.onDataReady();
        loadConversation(conversationId);
    }

    /**
     * If dataService is null, nothing is fetched and the list keeps whatever it showed before.
     * Each successful result replaces the adapter and divider outright rather than updating the
     * existing ones.
     */
    private void loadConversation(String conversationId) {
        this.conversationId = conversationId;
        if (dataService != null) {
            dataService.getConversation(conversationId, new Callbacks.SingleCallback() {
                @Override
                public void onResult(Conversation conversation) {
                    // A null result is reported through the logger and then skipped, so the
                    // previous adapter stays in place.
                    Logger.assertNotNull("conversation is null", conversation, 1);
                    if (conversation != null) {
                        List<User> members = ConversationToUser.toUsers(conversation.getConversationUsers());
                        // Sorting happens before the adapter is built, so the list shows the
                        // members in comparator order.
                        Collections.sort(members, User.getComparator(getContext()));
                        ConversationMemberListFragment.this.conversation = conversation;
                        // Tags are looked up for the same members, converted with User.toMembers,
                        // so they line up with the listed users.
                        memberListAdapter = new ContactListAdapter(getActivity(), members, dataService.getTagsByMemberId(User.toMembers(members)), true, new ContactPickerListener() {
                            @Override
                            public void onContactCheckedChanged(ContactItem item, boolean selected) {
                                Member member = null;
                                // The checked item is either a User, whose member is used, or is
                                // treated as a Member itself. A null member posts no event.
                                if (item instanceof User)
                                    member = ((User) item).getMember();
                                else
                                    member = (Member)item;
                                if (member != null)
                                    EventBus.getDefault().post(new UIEvent.LaunchMemberProfile(member));
                            }
                        }, ImageLoaders.getDefault(), 0, conversation.isGroup(), false);
                        memberListAdapter.setAddContactClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Bundle bundle = new Bundle();
                                bundle.putString("conversationIdKey", ConversationMemberListFragment.this.conversation.getId());
                                // The user names are wrapped in an ArrayList because that is the
                                // type putStringArrayList takes.
                                bundle.putStringArrayList("excludeUserIdsKey", new ArrayList<String>(ConversationMemberListFragment.this.conversation.getUserNames()));
                                EventBus.getDefault().post(new UIEvent(101, bundle));
                            }
                        });
                        memberRecyclerView.setAdapter(memberListAdapter);
                        // Drops the decoration added by the previous load before the new one is
                        // attached.
                        if (dividerItemDecoration != null)
                            memberRecyclerView.removeItemDecoration(dividerItemDecoration);
                        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(getContext(),
                                R.drawable.list_divider);
                        dividerItemDecoration = mDividerItemDecoration;
                        memberRecyclerView.addItemDecoration(mDividerItemDecoration);
                    }
                }
            });
        }
    }

    /**
     * Runs on the main thread. TextUtils.equals treats two nulls as equal, and updates for any
     * other conversation id are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ConversationUpdated event) {
        String eventConversationId = event.getConversationId();
        if (TextUtils.equals(eventConversationId, conversationId)) {
            loadConversation(eventConversationId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments bundle that newInstance attaches.
        this.conversationId = getArguments().getString("conversationIdKey");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation_member_list, container, false);
        this.memberRecyclerView = (RecyclerView) view.findViewById(R.id.member_list_recycler_view);
        memberRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list's own size does not change when its items change, so the RecyclerView can skip
        // re-measuring itself on adapter updates.
        memberRecyclerView.setHasFixedSize(true);
        return view;
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    @Override
    public String getScreenName() {
        return "ConversationMemberScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}
