/*
 * Shows one shift, found by the id stored in the fragment arguments, with its owner, title, time
 * info, breaks and two child panes (notes and same-day people) that a two-state toggle switches
 * between. Views and child fragments are created in onViewCreated; once onDataReady runs, the
 * current member is stored and the shift is fetched, and showShift pushes it into the children,
 * the header views, the breaks text and the options menu. The menu's action view chooses between
 * event code 51 (shift owned by the current member) and 52 (anyone else's), so both the shift and
 * the current member must be loaded for it to act. Bus subscribers, delivered on the main thread,
 * re-render the shift or post a go-back event whenever an update or deletion arrives for the same
 * id.
 */
package ols.microsoft.com.shiftr.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.microsoft.ols.shared.contactpicker.view.ContactPictureView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.image.ImageLoaders;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftBreak;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.view.ShiftInfoView;
import ols.microsoft.com.shiftr.view.ToggleControlView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment showing information for a given shift
 */
public class ShiftDetailFragment extends ProgressFragment {
    /**
     * Only key used to fetch the shift and to match incoming update and delete events; read in
     * onCreate.
     */
    private String shiftId;
    /**
     * Null until the first showShift call; onCreateOptionsMenu skips the offer/swap setup while it
     * is null.
     */
    private Shift shift;
    private ToggleControlView toggleControl;
    private View notesContent;
    private View peopleContent;
    private ProgressFragment notesFragment;
    private ProgressFragment peopleFragment;
    private boolean showOfferButton;
    private ContactPictureView ownerPicture;
    private TextView ownerName;
    private TextView titleView;
    private ShiftInfoView shiftInfoView;
    private TextView breaksView;

    /**
     * Set in onDataReady before the shift fetch starts, then compared with the shift owner's id
     * when the menu is built or tapped.
     */
    private Member currentUser;

