/*
 * Builds rows the way the app does, from network response objects through the model's
 * fromResponse(s) helpers, and writes them with greenDAO into a new in-memory database per test.
 * It then clears the session cache and reads them back through queries and relation getters. Each
 * test stands alone: openDatabase and closeDatabase give it an empty schema, and times come from
 * at(), whole hours past one fixed origin.
 */
package microsoft.com.shiftr.model;

import android.app.Application;
import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.MemberReadResponse;
import ols.microsoft.com.shiftr.network.model.response.ShiftBreakResponse;
import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;
import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The greenDAO schema on Robolectric's SQLite: every table is created, and shifts, conversations
 * and shift requests are stored and read back with their related rows, through the queries the
 * service runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SchemaTest {

    /**
     * Fixed origin in epoch milliseconds; at(0) is the first day's start and at(24) the next
     * day's.
     */
    private static final long DAY_START = 1700000000000L;

    private Database db;
    private DaoSession session;

    @Before
    public void openDatabase() {
        // A null name opens an in-memory database.
        db = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), null, null).getWritableDb();
        // Every test starts from a new database and session, so no row is shared between tests.
        session = new DaoMaster(db).newSession();
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    @Test
    public void createsEveryTable() {
        // Each DAO's table must exist in sqlite_master and be empty; a missing table fails with
        // its name as the message.
        assertEquals(25, session.getAllDaos().size());
        for (AbstractDao<?, ?> dao : session.getAllDaos()) {
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{dao.getTablename()});
            try {
                assertTrue(dao.getTablename(), cursor.moveToFirst());
            } finally {
                cursor.close();
            }
            assertEquals(0, dao.count());
        }
    }

    @Test
    public void storesShiftWithBreaksAndTags() {
        // The tag that TAG_1 in tagIds points to; the shift's primary tag name is read back from
        // it through the link rows.
        session.getTagDao().insert(new Tag("TAG_1", "TNT_1", "Active", "Cashier", null, "TEAM_1"));
        ShiftResponse response = shiftResponse("SHFT_1", "MBER_1", 9, 17);
        ShiftBreakResponse lunch = new ShiftBreakResponse();
        lunch.id = "BRK_1";
        lunch.duration = 30;
        lunch.breakType = "Unpaid";
        lunch.startTime = at(12);
        response.breaks = Collections.singletonList(lunch);
        response.tagIds = Collections.singletonList("TAG_1");
        // SHFT_2 runs hours 33 to 41, on the second day, and SHFT_3 is another member's, so the
        // first-day query below must leave out both.
        List<ShiftResponse> responses = Arrays.asList(response, shiftResponse("SHFT_2", "MBER_1", 33, 41),
                shiftResponse("SHFT_3", "MBER_2", 9, 17));

        session.getShiftDao().insertOrReplaceInTx(Shift.fromResponses(responses, true));
        session.getShiftBreakDao().insertOrReplaceInTx(ShiftBreak.fromShiftResponses(responses));
        // Breaks and tag links are built from the same responses, so they point to the shifts
        // stored above.
        session.getTagToShiftDao().insertOrReplaceInTx(TagToShift.fromShiftResponses(responses));
        // Empties the session's identity cache, so the reads below come from SQLite and not from
        // the objects just inserted.
        session.clear();

        // The member's shifts that overlap the first day.
        List<Shift> shifts = session.getShiftDao().queryBuilder()
                .where(ShiftDao.Properties.EndTime.gt(at(0)),
                        ShiftDao.Properties.StartTime.lt(at(24)),
                        ShiftDao.Properties.State.eq("Active"),
                        ShiftDao.Properties.MemberId.eq("MBER_1"),
                        ShiftDao.Properties.Type.eq("Working"))
                .list();

        assertEquals(1, shifts.size());
        Shift shift = shifts.get(0);
        assertEquals("SHFT_1", shift.getId());
        assertEquals(at(9), shift.getStartTime());
        assertEquals(1, shift.getBreaks().size());
        // The shift spans 9 to 17, 480 minutes; less the 30-minute unpaid break that gives 450.
        assertEquals(450, shift.getWorkedMinutes());
        assertEquals("Cashier", shift.getPrimaryTagName());
    }

    @Test
    public void storesConversationWithItsUsers() {
        session.getUserDao().insertInTx(user("USER_1", "Ann"), user("USER_2", "Bob"), user("USER_3", "Cy"));
        session.getConversationDao().insert(new Conversation("CONV_1", "TNT_1", "Group", "Crew", true, at(8), at(9), null, false,
                "TEAM_1", "USER_1"));
        // One link row per user id, all three for CONV_1.
        session.getConversationToUserDao().insertInTx(ConversationToUser.fromUserIds("CONV_1", Arrays.asList("USER_1", "USER_2", "USER_3")));
        session.clear();

        Conversation conversation = session.getConversationDao().load("CONV_1");
        assertEquals(3, conversation.getConversationUsers().size());

        // The other participants, as the conversation's name is built from them.
        List<String> names = new ArrayList<>();
        for (User user : conversation.getUsers("USER_1")) {
            names.add(user.getDisplayName());
        }
        // Sorted so the check does not depend on the order the relation returns users in.
        Collections.sort(names);
        assertEquals(Arrays.asList("Bob", "Cy"), names);

        // Looks up one participant's link by user id and follows it to the user row.
        ConversationToUser link = conversation.getConversationToUser("USER_2");
        assertNotNull(link);
        assertEquals("Bob", link.getUser().getDisplayName());
    }

    @Test
    public void storesShiftRequestWithItsMembers() {
        session.getMemberDao().insertInTx(member("MBER_1", "Ann"), member("MBER_2", "Bob"));
        ShiftRequestResponse response = new ShiftRequestResponse();
        response.id = "SREQ_1";
        response.shiftRequestType = "Swap";
        response.state = "WaitingOnReceiver";
        response.lastModifiedTime = at(9);
        response.senderMemberId = "MBER_1";
        response.receiverMemberId = "MBER_2";
        MemberReadResponse read = new MemberReadResponse();
        read.memberId = "MBER_1";
        read.userLastReadTime = at(10);
        response.memberReads = Collections.singletonList(read);

        session.getShiftRequestDao().insert(ShiftRequest.fromResponse(response));
        session.getShiftRequestToMemberDao().insertInTx(ShiftRequestToMember.fromResponses(Collections.singletonList(response)));
        session.clear();

        // unique() expects at most one match; the sender and the type pick the request stored
        // above.
        ShiftRequest request = session.getShiftRequestDao().queryBuilder()
                .where(ShiftRequestDao.Properties.SenderMemberId.eq("MBER_1"), ShiftRequestDao.Properties.Type.eq("Swap"))
                .unique();
        assertEquals("Bob", request.getReceiverMember().getFirstName());
        assertEquals(1, session.getShiftRequestToMemberDao().queryBuilder()
                .where(ShiftRequestToMemberDao.Properties.ShiftRequestId.eq("SREQ_1")).count());
        // The sender read it after its last change; the receiver never did.
        assertFalse(request.isUnreadBy("MBER_1"));
        assertTrue(request.isUnreadBy("MBER_2"));
    }

    private static Date at(int hour) {
        // The long literal keeps the product in long arithmetic; at(33) is the origin plus
        // 118,800,000 ms.
        return new Date(DAY_START + hour * 3600000L);
    }

    private static ShiftResponse shiftResponse(String id, String memberId, int startHour, int endHour) {
        ShiftResponse response = new ShiftResponse();
        response.id = id;
        response.tenantId = "TNT_1";
        response.teamId = "TEAM_1";
        response.memberId = memberId;
        response.shiftType = "Working";
        response.state = "Active";
        response.startTime = at(startHour);
        response.endTime = at(endHour);
        return response;
    }

    private static User user(String id, String displayName) {
        // The display name is passed in two places; the conversation test reads it back with
        // getDisplayName.
        return new User(id, "TNT_1", displayName, displayName, null, null, null, null, null);
    }

    private static Member member(String id, String firstName) {
        // The first name is passed in two places; the request test reads it back with
        // getFirstName.
        return new Member(id, "TNT_1", firstName, firstName, null, null, null, null, "Active", null, 0, false, "TEAM_1", null);
    }
}
