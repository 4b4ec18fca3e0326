/*
 * Removes repeated request ids, labels each request as in progress or done on a background thread,
 * and returns the pending ones followed by the closed ones. The result goes through a
 * RequestListCallback on the main thread.
 */
package ols.microsoft.com.shiftr.task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.Callbacks;
import microsoft.com.shiftr.model.ShiftRequest;
import ols.microsoft.com.shiftr.ratings.Logger;

public class ShiftRequestBucketTask extends AsyncTask<List<ShiftRequest>, Integer, List<ShiftRequest>> {
    protected Context context;
    protected Callbacks.RequestListCallback callback;
    protected String header;
    protected boolean showDone;

    @Override
    protected List<ShiftRequest> doInBackground(List<ShiftRequest>... params) {
        return bucketRequests(params);
    }

    @Override
    protected void onPostExecute(List<ShiftRequest> requests) {
        deliverResult(requests);
    }

    public ShiftRequestBucketTask (Context context, String header, boolean showDone, Callbacks.RequestListCallback callback) {
        this.context = context;
        this.header = header;
        this.showDone = showDone;
        this.callback = callback;
        Logger.logError("BucketSimilarShiftRequests", "Starting to Bucket Similar Shift Requests");
    }

    protected List<ShiftRequest> bucketRequests(List<ShiftRequest>... items) {
        // The input order is kept within each bucket, so a list the caller sorted stays sorted
        // inside both groups.
        List<ShiftRequest> sortedList = items[0];
        List<ShiftRequest> returnList = new ArrayList<>();
        List<ShiftRequest> tempList = new ArrayList<>();

        // The header texts are read from the Context while the task runs in the background.
        String pendingHeader = context.getString(R.string.shift_request_list_in_progress_header);
        String endedHeader = context.getString(R.string.shift_request_list_done_header);

        HashSet<String> idSet = new HashSet<>();

        for(ShiftRequest request : sortedList) {
            // HashSet.add returns false for an id already seen, so only the first request with
            // each id is kept. For example, ids [a, b, a] keep the first a and b.
            if(idSet.add(request.getId())) {

                String state = request.getState();

                // Closed states are checked first, so a state in both sets counts as closed. A
                // state in neither set goes to fail and is left out of the result.
                if (ShiftRequest.closedStates.contains(state)) {
                    // setLabel changes the caller's request objects in place rather than copies.
                    request.setLabel(endedHeader);
                    tempList.add(request);
                } else if (ShiftRequest.pendingStates.contains(state)) {
                    request.setLabel(pendingHeader);
                    returnList.add(request);
                } else {
                    ols.microsoft.com.sharedhelperutils.logging.Logger.fail("Unhandled ShiftRequestState:" + state, 2);
                }
            }
        }
        // Pending requests first, then closed ones
        returnList.addAll(tempList);

        return returnList;
    }

    protected void deliverResult(List<ShiftRequest> groupItems) {
        callback.onLoaded(groupItems);
    }
}
