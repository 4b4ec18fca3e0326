package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.Date;

import microsoft.com.shiftr.model.DaoMaster;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftRequest;
import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.HomeActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the request screens' tests share: the server's requests and the way to a request's screen. */
abstract class ShiftRequestTestBase extends AppTestBase {
    static final String TEAM = "api/tenants/TNT_contoso/teams/TEAM_bakery/";

    /** The member's first working shift on the server. */
    protected JsonObject shiftOf(String memberId) throws IOException {
        JsonObject first = null;
        for (JsonElement element : api("alice@contoso.com", TEAM + "shifts?startTime=2000-01-01T00:00:00.000Z&endTime=2100-01-01T00:00:00.000Z", null).getAsJsonArray("publishedShifts")) {
            JsonObject shift = element.getAsJsonObject();
            if (memberId.equals(shift.get("memberId").getAsString()) && "Working".equals(shift.get("shiftType").getAsString())
                    && (first == null || shift.get("startTime").getAsString().compareTo(first.get("startTime").getAsString()) < 0)) {
                first = shift;
            }
        }
        return first;
    }

    /** Another member's device sends an offer (no other shift) or a swap; returns the request's id. */
    protected String sendRequest(String upn, String senderId, String receiverId, String shiftId, String otherShiftId) throws IOException {
        String body = "{\"senderMemberId\":\"" + senderId + "\",\"receiverMemberId\":\"" + receiverId + "\",\"senderShiftId\":\"" + shiftId
                + (otherShiftId == null ? "" : "\",\"receiverShiftId\":\"" + otherShiftId) + "\",\"message\":\"Can you take it?\"}";
        return api(upn, TEAM + "shiftRequests/createSwapHandoffShift", body).getAsJsonObject("shiftRequest").get("id").getAsString();
    }

    /** The request as the server holds it. */
    protected JsonObject serverRequest(String id) {
        try {
            return api("alice@contoso.com", TEAM + "shiftRequests/" + id, null).getAsJsonObject("shiftRequest");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in and opens the requests tab. */
    protected HomeActivity openInbox(String upn) {
        signInAndLoad(upn);
        return start(HomeActivity.class, HomeActivity.createIntent(app, 1));
    }

    /** Taps the request in the requests tab, scrolling to it; returns its detail screen once shown. */
    protected Activity open(HomeActivity home, String requestId) {
        final RecyclerView list = (RecyclerView) home.findViewById(R.id.request_list_recycler_view);
        final int[] position = {0};
        waitFor("the request in the list", () -> {
            if (row(list, requestId) != null) {
                return true;
            }
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                list.scrollToPosition(position[0]++ % list.getAdapter().getItemCount());
            }
            return false;
        });
        row(list, requestId).performClick();
        Activity detail = openOver(home);
        waitFor("the request shown", () -> text(detail, R.id.request_details_sender_name).length() > 0);
        return detail;
    }

    /** Android's part when an activity opens another: the next one starts, this one pauses and stops. */
    protected Activity openOver(Activity from) {
        waitFor("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        controller(from).pause();
        Activity next = startNext(from);
        controller(from).stop();
        return next;
    }

    /** Android's part when the activity on top has finished: the one under it comes back, the other goes. */
    protected void returnTo(Activity under, Activity closed) {
        assertTrue(closed.isFinishing());
        controller(closed).pause();
        controller(under).restart().start().resume();
        controller(closed).stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible row of the request in the requests list, or null. */
    protected static View row(RecyclerView list, String requestId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof ShiftRequest && requestId.equals(((ShiftRequest) tag).getId())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps accept or decline on a request's screen and sends the message in the dialog that asks for one. */
    protected void respond(Activity detail, boolean accept, String message) {
        detail.findViewById(accept ? R.id.request_details_accept_button : R.id.request_details_decline_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.request_message_edit_text)).setText(message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    protected void waitForState(String requestId, String state) {
        waitFor("the request " + state, () -> state.equals(serverRequest(requestId).get("state").getAsString()));
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    protected static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The shift as the device's database holds it. */
    protected Shift localShift(String id) {
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(app, app.getString(R.string.database_name), null).getWritableDatabase();
        return new DaoMaster(db).newSession().getShiftDao().load(id);
    }

    protected static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Taps the day in a calendar, moving the calendar to it first. */
    protected void tapDay(MaterialCalendarView calendar, Date date) {
        calendar.setCurrentDate(date);
        waitFor("a day view for " + date, () -> find(calendar, CalendarDay.from(date)) != null);
        find(calendar, CalendarDay.from(date)).performClick();
    }

    private static View find(View view, CalendarDay day) {
        if (view.getClass().getSimpleName().equals("DayView") && view.isShown()) {
            try {
                java.lang.reflect.Method getDate = view.getClass().getMethod("getDate");
                getDate.setAccessible(true);
                if (day.equals(getDate.invoke(view))) {
                    return view;
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), day);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
