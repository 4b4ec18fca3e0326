/*
 * Shows the detail screen for a shift offer ("HandOff") or swap request. showRequest fills in the
 * sender's shift and the receiver's name, photo, message and status, and for swaps the other
 * shift, fetching either shift through dataService when the request lacks it. Manager and receiver
 * responses each prompt for a message, block the screen with a progress view, call the matching
 * dataService method and, on success, redraw by passing the returned request back into
 * showRequest. When a receiver exists and the current member is invited, runPendingAction loads
 * both members' shifts, counts them on a thread pool and shows the hours each side would give or
 * gain. An IShiftsModified event reruns it.
 */
package ols.microsoft.com.shiftr.fragment;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.microsoft.ols.shared.contactpicker.view.ContactPictureView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.image.ImageLoaders;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftRequest;
import microsoft.com.shiftr.model.Tag;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.task.ShiftCountTask;
import ols.microsoft.com.shiftr.view.FontTextView;
import ols.microsoft.com.shiftr.view.TimeChangeView;

public class OfferRequestDetailFragment extends BaseRequestDetailFragment {

    /**
     * Sender side: the offered shift's date, tags and theme strip, plus the change in the sender's
     * hours.
     */
    protected TimeChangeView senderTimeChange;
    protected FontTextView shiftDate;
    protected FontTextView shiftTags;

    /**
     * Receiver side; for a swap, bindRecipientShift replaces recipientPhoto's data with the other
     * shift's member.
     */
    protected FontTextView viewShiftLink;
    protected ContactPictureView recipientPhoto;
    protected FontTextView recipientStatus;
    protected FontTextView recipientMessage;
    protected FontTextView recipientName;
    protected FontTextView recipientTimestamp;
    protected TimeChangeView recipientTimeChange;

    /**
     * Second-shift block, made visible only for swaps; icon holds the hand-off or swap glyph.
     */
    protected RelativeLayout tradeShiftContainer;
    protected FontTextView icon;
    protected FontTextView tradeShiftDate;
    protected FontTextView tradeShiftTags;
    protected FontTextView tradeTimeRange;
    protected FontTextView tradeViewShiftLink;

    protected View shiftThemeColor;
    protected View tradeThemeColor;
    protected GradientDrawable shiftStatusCircle;
    protected GradientDrawable tradeStatusCircle;


