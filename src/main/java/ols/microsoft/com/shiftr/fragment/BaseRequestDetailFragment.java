package ols.microsoft.com.shiftr.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.microsoft.ols.shared.contactpicker.view.ContactPictureView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Date;
import java.util.HashMap;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.image.ImageLoaders;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.ShiftRequest;
import microsoft.com.shiftr.model.ShiftRequestToMember;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.view.FontTextView;

/**
 * Base of the request detail screens (offers, swaps and time off). It loads the request named by
 * the "requestIdKey" argument from the local database, shows the sender's part, the status for the
 * current member and the response buttons when the request waits on the current member, and marks
 * the request read. Subclasses show their own part in showRequest and send the responses.
 */
public abstract class BaseRequestDetailFragment extends ProgressFragment {

    /**
     * Hears the message typed in the response dialog.
     */
    public interface MessageListener {
        void onMessageEntered(String message);
    }

    protected String requestId;
    protected ShiftRequest request;
    /**
     * The receiver's read entry once the receiver has read the request; null until then.
     */
    protected ShiftRequestToMember receiverSeenState;

    protected ContactPictureView senderPhoto;
    protected FontTextView senderName;
    protected FontTextView senderTimestamp;
    protected FontTextView senderMessage;
    protected FontTextView status;
    protected FontTextView timeRange;
    protected View actions;

    /**
     * How the current member takes part in the request (ShiftRequest.getMemberType).
     */
    private String memberType;

    protected abstract int getLayoutResId();

    /**
     * Sends the current member's approval (true) or refusal (false) as the team's manager.
     */
    protected abstract void respondAsManager(boolean approve);

    /**
     * Sends the current member's acceptance (true) or refusal (false) as the request's receiver.
     */
    protected abstract void respondAsReceiver(boolean accept);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        requestId = getArguments().getString("requestIdKey");

        senderPhoto = (ContactPictureView) view.findViewById(R.id.request_details_sender_photo);
        senderName = (FontTextView) view.findViewById(R.id.request_details_sender_name);
        senderTimestamp = (FontTextView) view.findViewById(R.id.request_details_sender_timestamp);
        senderMessage = (FontTextView) view.findViewById(R.id.request_details_sender_message);
        status = (FontTextView) view.findViewById(R.id.request_details_status);
        timeRange = (FontTextView) view.findViewById(R.id.request_details_time_range);
        actions = view.findViewById(R.id.request_details_actions);

        senderPhoto.setImageLoader(ImageLoaders.getDefault());

        ((Button) view.findViewById(R.id.request_details_accept_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respond(true);
            }
        });
        ((Button) view.findViewById(R.id.request_details_decline_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respond(false);
            }
        });

        return view;
    }

    @Override
    public void onDataReady() {
        super.onDataReady();

        dataService.queryShiftRequestById(requestId, new Callbacks.RequestCallback() {
            @Override
            public void onResult(ShiftRequest shiftRequest) {
                // The load can finish after the screen is gone.
                if (!DateHelper.isContextAlive(getContext())) {
                    return;
                }

                if (shiftRequest == null) {
                    // Closes the screen with the "request removed" note.
                    EventBus.getDefault().post(new UIEvent(41, requestId));
                    return;
                }

                showRequest(shiftRequest);

                // Read up to the request's last change; the callback has nothing left to do.
                dataService.markShiftRequestRead(requestId, shiftRequest.getLastModifiedTime(), new ServiceCallbacks.SimpleCallback() {
                    @Override
                    public void onComplete() {
                    }
                });
            }
        });
    }

    /**
     * Shows the sender's part, the status and the response buttons. Subclasses call this first and
     * then show their own part; it also runs again with the request a response returns.
     */
    protected void showRequest(final ShiftRequest shiftRequest) {
        request = shiftRequest;
        Context context = getContext();

        final Member sender = shiftRequest.getSenderMember();
        if (sender != null) {
            senderName.setText(sender.getFullName(context));
            senderPhoto.setData(sender);
            senderPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new UIEvent.LaunchMemberProfile(sender));
                }
            });
        }

        Date creationTime = shiftRequest.getCreationTime();
        senderTimestamp.setText(creationTime != null ? DateHelper.formatDateTimeWithFlags(context, creationTime, false, true) : "");

        String message = shiftRequest.getSenderMessage();
        if (!TextUtils.isEmpty(message)) {
            senderMessage.setText(message);
            senderMessage.setVisibility(View.VISIBLE);
        } else {
            senderMessage.setVisibility(View.GONE);
        }

        timeRange.setText(DateHelper.formatEventRange(context, dataService.getCurrentTeamTimeZone(), shiftRequest.getStartTime(), shiftRequest.getEndTime()));

        // The receiver has seen the request once its read entry has a read time.
        receiverSeenState = null;
        for (ShiftRequestToMember requestMember : dataService.queryShiftRequestToMembers(shiftRequest.getId())) {
            if (TextUtils.equals(requestMember.getMemberId(), shiftRequest.getReceiverMemberId()) && requestMember.getLastReadTime() != null) {
                receiverSeenState = requestMember;
            }
        }

        String state = shiftRequest.getState();
        memberType = shiftRequest.getMemberType(dataService.getCurrentMember());
        status.setText(ShiftRequest.getMemberTypeText(memberType, shiftRequest, context));
        status.setTextColor(ShiftRequest.getStatusColor(state, context));

        // The buttons show only while the request waits on the current member.
        boolean canRespond = ("ReceiverMemberType".equals(memberType) && "WaitingOnReceiver".equals(state))
                || ("ManagerMemberType".equals(memberType) && "WaitingOnManager".equals(state));
        actions.setVisibility(canRespond ? View.VISIBLE : View.GONE);
    }

    private void respond(boolean accept) {
        if ("ManagerMemberType".equals(memberType)) {
            respondAsManager(accept);
        } else {
            respondAsReceiver(accept);
        }
    }

    /**
     * Asks for an optional message and hands it to the listener when Send is tapped; Cancel sends
     * nothing.
     */
    protected void promptForMessage(final MessageListener listener) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_request_message, null);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.request_details_message_title)
                .setView(view)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText messageText = (EditText) view.findViewById(R.id.request_message_edit_text);
                        listener.onMessageEntered(messageText.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Logs a response with the state it led to, and only whether a message was entered, never its
     * text.
     */
    protected void trackRequestAction(ShiftRequest shiftRequest, String message) {
        HashMap<String, String> props = new HashMap<>();
        props.put("TypeOfRequest", "HandOff".equals(shiftRequest.getType()) ? "Offer" : shiftRequest.getType());
        props.put("RequestState", shiftRequest.getState());
        props.put("Reason", (TextUtils.isEmpty(message) ? "FALSE" : "TRUE"));
        Analytics.getInstance().trackEventWithProperties("RespondToRequest", props);
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftRequestsDeleted event) {
        for (ShiftRequest deleted : event.getShiftRequests()) {
            if (TextUtils.equals(deleted.getId(), requestId)) {
                EventBus.getDefault().post(new UIEvent(41, requestId));
                break;
            }
        }
    }
}
