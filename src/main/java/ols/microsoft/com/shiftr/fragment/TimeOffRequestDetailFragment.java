/*
 * Shows one time-off request, adding a view for the time-off reason to the shared request detail
 * screen. newInstance stores the request id in the arguments. showRequest fills the base fields
 * first and then the reason, while the context is alive. Only manager responses are handled: the
 * manager enters a message, a blocking progress view covers the service call, and on success the
 * action is tracked and the returned request is shown again.
 */
package ols.microsoft.com.shiftr.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks.RequestMessageCallback;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.ShiftRequest;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.view.TimeOffReasonTypeView;

public class TimeOffRequestDetailFragment extends BaseRequestDetailFragment {
    /**
     * Found in the view returned by the base onCreateView; that layout must contain
     * request_details_reason_type.
     */
    protected TimeOffReasonTypeView timeOffReasonTypeView;

    public static ProgressFragment newInstance(String requestId) {
        ProgressFragment fragment = new TimeOffRequestDetailFragment();
        Bundle args = new Bundle();
        args.putString("requestIdKey", requestId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout; this subclass only adds the reason view lookup.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        timeOffReasonTypeView =
                (TimeOffReasonTypeView) view.findViewById(R.id.request_details_reason_type);

        return view;
    }

    @Override
    protected void showRequest(ShiftRequest request) {
        // The base fields are drawn first. The reason is skipped if the context is gone, since
        // this also runs from the service callback after a response.
        super.showRequest(request);

        if (DateHelper.isContextAlive(getContext())) {
            // Show stuff that is specific to time off.
            timeOffReasonTypeView.showReasonType(getContext(), request.getTimeOffReason());
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_time_off_request_detail;
    }

    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    @Override
    public String getScreenName() {
        return "TimeOffRequestDetailScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }

    /**
     * Receivers are not expected to respond to time off, so this only logs a message and sends
     * nothing.
     */
    @Override
    protected void respondAsReceiver(boolean approve) {
        // Shouldn't get in here for this type.
        Logger.log("Time off request should not allow receiver accept or decline", 1);
    }

    @Override
    protected void respondAsManager(final boolean approve) {
        promptForMessage(new MessageListener() {
            @Override
            public void onMessageEntered(final String message) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new UIEvent.ShowBlockingProgressView());
                // Each callback posts HideBlockingProgressView to pair with the show posted above.
                dataService.respondToRequest(request, message, approve, new RequestMessageCallback() {
                    @Override
                    public void onSuccess(ShiftRequest request, String updatedShiftId) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                        trackRequestAction(request, message);
                        // Uses the request returned by the service, which shadows the field of the
                        // same name.
                        showRequest(request);
                    }

                    @Override
                    public void onFailure() {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                    }
                });
            }
        });
    }
}
