/*
 * Adds the selected contacts as participants to an existing conversation, reusing the contact
 * picker behaviour of the base menu fragment. The conversation id and the user ids to exclude
 * travel in the argument bundle. Tapping Next blocks the UI and disables the Next item. It then
 * calls the data service and undoes both steps when the outcome callback reports success or
 * failure. On success it also posts a UIEvent carrying the conversation id.
 */
package ols.microsoft.com.shiftr.fragment;

import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.ratings.Analytics;

public class AddMemberFragment extends BaseMenuFragment {

    /**
     * Both values go into the argument bundle under string keys. Only the conversation id is read
     * back in this class, in onOptionsItemSelected.
     */
    public static ProgressFragment newInstance(String conversationId, ArrayList<String> excludedUserIds) {
        ProgressFragment fragment = attachArguments(new AddMemberFragment());
        fragment.getArguments().putStringArrayList("excludeUserIdsKey", excludedUserIds);
        fragment.getArguments().putString("conversationIdKey", conversationId);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_conversation_add_member_picker;
    }

    @Override
    public boolean isSearchEnabled() {
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Next is shown only when at least one contact is selected. With zero selected it is
        // hidden, so an empty recipient list cannot be submitted from here.
        menu.findItem(R.id.action_next).setVisible(!getSelectedContacts().isEmpty());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_next:

                final String conversationId = getArguments().getString("conversationIdKey");

                org.greenrobot.eventbus.EventBus.getDefault().post(new UIEvent.ShowBlockingProgressView());
                // Disabling Next while the request is pending stops a second tap from sending a
                // duplicate add. Both callback branches re-enable it.
                nextMenuItem.setEnabled(false);

                final List<User> recipients = getSelectedContacts();
                // The analytics property is the recipient count as a string, for example "3" for
                // three selected contacts.
                Analytics.getInstance().logEventWithProperty("AddParticipantToConversation", "recipients", Integer.toString(recipients.size()));

                dataService.addParticipants(conversationId, recipients, new ServiceCallbacks.OutcomeCallback() {
                    @Override
                    public void onSuccess() {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                        org.greenrobot.eventbus.EventBus.getDefault().post(new UIEvent(100, conversationId));
                        nextMenuItem.setEnabled(true);
                    }

                    @Override
                    public void onFailure() {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                        nextMenuItem.setEnabled(true);
                    }
                });

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    @Override
    public String getScreenName() {
        return "ConversationAddMemberScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}
