/*
 * Checks the order and the group labels that bucketRequests gives a list of requests. Robolectric
 * supplies the application, so the header strings resolve from resources.
 */
package ols.microsoft.com.shiftr.task;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import microsoft.com.shiftr.model.ShiftRequest;
import ols.microsoft.com.shiftr.R;

import static org.junit.Assert.assertEquals;

/**
 * The request list: pending requests first, then closed ones, each keeping its input order and
 * labelled with its group's header.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShiftRequestBucketTaskTest {

    @Test
    public void pendingRequestsComeFirstAndEachGroupIsLabelled() {
        Application application = RuntimeEnvironment.getApplication();
        ShiftRequest approved = request("approved", "ManagerApproved");
        ShiftRequest waitingOnManager = request("waitingOnManager", "WaitingOnManager");
        ShiftRequest declined = request("declined", "SenderDeclined");
        ShiftRequest waitingOnReceiver = request("waitingOnReceiver", "WaitingOnReceiver");

        // Nulls and false are enough here because only bucketRequests is called.
        List<ShiftRequest> result = new ShiftRequestBucketTask(application, null, false, null)
                .bucketRequests(Arrays.asList(approved, waitingOnManager, declined, waitingOnReceiver));

        // The input order is approved, waitingOnManager, declined, waitingOnReceiver. The two
        // Waiting states move ahead in their input order, followed by ManagerApproved then
        // SenderDeclined.
        assertEquals(Arrays.asList(waitingOnManager, waitingOnReceiver, approved, declined), result);
        // Labels are compared with the resources, not literal text, so editing the wording does
        // not break the test.
        String pending = application.getString(R.string.shift_request_list_in_progress_header);
        String done = application.getString(R.string.shift_request_list_done_header);
        assertEquals(pending, waitingOnManager.getLabel(application));
        assertEquals(pending, waitingOnReceiver.getLabel(application));
        assertEquals(done, approved.getLabel(application));
        assertEquals(done, declined.getLabel(application));
    }

    /**
     * Only the id and the state are set, so bucketing must need no other field.
     */
    private static ShiftRequest request(String id, String state) {
        ShiftRequest request = new ShiftRequest();
        request.setId(id);
        request.setState(state);
        return request;
    }
}
