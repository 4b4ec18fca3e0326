/*
 * Shows a single-choice member picker tied to one shift, built on the base menu fragment's member
 * list, contact well and adapter. newInstance stores the shift id, an optional preselected member
 * id and a single-selection flag in the arguments. When the members load, a preselected member is
 * fetched, added to the contact well and selected, and the Next item is shown only while a
 * selection exists. Tapping Next returns the first selected id to the calling activity as an OK
 * result and goes back. A deletion event for the shift being viewed closes the screen with a
 * notice instead.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.sharedhelperutils.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MemberPickerFragment extends BaseMenuFragment
{
    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment MemberPickerFragment.
     */
    public static ProgressFragment newInstance(String shiftId, String selectedMemberId)
    {
        // The puts below depend on getArguments() returning a bundle right after attachArguments.
        // selectedMemberId may be null, which means nothing is preselected.
        ProgressFragment fragment = ProgressFragment.attachArguments(new MemberPickerFragment());

        Bundle args = fragment.getArguments();
        args.putString("shiftIdKey", shiftId);
        args.putString("selectedMemberKey", selectedMemberId);
        args.putBoolean("multipleSelectionsAllowedKey", false);

        return fragment;
    }

    @Override
    protected boolean requiresTeamData()
    {
        return true;
    }

    @Override
    public String getScreenName()
    {
        return "ShiftRequestMemberPickerScreen";
    }

    @Override
    public boolean tracksScreenView()
    {
        return false;
    }

    @Override
    protected void onMembersLoaded(List<User> filteredMembers)
    {
        super.onMembersLoaded(filteredMembers);

        String selectedMemberId = getArguments().getString("selectedMemberKey");

        // A null id skips the lookup, so the list starts with no preselected member.
        if(selectedMemberId != null)
        {
            dataService.getMember(selectedMemberId, new Callbacks.FormCallback()
            {
                @Override
                public void onMemberLoaded(Member loadedMember)
                {
                    User user = loadedMember.getResolvedUser();
                    contactWellView.addContact(user, true);
                    adapter.selectContact(user);
                    // The member loads after the menu was prepared, so it is prepared again to
                    // show Next for the preselected member.
                    Activity activity = getActivity();
                    if(activity != null)
                    {
                        activity.invalidateOptionsMenu();
                    }
                }
            });
        }

        // The null check lets this run whether or not the menu item has been set yet.
        if(nextMenuItem != null)
        {
            nextMenuItem.setVisible(!getSelectedMembers().isEmpty());
        }
    }

    @Override
    public void onMemberSelectionChanged(User member, boolean isSelected)
    {
        super.onMemberSelectionChanged(member, isSelected);
        // With single selection the latest change decides: selecting shows Next and deselecting
        // hides it.
        nextMenuItem.setVisible(isSelected);
    }

    public boolean isMultiSelect()
    {
        return false;
    }

    /**
     * The base searches the server where the settings allow it (user-based conversations on).
     */
    @Override
    public boolean isSearchEnabled()
    {
        return true;
    }

    /**
     * Neither deletion subscription sets a ThreadMode, so EventBus's default POSTING mode runs
     * them on the thread that posted the event.
     */
    @Subscribe
    public void onEvent(GlobalEvent.ShiftDeleted event)
    {
        handleShiftRemoved(event.getShift());
    }

    @Subscribe
    public void onEvent(GlobalEvent.ShiftsDeleted event)
    {
        for(Shift shift : event.getShifts())
        {
            // The loop stops at the first match, so only one go-back event is posted even if the
            // batch holds the viewed shift more than once.
            if (handleShiftRemoved(shift))
                break;
        }
    }

    private boolean handleShiftRemoved(Shift shift)
    {
        boolean result = false;

        //if the shift being actively viewed was deleted, close this fragment.
        if (TextUtils.equals(shift.getId(), getArguments().getString("shiftIdKey")))
        {
            // This is reached when the deleted shift's id equals the stored shift id;
            // TextUtils.equals also counts two nulls as equal. The posted event carries the
            // localized removal notice.
            EventBus.getDefault().post(new UIEvent.GoBackAndNotifyUser(getString(R.string.shift_removed_message)));
            result = true;
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Every menu rebuild recomputes Next from the current selection, including the rebuild
        // requested after the preselected member loads.
        nextMenuItem.setVisible(!getSelectedMembers().isEmpty());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_next:
                Intent intent = new Intent();
                List<String> selectedUserIds = getSelectedMemberIds();

                // If Next is tapped with nothing selected, the item is disabled and the case is
                // logged at level 1, and no result is set.
                if(selectedUserIds == null || selectedUserIds.isEmpty())
                {
                    nextMenuItem.setEnabled(false);
                    Logger.log("User was able to click next button with no members selected", 1);
                }
                else
                {
                    // Only the first id is returned, which matches single-selection mode. The
                    // result uses the same key as the preselection argument.
                    intent.putExtra("selectedMemberKey", selectedUserIds.get(0));
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().onBackPressed();
                    nextMenuItem.setEnabled(false);
                }

                return true;
        }

        // Any other menu item is handled by the base class.
        return super.onOptionsItemSelected(item);
    }
}
