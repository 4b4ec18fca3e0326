/*
 * Totals worked minutes per member id for one list of shifts. doInBackground does the summing on a
 * background thread, and onPostExecute passes the map to a CountsCallback on the main thread.
 */
package ols.microsoft.com.shiftr.task;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.List;

import ols.microsoft.com.shiftr.callback.Callbacks;
import microsoft.com.shiftr.model.Shift;

public class ShiftCountTask extends AsyncTask<List<Shift>, Integer, HashMap<String, Integer>> {

    Callbacks.CountsCallback callback;

    @Override
    protected HashMap<String, Integer> doInBackground(List<Shift>... params) {
        return sumMinutesByMember(params);
    }

    @Override
    protected void onPostExecute(HashMap<String, Integer> counts) {
        deliverResult(counts);
    }

    protected void deliverResult(HashMap<String, Integer> counts) {
        callback.onCountsReady(counts);

    }

    public ShiftCountTask(Callbacks.CountsCallback callback)  {
        this.callback = callback;
    }

    // Sums the worked minutes of the shifts per member id
    protected HashMap<String, Integer> sumMinutesByMember(List<Shift>... shiftLists) {
        ols.microsoft.com.sharedhelperutils.logging.Logger.assertTrue("Must pass in exactly one list", shiftLists.length == 1, 1);
        // Only the first list is summed; any later ones are not read.
        List<Shift> shiftList = shiftLists[0];
        HashMap<String, Integer> minutesByMember = new HashMap<>();

        for (Shift shift:shiftList) {
            Integer workedMinutes = shift.getWorkedMinutes();
            String memberId = shift.getMember().getId();
            Integer memberMinutes  = minutesByMember.get(memberId);
            // The first shift of a member stores its minutes and later shifts add to them. For
            // example, shifts of 240 and 180 minutes for id "a" give {"a": 420}. A null
            // worked-minutes value is stored for a member's first shift, but unboxing it throws
            // when another shift of that member is added.
            minutesByMember.put(memberId, memberMinutes == null ? workedMinutes : memberMinutes + workedMinutes);
        }
        return minutesByMember;
    }
}
