/*
 * Checks that Shift.comparatorByMemberId puts the given member's shift ahead of another member's
 * shift that starts earlier.
 */
package microsoft.com.shiftr.model;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The order in which a member's lists show shifts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShiftTest {

    @Test
    public void theMembersOwnShiftsComeBeforeEarlierShiftsOfOthers() {
        // Starts at hour 9, an hour before SHFT_carols, so ordering by start time alone would put
        // it first.
        Shift others = shift("SHFT_bobs", "MBER_bob_bakery", 9);
        Shift own = shift("SHFT_carols", "MBER_carol_bakery", 10);
        List<Shift> shifts = new ArrayList<>(Arrays.asList(others, own));

        Collections.sort(shifts, Shift.comparatorByMemberId("MBER_carol_bakery"));

        assertEquals(Arrays.asList(own, others), shifts);
    }

    private static Shift shift(String id, String memberId, int hour) {
        Shift shift = new Shift();
        shift.setId(id);
        shift.setMemberId(memberId);
        // Only the id, the member and the start time are set; hours count from the epoch.
        shift.setStartTime(new Date(hour * 3600000L));
        return shift;
    }
}
