/*
 * Static helpers carry out actions on a single conversation: mute for a chosen length, unmute,
 * archive, rename through a dialog, and leave. Each one posts feedback on the default EventBus,
 * logs an analytics event, and hands the change to DataService with a callback. Mute and unmute
 * report completion to the caller before the service replies, and report again if the service
 * fails. Archive, rename and leave show a blocking progress view before the call and hide it in
 * both the success and failure callbacks, so every reply removes it.
 */
package ols.microsoft.com.shiftr.ratings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;

import java.util.Date;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.Conversation;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks.ShiftCallback;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks.ResultCallback;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks.VoidCallback;
import ols.microsoft.com.shiftr.service.DataService;

public class ConversationActions {

    /**
     * Mute and unmute invoke this right after posting their snackbar, and a second time from the
     * service failure callback, so the caller can re-read conversation state.
     */
    public interface CompletionCallback {
        void onComplete();
    }

    /**
     * Builds one label per entry of the hours array, so the clicked index maps straight back to a
     * duration.
     */
    public static void showMuteDialog(final Context context, final DataService dataService,
                                      final String conversationId,
                                      final CompletionCallback callback) {
        final Resources resources = context.getResources();
        final int[] muteLengthHours = resources.getIntArray(R.array.mute_length_hours);
        final int muteIndefinite = resources.getInteger(R.integer.mute_indefinite);

        String[] muteLengthsNames = new String[muteLengthHours.length];
        for (int i = 0; i < muteLengthHours.length; i++) {
            int lengthHours = muteLengthHours[i];
            // The resource integer is a marker for the indefinite entry. Every other entry gets a
            // pluralized hours label, for example 8 selects the plural form for quantity 8.
            if (lengthHours != muteIndefinite) {
                muteLengthsNames[i] = resources.getQuantityString(R.plurals.time_hours, lengthHours,
                        lengthHours);
            } else {
                muteLengthsNames[i] = context.getString(R.string.mute_dialog_indefinite);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.mute_dialog_prompt))
                .setItems(muteLengthsNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The index comes from the same array the labels were built from, so the
                        // two stay aligned as long as neither is reordered.
                        final int muteHours = muteLengthHours[which];

                        boolean indefinite = false;
                        Date muteEnd = null;
                        if (muteHours == muteIndefinite) {
                            indefinite = true;
                        } else {
                            // The long literal makes the product long-typed, so large hour counts
                            // do not overflow int. For example, 8 hours places the end 28,800,000
                            // ms after now.
                            muteEnd = new Date(new Date().getTime() + (muteHours * (60 * 60 * 1000L)));
                        }

                        String message;
                        // muteEnd stays null only on the indefinite path, so both conditions lead
                        // to the same branch.
                        if (indefinite || muteEnd == null) {
                            message = context.getString(R.string.mute_message_indefinite);
                        } else {
                            String endTime = DateUtils.formatDateTime(context, muteEnd.getTime(),
                                    DateUtils.FORMAT_SHOW_TIME);
                            message = context.getString(R.string.mute_message, endTime);
                        }

                        EventBus.getDefault().post(new UIEvent.ShowSnackbar(message));

                        // Converts hours to minutes with int arithmetic, so 8 hours logs "480".
                        // The indefinite entry logs its marker value times 60.
                        Analytics.getInstance().logEventWithProperty("MuteConversation",
                                "DurationInMinutes", Long.toString(muteHours * 60));

                        // Completion is reported before the service call, so the caller can update
                        // optimistically without waiting for the reply.
                        if (callback != null) {
                            callback.onComplete();
                        }

                        // Passes the indefinite flag and end time. The slot that
                        // archiveConversation fills with true is null here.
                        dataService.updateConversationSettings(conversationId, indefinite, null, muteEnd,
                                new VoidCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // Nothing to refresh on success
                                    }

                                    @Override
                                    public void onFailure() {
                                        // A failed update reports completion a second time, so the
                                        // caller can refresh back to the stored state.
                                        if (callback != null) {
                                            callback.onComplete();
                                        }
                                    }
                                });
                    }
                });
        builder.create().show();
    }

    /**
     * Unmutes by clearing the indefinite flag and setting the end to the epoch, a time already in
     * the past.
     */
    public static void unmuteConversation(Context context, DataService dataService,
                                          final String conversationId,
                                          final CompletionCallback callback) {
        EventBus.getDefault().post(new UIEvent.ShowSnackbar(context.getString(R.string.unmute_message)));

        Analytics.getInstance().logEvent("UnmuteConversation");

        if (callback != null) {
            callback.onComplete();
        }
        dataService.updateConversationSettings(conversationId, false, null, new Date(0L),
                new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        // Nothing to refresh on success
                    }

                    @Override
                    public void onFailure() {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                });
    }

    /**
     * Brackets the settings update with blocking progress events. Only the archive slot is set,
     * and the mute slots are null.
     */
    public static void archiveConversation(DataService dataService, String conversationId) {
        EventBus.getDefault().post(new UIEvent.ShowBlockingProgressView());

        Analytics.getInstance().logEvent("ArchiveConversation");

        dataService.updateConversationSettings(conversationId, null, true, null,
                new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());

                        // The UIEvent with code 94 and no payload is posted only after a
                        // successful update, after the progress view is hidden.
                        EventBus.getDefault().post(new UIEvent(94, null));
                    }

                    @Override
                    public void onFailure() {
                        EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                    }
                });
    }

    /**
     * Opens a title editor with the soft keyboard forced visible. The service is called only when
     * Done is pressed with non-empty text.
     */
    public static void showChangeTitleDialog(Activity activity, final DataService dataService,
                                             final String conversationId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Get the layout inflater
        final LayoutInflater inflater = activity.getLayoutInflater();

        // The parent is null because the view is handed to the dialog, not attached to a
        // container.
        final View view = inflater.inflate(R.layout.dialog_change_conversation_title, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The field is looked up when the button is clicked, so its current text
                        // is read at that moment.
                        EditText title =
                                (EditText) view.findViewById(
                                        R.id.conversation_title_edit_text);
                        String newTitle = title.getText().toString();
                        // Empty text is silently ignored and no event is posted. Whitespace-only
                        // text has non-zero length, so it passes this check.
                        if (!TextUtils.isEmpty(newTitle)) {
                            Analytics.getInstance()
                                    .logEvent("ChangeTitleOfConversation");

                            EventBus.getDefault().post(new UIEvent.ShowBlockingProgressView());

                            dataService.updateConversationTitle(conversationId, newTitle,
                                    new ShiftCallback() {
                                        @Override
                                        public void onSuccess(Conversation correctedData) {

                                            EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());

                                            // The update event is posted only on success, after
                                            // the progress view is hidden, and it carries the
                                            // conversation id.
                                            EventBus.getDefault().post(
                                                    new GlobalEvent.ConversationUpdated(
                                                            conversationId, false));
                                        }

                                        @Override
                                        public void onFailure() {
                                            EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                                        }
                                    });
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        Dialog dialog = builder.create();
        // Asks the window to show the keyboard as soon as the dialog appears, so the user can type
        // at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Same progress and analytics pattern as archiving, but the work goes through
     * leaveConversation with a ResultCallback.
     */
    public static void leaveConversation(DataService dataService, String conversationId) {
        EventBus.getDefault().post(new UIEvent.ShowBlockingProgressView());

        Analytics.getInstance().logEvent("LeaveConversation");

        dataService.leaveConversation(conversationId,
                new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());

                        // The UIEvent with code 91 is posted only after a successful leave.
                        EventBus.getDefault().post(new UIEvent(91, null));
                    }

                    @Override
                    public void onFailure() {
                        EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                    }
                });
    }
}
