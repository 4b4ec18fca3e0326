/*
 * Builds a fresh in-memory database under Robolectric and stores two members with working shifts,
 * an absence and breaks. It then checks the per-member minute sums that sumMinutesByMember
 * returns. All times are fixed on one UTC day, so durations do not depend on the device's time
 * zone.
 */
package ols.microsoft.com.shiftr.task;

import android.app.Application;

import org.greenrobot.greendao.database.Database;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import microsoft.com.shiftr.model.DaoMaster;
import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftBreak;

import static org.junit.Assert.assertEquals;

/**
 * The worked minutes per member that the request detail compares: working shifts less their
 * unpaid breaks, summed per member id; other shift types count nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShiftCountTaskTest {

    @Test
    public void sumsWorkedMinutesPerMember() {
        Application application = RuntimeEnvironment.getApplication();
        // A null name gives an in-memory SQLite database, so each run starts empty.
        Database db = new DaoMaster.DevOpenHelper(application, null, null).getWritableDb();
        DaoSession session = new DaoMaster(db).newSession();

        session.getMemberDao().insert(member("alice"));
        session.getMemberDao().insert(member("bob"));
        // 09:00-17:30 less an unpaid 30 minute break, plus 10:00-14:00
        session.getShiftDao().insert(shift("s1", "alice", "Working", 9, 0, 17, 30));
        session.getShiftBreakDao().insert(new ShiftBreak("b1", 30, "Unpaid", at(12, 0), "s1"));
        session.getShiftDao().insert(shift("s2", "alice", "Working", 10, 0, 14, 0));
        // 08:00-12:00 with a paid break, and a day off
        session.getShiftDao().insert(shift("s3", "bob", "Working", 8, 0, 12, 0));
        session.getShiftBreakDao().insert(new ShiftBreak("b2", 15, "Paid", at(10, 0), "s3"));
        session.getShiftDao().insert(shift("s4", "bob", "Absence", 13, 0, 17, 0));

        List<Shift> shifts = session.getShiftDao().loadAll();
        // The task is built with null because only sumMinutesByMember is called.
        HashMap<String, Integer> counts = new ShiftCountTask(null).sumMinutesByMember(shifts);

        // Bob still gets an entry, so each member with a working shift appears once.
        assertEquals(2, counts.size());
        // 09:00–17:30 is 510 minutes. Taking off the unpaid 30 leaves 480, and 10:00–14:00 adds
        // 240, for 720.
        assertEquals(Integer.valueOf(480 + 240), counts.get("alice"));
        // 08:00–12:00 is 240. The paid 15-minute break is not subtracted, and the absence adds
        // nothing.
        assertEquals(Integer.valueOf(240), counts.get("bob"));
    }

    private static Member member(String id) {
        return new Member(id, "tenant", id, id, id, null, null, id + "@contoso.com", "Active", null, 0, false, "team", "user-" + id);
    }

    private static Shift shift(String id, String memberId, String type, int startHour, int startMinute, int endHour, int endMinute) {
        // Only the type, the start, the end, the state and the member id vary. The member id ties
        // the shift to the sum's key.
        return new Shift(id, "tenant", type, null, at(startHour, startMinute), at(endHour, endMinute), null, null, null,
                "Active", memberId, "team", null);
    }

    private static Date at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes seconds and milliseconds, so every duration comes out in whole minutes.
        calendar.clear();
        calendar.set(2024, Calendar.MAY, 13, hour, minute);
        return calendar.getTime();
    }
}
