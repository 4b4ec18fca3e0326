/*
 * Shows one member's shifts, tags and a message action on top of the shift list base class.
 * newInstance stores the member id and summary flags. onDataReady requests the member before
 * calling the base onDataReady, then hands the member to the adapter and rebuilds the options
 * menu. initViews loads the member's shifts and notes, passes both to
 * DateHelper.markOverlappingShifts, sets each shift's header type and fills the adapter, showing
 * the empty view when there are no shifts. Member and tag events refresh the adapter's tags and
 * member, and matchesFilter accepts only this member's active shifts that have not yet ended.
 */
package ols.microsoft.com.shiftr.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.adapter.TeamMemberProfileAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Note;
import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.ratings.DateHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TeamMemberShiftsFragment extends ShiftListFragment2
{
    /**
     * Null until getMember returns; the event handlers and the menu compare against it or check
     * it.
     */
    private Member member;
    public static String MEMBER_ID_KEY = "memberIdKey";

    /**
     * creates an instance of this fragment.
     * @return A ProgressFragment that will display this fragment when the data is ready.
     */
    public static ProgressFragment newInstance(String memberId)
    {
        ProgressFragment fragment = ProgressFragment.attachArguments(new TeamMemberShiftsFragment());

        Bundle bundle = fragment.getArguments();

        // initViews reads showShiftSummaryKey back to turn on the adapter summary.
        bundle.putBoolean("showShiftSummaryKey", true);
        bundle.putString(MEMBER_ID_KEY, memberId);
        bundle.putBoolean("showOnlyMyShiftsKey", false);

        return fragment;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ITagsModified event)
    {
        refreshMemberView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.MemberUpdated event)
    {
        Member updatedMember = event.getMember();

        // Only an update to the member shown here refreshes the tags and replaces the adapter's
        // member.
        if(updatedMember != null && updatedMember.equals(member))
        {
            refreshMemberView();
            ((TeamMemberProfileAdapter)adapter).setMember(updatedMember);
        }
    }

    @Subscribe
    public void onEvent(GlobalEvent.MembersUpdated event)
    {
        // indexOf relies on Member.equals, and -1 means the shown member is not in the batch. On a
        // match, the batch's own instance goes to the adapter. No ThreadMode is set, so this runs
        // on the posting thread.
        int index = event.getMembers().indexOf(member);

        if(index >= 0)
        {
            refreshMemberView();
            ((TeamMemberProfileAdapter)adapter).setMember(event.getMembers().get(index));
        }
    }

    /**
     * Re-reads the tags for memberId, a field not declared in this class, from the data service
     * and hands them to the adapter.
     */
    private void refreshMemberView()
    {
        ((TeamMemberProfileAdapter) adapter).setPositions(dataService.getTagsForMember(memberId));
    }

    @Override
    protected boolean usesEventBus()
    {
        return true;
    }

    @Override
    protected void initViews()
    {
        // The notes request is chained inside the shift callback, so both lists are present when
        // overlaps are marked.
        dataService.getShiftsForMember(memberId, false, false, new Callbacks.PayloadListCallback()
        {
            @Override
            public void onShiftsLoaded(final List<Shift> shifts)
            {
                if(getArguments().getBoolean("showShiftSummaryKey", false))
                {
                    adapter.setHasSummary(true);
                }

                dataService.getNotes(new Date(), null, new Callbacks.KeyListCallback()
                {
                    @Override
                    public void onResult(List<Note> overlappingNotes)
                    {
                        DateHelper.markOverlappingShifts(shifts, overlappingNotes);

                        Context context = getContext();
                        for (Shift shift : shifts)
                        {
                            // Each shift gets its header type for view type 5, the value
                            // getViewType returns, before the adapter receives the list.
                            shift.updateHeaderType(context, getViewType(), true);
                        }

                        if(!shifts.isEmpty())
                        {
                            emptyView.setVisibility(View.GONE);
                        }
                        else
                        {
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        adapter.setShifts(shifts);

                        if(listState != null)
                        {
                            // The saved position is applied after setShifts and then cleared, so
                            // only the first load after a restore uses it.
                            layoutManager.onRestoreInstanceState(listState);
                            listState = null;
                        }
                    }
                });
            }
        });
    }

    @Override
    protected boolean matchesFilter(Shift shift)
    {
        // All three conditions must hold. For example, this member's shift that ended an hour ago,
        // or an inactive one, is rejected, while an active shift ending tomorrow passes.
        return TextUtils.equals(shift.getMemberId(), memberId) && shift.getEndTime().after(new Date()) && shift.isActive();
    }

    @Override
    protected Comparator<Shift> getComparator()
    {
        return Shift.comparatorByFlag(false);
    }

    @Override
    protected void createAdapter()
    {
        // The adapter starts with an empty shift list, which initViews fills. The tags for
        // memberId are read when the adapter is built.
        adapter = new TeamMemberProfileAdapter(getActivity(), new ArrayList<Shift>(), member, dataService.getTagsForMember(memberId), dataService.getCurrentTeamTimeZone(), true);
    }

    @Override
    public void onDataReady()
    {
        dataService.getMember(getArguments().getString(MEMBER_ID_KEY), new Callbacks.FormCallback()
        {
            @Override
            public void onMemberLoaded(Member loadedMember)
            {
                member = loadedMember;
                // A stored member arrives before the adapter is built; a fetched one after it, so
                // the adapter is handed the member then.
                if(adapter != null)
                {
                    ((TeamMemberProfileAdapter) adapter).setMember(member);
                }

                // isAdded guards the getActivity call. Rebuilding the menu lets
                // onCreateOptionsMenu evaluate the message action now that member is set.
                if(isAdded())
                {
                    getActivity().invalidateOptionsMenu();
                }
            }
        });

        super.onDataReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view =  super.onCreateView(inflater, container, savedInstanceState);

        // Without this call, onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    private View menuActionContainer;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.message_menu, menu);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // A custom action view is used, so taps reach the container's click listener rather than
        // onOptionsItemSelected.
        View actionView = layoutInflater.inflate(R.layout.menu_item_message, null);
        menuActionContainer = actionView.findViewById(R.id.menu_item_message);
        menuActionContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Posts a UIEvent whose payload is member.getUserIdOrDefault(), read at the time
                // of the tap.
                EventBus.getDefault().post(new UIEvent(151, member.getUserIdOrDefault()));
            }
        });

        MenuItem button = menu.findItem(R.id.action_message);
        button.setActionView(actionView);

        // While member is null, the item keeps the visibility set by the menu resource. Once the
        // member is loaded, the item shows only for someone other than the current member whose
        // state is exactly "Active", with a content description naming them.
        if(member != null)
        {
            if(!member.equals(dataService.getCurrentMember()) && TextUtils.equals(member.getMemberState(), "Active"))
            {
                button.setVisible(true);
                menuActionContainer.setContentDescription(getString(R.string.message_member_format, member.getName(getContext())));
            }
            else
            {
                button.setVisible(false);
            }
        }
    }

    @Override
    public int getViewType()
    {
        return 5;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.fragment_team_member_profile;
    }

    @Override
    protected boolean shouldShowDateHeader()
    {
        return true;
    }

    @Override
    protected boolean requiresTeamData()
    {
        return true;
    }

    @Override
    public String getScreenName()
    {
        return "TeamMemberShifts";
    }

    @Override
    public boolean tracksScreenView()
    {
        return false;
    }
}