    /**
     * showViewShift is read back by both bind methods to decide whether the "view shift" links
     * keep a click handler or are hidden.
     */
    public static ProgressFragment newInstance(String requestId, boolean showViewShift) {
        OfferRequestDetailFragment fragment = new OfferRequestDetailFragment();

        Bundle args = new Bundle();
        args.putString("requestIdKey", requestId);
        args.putBoolean("showViewShift", showViewShift);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views looked up below are used by showRequest, the bind methods and
        // runPendingAction, so they must be bound here before any request is shown.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        senderTimeChange = (TimeChangeView) view.findViewById(R.id.request_details_sender_time_change);
        shiftDate = (FontTextView) view.findViewById(R.id.request_detail_shift_date);
        shiftTags = (FontTextView) view.findViewById(R.id.request_detail_shift_tags);
        viewShiftLink = (FontTextView) view.findViewById(R.id.shift_request_detail_view_shift);
        recipientPhoto = (ContactPictureView) view.findViewById(R.id.request_details_recipient_photo);
        recipientStatus = (FontTextView) view.findViewById(R.id.request_details_recipient_status);
        recipientMessage = (FontTextView) view.findViewById(R.id.request_details_recipient_message);
        recipientName = (FontTextView) view.findViewById(R.id.request_details_recipient_name);
        recipientTimestamp = (FontTextView) view.findViewById(R.id.request_details_recipient_timestamp);
        recipientTimeChange = (TimeChangeView) view.findViewById(R.id.request_details_recipient_time_change);
        tradeShiftContainer = (RelativeLayout) view.findViewById(R.id.request_detail_trade_shift_container);
        icon = (FontTextView) view.findViewById(R.id.request_detail_icon);
        tradeShiftDate = (FontTextView) view.findViewById(R.id.request_detail_trade_shift_date);
        tradeShiftTags = (FontTextView) view.findViewById(R.id.request_detail_trade_shift_tags);
        tradeTimeRange = (FontTextView) view.findViewById(R.id.request_details_trade_shift_time_range);
        tradeViewShiftLink = (FontTextView) view.findViewById(R.id.request_detail_trade_shift_view_shift);

        shiftThemeColor = view.findViewById(R.id.request_detail_shift_theme_color);
        tradeThemeColor = view.findViewById(R.id.request_detail_trade_theme_color);

        Context context = getContext();

        // Both circles are fetched from the same drawable resource.
        shiftStatusCircle = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.status_circle);
        tradeStatusCircle = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.status_circle);

        // The loader is set once here so that each later setData call, from showRequest or
        // bindRecipientShift, can load a picture.
        recipientPhoto.setImageLoader(ImageLoaders.getDefault());

        return view;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_offer_request_detail;
    }

    @Override
    protected boolean requiresTeamData() {
        // This screen needs team data, unlike the attribution screen, which returns false.
        return true;
    }

    /**
     * Redraws the whole screen from a request; respondAsManager and respondAsReceiver call it
     * again with the updated request, so each step either sets a view or explicitly hides it.
     */
    @Override
    protected void showRequest(final ShiftRequest shiftRequest) {
        super.showRequest(shiftRequest);
        // Only the exact type "HandOff" gets the offer title; any other type gets the swap title.
        EventBus.getDefault().post(new UIEvent.ChangeToolbarName(TextUtils.equals(request.getType(), "HandOff") ?
                                              getString(R.string.shift_offer_activity_title) :
                                              getString(R.string.shift_swap_activity_title)));

        Context context = getContext();
        final String state = shiftRequest.getState();

        final Member member = shiftRequest.getReceiverMember();
        // The "sender" used below is the current member, not the request's sender; its invited
        // flag gates the hour figures.
        final Member sender = dataService.getCurrentMember();
        final Shift shift = shiftRequest.getShift();
        // The date comes from the request itself, so it shows even while the shift is still
        // loading.
        shiftDate.setText(DateHelper.formatWeekdayDate(context, shiftRequest.getStartTime()));

        // If the request does not carry its shift, it is loaded, handed to the request and bound
        // when the load calls back, so the tags and theme may appear after the rest of the screen.
        if (shift == null) {
            dataService.getShift(shiftRequest.getShiftId(), new Callbacks.PayloadCallback() {
                @Override
                public void onSuccess(Shift shift) {
                    shiftRequest.setShift(shift);
                    bindSenderShift(shift);
                }
            });
        }
        else {
            bindSenderShift(shift);
        }

        if (member != null) {
            recipientName.setText(member.getFullName(context));

            // The response time is set only once the receiver has answered; a missing response
            // time gives an empty label.
            if (! state.equals("WaitingOnReceiver")) {
                Date responseDate = request.getReceiverResponseTime();
                recipientTimestamp.setText(responseDate != null ? DateHelper.formatDateTimeWithFlags(context, responseDate, false, true) : "");
            }
            // For a swap this photo may later be overwritten by bindRecipientShift with the other
            // shift's member.
            recipientPhoto.setData(member);
            recipientPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new UIEvent.LaunchMemberProfile(member));
                }
            });

            // RECIPIENT MESSAGE
            String reason = shiftRequest.getReceiverMessage();

            // The receiver's own message wins; otherwise a "seen" note appears only when a seen
            // state exists and the session settings allow it; otherwise the line is hidden.
            if (!TextUtils.isEmpty(reason)) {
                // TEXT
                recipientMessage.setText(context.getString(R.string.request_details_reason_message_format, member.getFirstName(), reason));
                recipientMessage.setVisibility(View.VISIBLE);
                recipientMessage.setTextColor(ContextCompat.getColor(context, R.color.text_color_primary));

            }
            // VIEWED STATE
            else if (receiverSeenState != null && SessionManager.getInstance().getSettings().allowShiftRequestSeenStates) {
                recipientMessage.setVisibility(View.VISIBLE);
                recipientMessage.setText(context.getString(R.string.private_user_seen_string));
                recipientMessage.setTextColor(ContextCompat.getColor(context, R.color.secondary_grey_text));
            }
            else {
                recipientMessage.setVisibility(View.GONE);
            }

            // The checks run in order and the first match wins; 0 means no known state, so the
            // status line is hidden. For example, "ReceiverDeclined" yields the declined text and
            // the colour from getStatusColor.
            int statusRes = 0;
            if (state.equals("AutoDeclined") || state.equals("AnotherApproved")) {
                statusRes = R.string.shift_request_status_not_applicable;
            }
            else if (state.equals("ReceiverDeclined")) {
                statusRes = R.string.shift_request_status_declined;
            }
            else if (ShiftRequest.managerStates.contains(state)) {
                statusRes = R.string.shift_request_status_accepted;
            }
            else if (state.equals("WaitingOnReceiver")) {
                statusRes = R.string.shift_request_status_pending_response;
            }

            if (statusRes != 0) {
                recipientStatus.setVisibility(View.VISIBLE);
                recipientStatus.setText(getString(statusRes));
                recipientStatus.setTextColor(ShiftRequest.getStatusColor(shiftRequest.getState(), context));
            }
            else {
                recipientStatus.setVisibility(View.GONE);
            }
        }
        else {
            // With no receiver the whole receiver block is skipped, leaving those views as they
            // were.
            Logger.log("Receiver member for offer request is null", 1);
        }

        // Hour-change figures need a receiver, an invited current member and the resource flag;
        // otherwise both views stay hidden.
        if (member == null || !sender.getInvited() || ! getResources().getBoolean(R.bool.request_manager_time_change_enabled)) {
            senderTimeChange.setVisibility(View.GONE);
            recipientTimeChange.setVisibility(View.GONE);
        }
        else {
            // runPendingAction reads both the receiver's and the request sender's ids, which is
            // why a null receiver is excluded above.
            runPendingAction();
        }

        // Swaps ONLY
        if ("Swap".equals(shiftRequest.getType())) {
            final Shift otherShift = shiftRequest.getOtherShift();

            // Unlike the sender's shift, the fetched other shift is not stored on the request, so
            // every redraw of such a swap fetches it again.
            if (otherShift == null) {
                dataService.getShift(shiftRequest.getOtherShiftId(), new Callbacks.PayloadCallback() {
                    @Override
                    public void onSuccess(Shift shift) {
                        bindRecipientShift(shift);
                    }
                });
            }
            else {
                bindRecipientShift(otherShift);
            }

            icon.setText(getString(R.string.icon_swap));
            // The swap glyph is turned a quarter turn; the hand-off glyph keeps its default
            // rotation.
            icon.setRotation(270);
        }
        else {
            tradeShiftContainer.setVisibility(View.GONE);
            icon.setText(getString(R.string.icon_handoff));
        }
    }

    /**
     * Can run from a load callback after the screen has gone, so nothing is bound unless the
     * context is still alive.
     */
    private void bindSenderShift(final Shift shift) {
        Context context = getContext();
        if (DateHelper.isContextAlive(context)) {
            shift.applyColorTheme(context, shiftThemeColor, true);

            final List<Tag> tags = shift.getNonEmptyTags();
            if (tags != null && !tags.isEmpty()) {
                shiftTags.setVisibility(View.VISIBLE);
                shiftTags.setText(Tag.joinNames(tags, context));
            }
            else {
                shiftTags.setVisibility(View.GONE);
            }
            // The link keeps its layout visibility and gets a click handler only when the caller
            // asked for it and the request is not in a closed state; otherwise it is hidden.
            if (getArguments().getBoolean("showViewShift") && !ShiftRequest.closedStates.contains(request.getState())) {
                viewShiftLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new UIEvent(40, shift.getId()));
                    }
                });
            }
            else {
                viewShiftLink.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The trade block is made visible before the checks, so a null shift or a dead context leaves
     * it shown but unfilled, with only a log entry.
     */
    private void bindRecipientShift(final Shift shift) {
        tradeShiftContainer.setVisibility(View.VISIBLE);

        Context context = getContext();
        if (shift == null || !DateHelper.isContextAlive(context)) {
            Logger.log("Swap's other shift should not be null", 1);
        }
        else {
            Member otherMember = shift.getMember();
            recipientPhoto.setData(otherMember);

            tradeShiftDate.setText(DateHelper.formatWeekdayDate(context, shift.getStartTime()));
            tradeTimeRange.setText(shift.formatTimeRange(context, null));
            shift.applyColorTheme(context, tradeThemeColor, true);

            final List<Tag> tags = shift.getNonEmptyTags();
            if (tags != null && !tags.isEmpty()) {
                tradeShiftTags.setVisibility(View.VISIBLE);
                tradeShiftTags.setText(Tag.joinNames(tags, context));
            }
            else {
                tradeShiftTags.setVisibility(View.GONE);
            }
            // Same rule as the sender link: the flag from newInstance must be set and the state
            // must not be closed.
            if (getArguments().getBoolean("showViewShift") && !ShiftRequest.closedStates.contains(request.getState())) {
                tradeViewShiftLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new UIEvent(40, shift.getId()));
                    }
                });
            }
            else {
                tradeViewShiftLink.setVisibility(View.GONE);
            }
        }
    }

    /**
     * true approves and false declines, each only after the user enters a message. A failure only
     * hides the progress view and leaves the screen as it was.
     */
    @Override
    protected void respondAsManager(final boolean manager) {
        promptForMessage(new MessageListener() {
            @Override
            public void onMessageEntered(final String message) {
                if (manager) {
                    EventBus.getDefault().post(new UIEvent.ShowBlockingProgressView());

                    // Approval returns a list of requests; only the one equal to the shown request
                    // is tracked and redrawn. If none match, the progress view is hidden but the
                    // screen is not refreshed.
                    dataService.approveRequestAsManager(request, message, new ServiceCallbacks.RequestListCallback() {
                        @Override
                        public void onSuccess(List<ShiftRequest> requests) {
                            EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());

                            for (ShiftRequest r : requests) {
                                if (r.equals(request)) {
                                    trackRequestAction(r, message);
                                    showRequest(r);
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                        }
                    });
                }
                else {
                    EventBus.getDefault().post(new UIEvent.ShowBlockingProgressView());
                    // Declining returns the single updated request, which is tracked and shown
                    // directly.
                    dataService.declineRequestAsManager(request, message, new ServiceCallbacks.RequestCallback() {
                        @Override
                        public void onSuccess(ShiftRequest shiftRequest) {
                            EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());

                            trackRequestAction(shiftRequest, message);
                            showRequest(shiftRequest);
                        }

                        @Override
                        public void onFailure() {
                            EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                        }
                    });
                }
            }
        });
    }

    /**
     * Mirrors respondAsManager for the receiver: accept returns a list that is searched for the
     * shown request, and decline returns one request.
     */
    @Override
    protected void respondAsReceiver(final boolean accept) {
        promptForMessage(new MessageListener() {
            @Override
            public void onMessageEntered(final String message) {
                if (accept) {
                    EventBus.getDefault().post(new UIEvent.ShowBlockingProgressView());
                    dataService.acceptRequestAsReceiver(request, message, new ServiceCallbacks.RequestListCallback() {
                        @Override
                        public void onSuccess(List<ShiftRequest> requests) {
                            EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());

                            for (ShiftRequest r : requests) {
                                if (r.equals(request)) {
                                    trackRequestAction(r, message);
                                    showRequest(r);
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                        }
                    });
                }
                else {
                    EventBus.getDefault().post(new UIEvent.ShowBlockingProgressView());
                    dataService.declineRequestAsReceiver(request, message, new ServiceCallbacks.RequestCallback() {
                        @Override
                        public void onSuccess(ShiftRequest shiftRequest) {
                            EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());

                            trackRequestAction(shiftRequest, message);
                            showRequest(shiftRequest);
                        }

                        @Override
                        public void onFailure() {
                            EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                        }
                    });
                }
            }
        });
    }

    /**
     * Computes the hour figures asynchronously: load shifts for both members from the request's
     * start time, count them per member id on the thread pool, then fill both time-change views.
     * Both members must be non-null.
     */
    private void runPendingAction() {
        // If the sender and the receiver share an id, the set holds one entry.
        HashSet<String> memberIds = new HashSet<>();

        final Member receiverMember = request.getReceiverMember();
        final Member senderMember = request.getSenderMember();

        memberIds.add(receiverMember.getId());
        memberIds.add(senderMember.getId());

        // The flag is checked again here because the onEvent path calls this without checking it.
        if (getResources().getBoolean(R.bool.request_manager_time_change_enabled)) {
            dataService.loadShiftsForMembers(request.getStartTime(), memberIds, new Callbacks.PayloadListCallback() {
                @Override
                public void onShiftsLoaded(List<Shift> shifts) {
                    new ShiftCountTask(new Callbacks.CountsCallback() {
                        @Override
                        public void onCountsReady(final HashMap<String, Integer> counts) {
                            // If the offered shift isn't loaded yet, it is fetched and stored on
                            // the request, and the same counts are reused by calling this method
                            // again. A null result stops there and the views keep their state.
                            if (request.getShift() == null) {
                                dataService.getShift(request.getShiftId(), new Callbacks.PayloadCallback() {
                                    @Override
                                    public void onSuccess(Shift shift) {
                                        if (shift != null) {
                                            request.setShift(shift);
                                            onCountsReady(counts);
                                        }
                                    }
                                });
                                return;
                            }
                            // Counts are combined with worked minutes, so both are in the same
                            // unit, and dividing by 60 truncates to whole hours.
                            int changeVal = request.getShift().getWorkedMinutes();

                            senderTimeChange.setVisibility(View.VISIBLE);
                            // Example: the shift has 150 worked minutes and the sender's count is
                            // 480. The sender shows -150/60 = -2 and (480 - 150)/60 = 5.
                            senderTimeChange.setTimeChange(
                                    -changeVal/60,
                                    (counts.get(senderMember.getId()) - changeVal)/60,
                                    R.plurals.hours_abbreviation);

                            recipientTimeChange.setVisibility(View.VISIBLE);
                            // A receiver with no shift that day has no count: none worked yet.
                            Integer receiverCount = counts.get(receiverMember.getId());
                            // With a receiver count of 0, the receiver shows 150/60 = 2 and (0 +
                            // 150)/60 = 2.
                            recipientTimeChange.setTimeChange(
                                    changeVal/60,
                                    ((receiverCount == null ? 0 : receiverCount) + changeVal)/60,
                                    R.plurals.hours_abbreviation);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shifts);
                }
            });
        }
    }

    /**
     * Any shift change reruns the hour figures, but only once a request with a receiver is loaded
     * and the current member is invited, the same conditions showRequest uses.
     */
    @Subscribe
    public void onEvent(GlobalEvent.IShiftsModified event) {
        if (request != null && request.getReceiverMember() != null && dataService.getCurrentMember().getInvited()) {
            runPendingAction();
        }
    }

    @Override
    public String getScreenName() {
        // This name identifies the screen to the base class.
        return "OfferRequestDetailScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}