    /**
     * Both values go into the arguments bundle, so they survive re-creation. They are read back in
     * onCreate(Bundle).
     */
    public static ProgressFragment newInstance(String shiftId, boolean showOfferButton) {
        final ProgressFragment fragment = attachArguments(new ShiftDetailFragment());
        final Bundle extras = fragment.getArguments();
        // These keys must match the ones read in onCreate, onOptionsItemSelected and
        // getNotificationId.
        extras.putString("shiftIdKey", shiftId);
        extras.putBoolean("showOfferButtonKey", showOfferButton);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shiftId = getArguments().getString("shiftIdKey");
        // Defaults to true, so the offer/swap action is allowed unless a caller explicitly passed
        // false.
        showOfferButton = getArguments().getBoolean("showOfferButtonKey", true);

        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_shift_detail_tabbed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ownerPicture = (ContactPictureView) view.findViewById(R.id.shift_owner_picture);
        ownerName = (TextView) view.findViewById(R.id.shift_owner_name);

        titleView = (TextView) view.findViewById(R.id.shift_detail_shift_title);
        shiftInfoView = (ShiftInfoView) view.findViewById(R.id.shift_detail_shift_info);
        breaksView = (TextView) view.findViewById(R.id.shift_detail_breaks);

        toggleControl = (ToggleControlView) view.findViewById(R.id.shift_detail_toggle);
        notesContent = view.findViewById(R.id.shift_detail_notes_content);
        peopleContent = view.findViewById(R.id.shift_detail_people_content);

        // New child instances are made each time the view is built; the replace transactions below
        // swap out any earlier children in the same containers.
        notesFragment = ShiftNotesFragment.newInstance();
        peopleFragment = ShiftDetailPeopleFragment.newInstance();

        // commit() only schedules the transaction, so the children are attached later, not at this
        // line.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.shift_detail_notes_content, notesFragment)
                .commit();

        getChildFragmentManager().beginTransaction()
                .replace(R.id.shift_detail_people_content, peopleFragment)
                .commit();

        // After either tap exactly one of the two containers is visible; which one shows before
        // the first tap comes from the layout.
        toggleControl.setOnClickToggleListener(new ToggleControlView.OnClickToggleListener() {
            @Override
            public View.OnClickListener getFirstClickListener() {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.getInstance().trackScreenWithEvent("ShiftDetailsNotesScreen");
                        notesContent.setVisibility(View.VISIBLE);
                        peopleContent.setVisibility(View.GONE);
                    }
                };
            }

            @Override
            public View.OnClickListener getSecondClickListener() {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.getInstance().trackScreenWithEvent("ShiftDetailsPeopleScreen");
                        notesContent.setVisibility(View.GONE);
                        peopleContent.setVisibility(View.VISIBLE);
                    }
                };
            }
        });
    }

    /**
     * Expects a non-null shift, which the assertion reports otherwise; the field is assigned first
     * because showBreaks and onCreateOptionsMenu read it rather than the parameter.
     */
    private void showShift(final Shift shift) {
        ShiftDetailFragment.this.shift = shift;
        Logger.assertNotNull("Shift should not be null here", shift, 1);

        ((ShiftDetailPeopleFragment) peopleFragment).insertShift(shift);
        ((ShiftNotesFragment) notesFragment).setShift(shift);

        shiftInfoView.setShiftData(shift);
        shiftInfoView.setViewShiftClickListener(null);

        // The same member feeds the picture, its tap handler and the name, so the tap always opens
        // the profile of this shift's owner.
        final Member member = shift.getMember();
        ownerPicture.setImageLoader(ImageLoaders.getDefault());
        ownerPicture.setData(member);
        ownerPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().trackEventWithProperty("ShiftDetailsTodaysCoworkers",
                        "EntryPoint",
                        "ListItem"
                );
                EventBus.getDefault().post(new UIEvent.LaunchMemberProfile(member));
            }
        });
        ownerName.setText(member.getName(getContext()));
        final String shiftTitle = shift.getTitle();
        // Both a null and an empty title hide the title view.
        if (TextUtils.isEmpty(shiftTitle)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(getString(R.string.shift_detail_shift_title, shiftTitle));
        }
        // Rebuilds the menu so the offer/swap action reflects the loaded shift. This is skipped
        // when getActivity() returns null.
        if (null != getActivity()) {
            getActivity().invalidateOptionsMenu();
        }

        // Must stay after the field assignment at the top, since showBreaks checks the shift type
        // through the field.
        showBreaks(shift.getBreaks());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftUpdated event) {
        handleShiftUpdate(event.getShift());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftsUpdated event) {
        // At most one shift in the batch can carry this fragment's id, so the loop stops at the
        // first match instead of posting several snackbars.
        for (Shift shift : event.getShifts()) {
            if (handleShiftUpdate(shift)) {
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftDeleted event) {
        handleShiftDeleted(event.getShift());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftsDeleted event) {
        for (Shift shift : event.getShifts()) {
            if (handleShiftDeleted(shift)) {
                break;
            }
        }
    }

    /**
     * Returns true whenever the ids match, whatever the outcome; a match with the deleted flag
     * sends the user back, otherwise a snackbar is shown and the view is re-rendered with the new
     * data.
     */
    private boolean handleShiftUpdate(final Shift shift) {
        final boolean handled = TextUtils.equals(shift.getId(), shiftId);
        if (handled) {
            if (shift.isDeleted()) {
                EventBus.getDefault().post(new UIEvent.GoBackAndNotifyUser(getString(R.string.shift_removed_message)));
            } else {
                EventBus.getDefault().post(new UIEvent.ShowSnackbar(getString(R.string.shift_detail_updated_message)));
                showShift(shift);
            }
        }
        return handled;
    }

    private void showBreaks(List<ShiftBreak> breaks) {
        // Stays GONE unless the list is non-empty, the shift type is "Working", and at least one
        // break formats to a non-empty line.
        int visibility = View.GONE;
        if (null != breaks && !breaks.isEmpty() && TextUtils.equals(shift.getShiftType(), "Working")) {
            StringWriter sw = new StringWriter();
            // Each println adds a line separator, so the final text is trimmed to drop the
            // trailing one; with durations 15 and 0, only the 15-minute break yields a line.
            PrintWriter pw = new PrintWriter(sw, true);

            for (ShiftBreak aBreak : breaks) {
                String breakMessage = formatBreak(aBreak);
                if (!TextUtils.isEmpty(breakMessage)) {
                    pw.println(breakMessage);
                }
            }

            // If every break had a non-positive duration, nothing was printed and the view stays
            // hidden.
            if (!TextUtils.isEmpty(sw.toString())) {
                visibility = View.VISIBLE;
                breaksView.setText(
                        getString(R.string.shift_detail_shift_breaks_title, sw.toString().trim())
                );
            }
        }

        breaksView.setVisibility(visibility);
    }

    /**
     * Returns an empty string when the duration is zero or negative, which showBreaks uses to skip
     * that break; otherwise the duration and the paid or unpaid label fill the format string.
     */
    public String formatBreak(ShiftBreak shiftBreak) {
        String breakMessage = "";
        final int duration = shiftBreak.getDuration();
        if (duration > 0) {
            final int typeTextId = (shiftBreak.isPaid()) ? R.string.shift_detail_break_paid : R.string.shift_detail_break_unpaid;
            breakMessage = getString(R.string.shift_detail_break, duration, getString(typeTextId));
        }
        return breakMessage;
    }

    /**
     * Unlike an update, any deletion event carrying this id sends the user back; the return value
     * lets the batch handler stop early.
     */
    private boolean handleShiftDeleted(final Shift shift) {
        final boolean handled = TextUtils.equals(shift.getId(), shiftId);
        if (handled) {
            EventBus.getDefault().post(new UIEvent.GoBackAndNotifyUser(getString(R.string.shift_removed_message)));
        }
        return handled;
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    @Override
    public void onDataReady() {
        super.onDataReady();
        // Stored before the asynchronous fetch, so the menu rebuilt by showShift can compare
        // owners.
        currentUser = dataService.getCurrentMember();

        dataService.getShift(shiftId, new Callbacks.PayloadCallback() {
            @Override
            public void onSuccess(Shift shift) {
                // If the context is no longer alive when the result arrives, the shift is dropped
                // and no views are touched.
                if (DateHelper.isContextAlive(getContext())) {
                    showShift(shift);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shift_details_menu, menu);

        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // A fresh action view is inflated on every menu build, but it is only attached once the
        // shift has loaded.
        final View iconView = layoutInflater.inflate(R.layout.menu_item_offer_swap, null);

        // Before the shift loads, the item keeps whatever state the menu resource gives it.
        if (null != shift) {
            // Computed once per menu build; it picks both the event code posted on tap and the
            // offer-versus-swap content description.
            final boolean sameMember = TextUtils.equals(shift.getMember().getId(), currentUser.getId());
            final RelativeLayout menuItem = (RelativeLayout) iconView.findViewById(R.id.menu_item_offer_swap);
            menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at tap time because the listener can outlive the state that
                    // existed when the menu was built.
                    if (shift != null && currentUser != null) {
                        final Bundle args = new Bundle();
                        args.putString("shiftIdKey", shiftId);
                        if (sameMember) {
                            EventBus.getDefault().post(new UIEvent(51, args));
                        } else {
                            EventBus.getDefault().post(new UIEvent(52, args));
                        }
                    }
                }
            });
            // Shown only for "Working" shifts, and only when the arguments allowed the offer
            // button.
            final boolean isWorkingShift = "Working".equals(shift.getShiftType()) && showOfferButton;
            menuItem.setVisibility(isWorkingShift ? View.VISIBLE : View.GONE);
            menuItem.setContentDescription((sameMember) ? getString(R.string.menu_item_offer_shift) : getString(R.string.menu_item_swap_shift));

            final MenuItem menuToHide = menu.findItem(R.id.action_offer_swap);
            // With a custom action view, taps go to the listener set on the layout above;
            // onOptionsItemSelected repeats the same choice for selections made through the item
            // id.
            menuToHide.setActionView(iconView);
            menuToHide.setVisible(isWorkingShift);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_offer_swap:
                if (shift != null && currentUser != null) {
                    final Bundle args = new Bundle();
                    args.putString("shiftIdKey", shiftId);
                    if (TextUtils.equals(shift.getMember().getId(), currentUser.getId())) {
                        EventBus.getDefault().post(new UIEvent(51, args));
                    } else {
                        EventBus.getDefault().post(new UIEvent(52, args));
                    }
                }
                break;
        }

        // Returns true for every item id, so all selections are treated as consumed, even
        // unhandled ones.
        return true;
    }

    @Override
    public int getNotificationId() {
        // Requires the id argument to be present; the same id always gives the same number, for
        // example "abc" gives 96354.
        return getArguments().getString("shiftIdKey").hashCode();
    }

    @Override
    public boolean isNotificationClearable() {
        return true;
    }

    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    @Override
    public String getScreenName() {
        return "ShiftDetails";
    }

    @Override
    public boolean tracksScreenView() {
        // Screen views are not tracked automatically; the two toggle taps log their own screen
        // events instead.
        return false;
    }

}
