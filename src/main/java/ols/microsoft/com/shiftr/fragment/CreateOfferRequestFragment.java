/*
 * Builds a screen for composing a shift swap or offer request. The user picks one of their own
 * shifts to give, plus either a teammate's shift to receive (swap) or a recipient member chosen on
 * another screen (offer). A calendar picker overlay lists the shifts through two separate
 * adapters. The selections are kept as ids, seeded from the arguments or the saved state, and
 * turned into Shift objects through the data service when onDataReady runs; that method also wires
 * the send button and loads both shift lists. The toggle, the picker and one shared shift click
 * listener all read and write requestMode and isGiveMode.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.utils.KeyboardUtils;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.adapter.ShiftListAdapter;
import ols.microsoft.com.shiftr.adapter.TeamShiftListAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.Tag;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.view.CalendarShiftPickerView;
import ols.microsoft.com.shiftr.view.FontEditText;
import ols.microsoft.com.shiftr.view.FontTextView;
import ols.microsoft.com.shiftr.view.OfferSelectedItemDetailView;
import ols.microsoft.com.shiftr.view.ToggleControlView;

public class CreateOfferRequestFragment extends ShiftListFragment {


    /**
     * The selections are held as ids, which updateSendButton checks and createShiftRequest sends.
     * The matching Shift objects below are filled in later, asynchronously or on a picker click.
     */
    private String shiftToGiveId;
    private String recipientMemberId;
    private String shiftToReceiveId;
    /**
     * The send handler and the picker's initial date read these loaded shifts. A null here means
     * that selection has not been resolved yet.
     */
    private Shift giveShift;
    private Shift receiveShift;

    private View offerContainer;
    private ToggleControlView requestTypeToggle;
    private Button sendButton;
    private FontEditText reasonEditText;
    private CalendarShiftPickerView calendarPicker;
    private RelativeLayout recipientDetailsContainer;
    private RelativeLayout shiftToReceiveDetailsContainer;
    private FontTextView shiftToGiveLabel;

    private OfferSelectedItemDetailView shiftToGiveDetails;
    private OfferSelectedItemDetailView shiftToReceiveDetails;
    private OfferSelectedItemDetailView teamMemberDetails;

    private TeamShiftListAdapter giveShiftAdapter;
    private TeamShiftListAdapter receiveShiftAdapter;

    /**
     * 0 means swap and 1 means offer, as the two toggle listeners set it; any value other than 1
     * is treated as a swap.
     */
    private int requestMode = 0;

    /**
     * Chooses which selection the single shared shift click listener fills: true for the give
     * shift, false for the receive shift. The two detail-view clicks set it before opening the
     * picker.
     */
    private boolean isGiveMode = true;

    /**
     * The third argument is stored under the key that onCreateView reads into requestMode, so
     * passing 1 opens in offer mode and anything else in swap mode.
     */
    public static ProgressFragment newInstance(String shiftToGiveId, String shiftToReceiveId, int shiftToCover) {
        ProgressFragment fragment = attachArguments(new CreateOfferRequestFragment());
        fragment.getArguments().putString("shiftToGiveIdKey", shiftToGiveId);
        fragment.getArguments().putString("shiftToReceiveIdKey", shiftToReceiveId);
        fragment.getArguments().putInt("shiftToCoverIdKey", shiftToCover);
        return fragment;
    }

    /**
     * Pushes the inherited working and absence day sets onto the calendar so it marks those days.
     */
    @Override
    public void refreshView() {
        calendarPicker.setDayMarkers(workingDays, absenceDays);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These argument values are only the starting point, because onActivityCreated runs after
        // onCreateView and overwrites them with any saved state.
        shiftToGiveId = getArguments().getString("shiftToGiveIdKey");
        shiftToReceiveId = getArguments().getString("shiftToReceiveIdKey");
        requestMode = getArguments().getInt("shiftToCoverIdKey", 0);


        View view = inflater.inflate(R.layout.fragment_create_offer_request, container, false);

        offerContainer = view.findViewById(R.id.create_offer_container);
        requestTypeToggle = (ToggleControlView) view.findViewById(R.id.create_offer_type_toggle);
        sendButton = (Button) view.findViewById(R.id.create_offer_send_button);
        reasonEditText = (FontEditText) view.findViewById(R.id.create_offer_reason_message);
        calendarPicker = (CalendarShiftPickerView) view.findViewById(R.id.create_offer_calendar_picker);
        shiftToReceiveDetailsContainer = (RelativeLayout) view.findViewById(R.id.create_offer_shift_to_receive_details_container);
        shiftToGiveDetails = (OfferSelectedItemDetailView) view.findViewById(R.id.create_offer_shift_to_offer_details);
        shiftToReceiveDetails = (OfferSelectedItemDetailView) view.findViewById(R.id.create_offer_shift_to_receive_details);
        teamMemberDetails = (OfferSelectedItemDetailView) view.findViewById(R.id.create_offer_team_member_details);
        shiftToGiveLabel = (FontTextView) view.findViewById(R.id.create_offer_shift_to_offer_label);
        recipientDetailsContainer = (RelativeLayout) view.findViewById(R.id.create_offer_recipient_details_container);


        // Resizing the window for the soft keyboard keeps the reason field and send button
        // reachable while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // These are read once here so the click listeners can pass the right empty-list message
        // for own versus team shifts.
        final String myShiftsEmptyText = getString(R.string.my_shift_list_calendar_empty);
        final String teamShiftsEmptyText = getString(R.string.team_shift_list_calendar_empty);

        shiftToGiveDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().startFunnel("OpenMyShiftPickerOffer");
                // Swapping the inherited adapter field here lets the calendar picker show only the
                // user's own shifts, with isGiveMode routing the picked shift into the give slot.
                adapter = giveShiftAdapter;
                isGiveMode = true;
                // When a give shift is already loaded, the picker opens at its start time;
                // otherwise it receives null.
                calendarPicker.show(getActivity(), adapter, giveShift != null ? giveShift.getStartTime() : null, true, true, myShiftsEmptyText);
                KeyboardUtils.hideKeyboard(getContext());
                reasonEditText.clearFocus();
                // The value 4 is the Android constant that hides the view and its descendants from
                // accessibility services, keeping screen readers inside the picker overlay.
                // Closing the picker restores the value 1 (important).
                android.support.v4.view.ViewCompat.setImportantForAccessibility(offerContainer, 4);

            }
        });

        shiftToReceiveDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().startFunnel("OpenTeamShiftPickerSwap");
                adapter = receiveShiftAdapter;
                isGiveMode = false;
                calendarPicker.show(getActivity(), adapter, receiveShift != null ? receiveShift.getStartTime() : null, false, false, teamShiftsEmptyText);
                KeyboardUtils.hideKeyboard(getContext());
                reasonEditText.clearFocus();
                android.support.v4.view.ViewCompat.setImportantForAccessibility(offerContainer, 4);

            }
        });


        recipientDetailsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The request code 200 is the same one onActivityResult checks, so the chosen
                // member comes back through loadRecipient. The current recipient and give shift
                // are passed along.
                args.putInt("requestCodeKey", 200);
                args.putString("recipientMemberIdKey", recipientMemberId);
                args.putString("shiftToGiveIdKey", shiftToGiveId);
                EventBus.getDefault().post(new UIEvent(30, args));
                reasonEditText.clearFocus();
            }
        });

        // The first toggle button selects swap mode and the second selects offer mode. Each one
        // relabels the form, switches which detail container is visible, and re-evaluates the send
        // button.
        requestTypeToggle.setOnClickToggleListener(new ToggleControlView.OnClickToggleListener() {
            @Override
            public View.OnClickListener getFirstClickListener() {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.getInstance().logEvent("SwapTabPressedMidRequest");
                        // In swap mode the recipient row is hidden because the recipient is taken
                        // from the owner of the receive shift when the request is sent.
                        requestMode = 0;
                        shiftToGiveLabel.setText(R.string.shift_request_offer_select_shift_to_offer_title_swap);
                        reasonEditText.setHint(getString(R.string.shift_request_swap_reason_message_hint));
                        recipientDetailsContainer.setVisibility(View.GONE);
                        shiftToReceiveDetailsContainer.setVisibility(View.VISIBLE);
                        updateSendButton();

                    }
                };
            }

            @Override
            public View.OnClickListener getSecondClickListener() {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.getInstance().logEvent("OfferTabPressedMidRequest");
                        // Re-binding the recipient here refreshes the member view from the stored
                        // id, or clears it when no member has been chosen yet.
                        requestMode = 1;
                        shiftToGiveLabel.setText(R.string.shift_request_offer_select_shift_to_offer_title_offer);
                        loadRecipient(recipientMemberId);
                        reasonEditText.setHint(getString(R.string.shift_request_offer_reason_message_hint));
                        recipientDetailsContainer.setVisibility(View.VISIBLE);
                        shiftToReceiveDetailsContainer.setVisibility(View.GONE);
                        updateSendButton();
                    }
                };
            }
        });

        return view;
    }


    /**
     * Records the id first and refreshes the send button right away, so the button reflects the id
     * even before the shift has loaded. The Shift object and the bound view are updated only when
     * getShift succeeds.
     */
    private void loadShiftDetails(String shiftId, final boolean isGive){
        OfferSelectedItemDetailView selectedDetails;
        if (isGive) {
            shiftToGiveId = shiftId;
            selectedDetails = shiftToGiveDetails;
        } else {
            shiftToReceiveId = shiftId;
            selectedDetails = shiftToReceiveDetails;
        }

        // A null id clears the matching detail view instead of fetching anything.
        if (shiftId != null) {

            final OfferSelectedItemDetailView detailsView = selectedDetails;
            dataService.getShift(shiftId, new Callbacks.PayloadCallback() {
                @Override
                public void onSuccess(Shift shift) {
                    if (isGive)
                        giveShift = shift;
                    else
                        receiveShift = shift;

                    detailsView.bindShift(shift, currentMemberId);
                }
            });

        } else {
            // The previously loaded Shift field is left as it was; only the view is cleared.
            selectedDetails.bindShift(null, currentMemberId);
        }

        updateSendButton();
    }

    /**
     * Stores the id before fetching so that the send handler and updateSendButton see it
     * immediately. The member view and its tag names are filled in when getMember calls back.
     */
    private void loadRecipient(final String recipientId) {
        this.recipientMemberId = recipientId;
        // When there is no id, or the data service is not available yet, the member view is
        // cleared instead.
        if (recipientMemberId != null && dataService != null) {
            dataService.getMember(recipientId, new Callbacks.FormCallback() {
                @Override
                public void onMemberLoaded(Member member) {
                    Context context = getContext();
                    String tagsDisplay = Tag.joinNames(dataService.getTagsForMember(recipientId), context);
                    teamMemberDetails.bindMember(member, tagsDisplay);
                }
            });
        } else {
            teamMemberDetails.bindMember(null, null);
        }
        updateSendButton();
    }


    /**
     * Creates the two empty list adapters, one for the user's own shifts and one for team shifts.
     * Both share a single click listener, which decides the target from isGiveMode at click time.
     */
    private void setupAdapters() {
        Context context = getContext();

        giveShiftAdapter = new TeamShiftListAdapter(context, new ArrayList<Shift>(), dataService.getCurrentMember(), dataService.getCurrentTeamTimeZone(), true, false, true);
        receiveShiftAdapter = new TeamShiftListAdapter(context, new ArrayList<Shift>(), dataService.getCurrentMember(), dataService.getCurrentTeamTimeZone(), true, false, true);


        ShiftListAdapter.ShiftItemViewHolder.ShiftClickListener listener = new ShiftListAdapter.ShiftItemViewHolder.ShiftClickListener() {
            @Override
            public View.OnClickListener getClickListener() {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clicked row carries its Shift as the view tag.
                        Shift shift = (Shift) v.getTag();
                        String shiftId = shift.getId();
                        // loadShiftDetails refetches by id, but the Shift is also assigned
                        // directly below. This lets the send handler use it without waiting for
                        // the callback.
                        loadShiftDetails(shiftId, isGiveMode);
                        calendarPicker.hide();
                        android.support.v4.view.ViewCompat.setImportantForAccessibility(offerContainer, 1);

                        if (isGiveMode) {
                            giveShift = shift;
                        } else {
                            receiveShift = shift;
                        }
                    }
                };
            }

            @Override
            public View.OnLongClickListener getLongClickListener(String adapterId, boolean canSwap, boolean canCover) {
                // Returning null means long presses in the picker do nothing.
                return null;
            }
        };

        giveShiftAdapter.setClickListener(listener);
        receiveShiftAdapter.setClickListener(listener);
    }

    @Override
    public void onDataReady() {
        super.onDataReady();

        // Marking the first button as selected means swap whenever requestMode is 0.
        requestTypeToggle.setFirstSelected(requestMode == 0);

        loadShiftDetails(shiftToGiveId, true);
        loadShiftDetails(shiftToReceiveId, false);
        getContext();

        // Adapters are created only when one of them is missing. This keeps existing lists and
        // their click wiring if this method runs again.
        if (adapter == null || giveShiftAdapter == null || receiveShiftAdapter == null) {
            setupAdapters();
            if (isGiveMode) {
                adapter = giveShiftAdapter;
            }
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's enabled state depends on the ids, but the request itself needs the
                // loaded Shift objects. A click before they resolve is therefore ignored. An offer
                // needs only the give shift, while a swap also needs the receive shift.
                if (giveShift == null || (requestMode != 1 && receiveShift == null)) {
                    return;
                }
                EventBus.getDefault().post(new UIEvent.ShowBlockingProgressView());
                // The mode is captured at click time so the asynchronous callback and the
                // analytics see one consistent value.
                int finalMode = requestMode;

                final boolean isOffer = (finalMode == 1);
                // A swap goes to the owner of the shift to receive
                if (!isOffer) {
                    recipientMemberId = receiveShift.getMemberId();
                }

                String reason = reasonEditText.getEditableText().toString();

                HashMap<String, String> props = new HashMap<>();
                // 86400000 ms is one day, and integer division truncates toward zero. For example,
                // a shift starting 2.5 days ahead gives -2, and one that started 3.9 days ago
                // gives 3.
                long daysFromStart = (new Date().getTime() - giveShift.getStartTime().getTime()) / 86400000L;
                props.put("DaysFromRequestSent", Long.toString(daysFromStart));
                // This reports TRUE when the recipient's tags include every non-empty tag on the
                // give shift.
                props.put("RecipientPosition", dataService.getTagsForMember(recipientMemberId).containsAll((giveShift).getNonEmptyTags()) ? "TRUE" : "FALSE");
                props.put("TypeOfRequest", isOffer ? "Offer" : "Swap");
                props.put("Reason", (TextUtils.isEmpty(reason) ? "FALSE" : "TRUE"));
                Analytics.getInstance().trackEventWithProperties("SendRequest", props);

                // For an offer no receive shift id is sent. The blocking progress view is hidden
                // on both success and failure, and only success posts the event carrying the new
                // request id.
                dataService.createShiftRequest(dataService.getCurrentMember().getId(), recipientMemberId, shiftToGiveId, isOffer ? null : shiftToReceiveId, reason, new ServiceCallbacks.StringCallback() {
                    @Override
                    public void onSuccess(String requestId) {
                        EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                        EventBus.getDefault().post(new UIEvent(31, requestId));
                    }

                    @Override
                    public void onFailure() {
                        EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                    }
                });
            }
        });

        // These shifts get an own-shifts header and feed the give adapter. They are also indexed,
        // so the calendar marks working and absence days for them.
        dataService.queryShifts(true, true, new Callbacks.PayloadListCallback() {
            @Override
            public void onShiftsLoaded(List<Shift> shifts) {
                Context context = getContext();
                for (Shift shift : shifts) {
                    shift.setHeader(context.getString(R.string.calendar_shift_list_your_shifts, DateHelper.formatWeekdayDate(context, shift.getStartTime())));
                }
                giveShiftAdapter.setShifts(shifts);
                indexShifts(shifts);
                rebuildDayIndex();
            }
        });
        // Team shifts get their own header and feed the receive adapter. They are not indexed
        // here, so the day markers are rebuilt from the existing index.
        dataService.getShifts(true, false, true, new Callbacks.PayloadListCallback() {
            @Override
            public void onShiftsLoaded(List<Shift> shifts) {
                Context context = getContext();
                for (Shift shift : shifts) {
                    shift.setHeader(context.getString(R.string.calendar_shift_list_team_shifts, DateHelper.formatWeekdayDate(context, shift.getStartTime())));
                }
                receiveShiftAdapter.setShifts(shifts);
                rebuildDayIndex();
            }
        });

        // Paging the calendar asks the inherited loader for shifts from the newly shown month's
        // date.
        calendarPicker.setOnMonthChangeListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView view, CalendarDay date) {
                loadShiftsFrom(date.getDate());
            }
        });

    }

    /**
     * An offer is enabled by a give shift plus a recipient; a swap by a give shift plus a receive
     * shift. Only ids are checked here, not whether the shifts have loaded.
     */
    private void updateSendButton() {
        boolean enabled;
        if (requestMode == 1) {
            enabled = (shiftToGiveId != null && recipientMemberId != null);
        } else {
            enabled = (shiftToGiveId != null && shiftToReceiveId != null);
        }
        sendButton.setEnabled(enabled);
    }


    /**
     * The restore code reads these same keys back, so the selections and the mode survive
     * recreation. The loaded Shift objects are not saved and are refetched by id.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("shiftToGiveIdKey", shiftToGiveId);
        outState.putString("recipientMemberIdKey", recipientMemberId);
        outState.putString("shiftToReceiveIdKey", shiftToReceiveId);
        outState.putInt("requestModeKey", requestMode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This restore runs after onCreateView, so saved values replace the ones taken from the
        // arguments.
        if (savedInstanceState != null) {
            recipientMemberId = savedInstanceState.getString("recipientMemberIdKey");
            shiftToGiveId = savedInstanceState.getString("shiftToGiveIdKey");
            shiftToReceiveId = savedInstanceState.getString("shiftToReceiveIdKey");
            // getInt defaults to 0 when the key is missing, which falls back to swap mode.
            requestMode = savedInstanceState.getInt("requestModeKey");
        }
    }



    /**
     * Called after each list load so the calendar markers reflect the current day index.
     */
    public void rebuildDayIndex() {
        calendarPicker.setDayMarkers(workingDays, absenceDays);
    }

    /**
     * While the picker is open, this closes it and restores accessibility on the form, returning
     * true instead of deferring to the superclass.
     */
    @Override
    public boolean shouldRetainProgress() {
        if (calendarPicker.getVisibility() == View.VISIBLE) {
            calendarPicker.hide();
            android.support.v4.view.ViewCompat.setImportantForAccessibility(offerContainer, 1);
            return true;
        }
        return super.shouldRetainProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 200 that carries data is handled here; every other
        // result goes to the superclass. A missing selected member id is ignored, and the current
        // recipient is kept.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == 200) {
            String selectedMemberId = data.getStringExtra("selectedMemberKey");
            if (selectedMemberId != null) {
                loadRecipient(selectedMemberId);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Splits a batch by owner: shifts whose member id equals the current member's go to the give
     * list and the rest to the team list. Both are sorted into their adapters. The whole batch is
     * indexed, so team shifts also affect the day markers.
     */
    @Override
    protected void addShifts(List<Shift> shifts) {
        List<Shift> mine = new LinkedList<>();
        List<Shift> team = new LinkedList<>();
        for (Shift shift : shifts) {
            decorateShift(shift);
            // TextUtils.equals handles nulls, so a shift with no member id counts as the user's
            // own only when currentMemberId is null too.
            if (TextUtils.equals(shift.getMemberId(), currentMemberId)) {
                mine.add(shift);
            } else {
                team.add(shift);
            }
        }
        giveShiftAdapter.addSortedShifts(mine, Shift.comparatorByFlag(true));
        receiveShiftAdapter.addSortedShifts(team, Shift.comparatorByFlag(true));
        indexShifts(shifts);
    }

    /**
     * Routes a single shift with the same ownership rule as addShifts and places it at the
     * position findInsertIndex computes from that adapter's current list, so the list stays
     * ordered.
     */
    @Override
    protected void addShift(Shift shift) {
        decorateShift(shift);
        ShiftListAdapter targetAdapter;
        if (TextUtils.equals(shift.getMemberId(), currentMemberId)) {
            targetAdapter = giveShiftAdapter;
        } else {
            targetAdapter = receiveShiftAdapter;
        }
        int insertIndex = findInsertIndex(shift, targetAdapter.getShifts());
        targetAdapter.insertShift(shift, insertIndex);
        indexShift(shift);
    }

    /**
     * Returning true declares that this screen depends on team data, which the team shift list
     * needs.
     */
    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }

    /**
     * The analytics screen name for this fragment; tracksScreenView returns false just above.
     */
    @Override
    public String getScreenName() {
        return "CreateOfferRequestScreen";
    }
}
