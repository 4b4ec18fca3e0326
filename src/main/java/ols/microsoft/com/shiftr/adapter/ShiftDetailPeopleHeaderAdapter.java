/*
 * Reuses TeamShiftListAdapter as it is, passing every constructor argument straight through, and
 * only swaps the header layout for the shift detail people list header.
 */
package ols.microsoft.com.shiftr.adapter;

import android.content.Context;

import java.util.List;

import ols.microsoft.com.shiftr.R;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;

public class ShiftDetailPeopleHeaderAdapter extends TeamShiftListAdapter {

    public ShiftDetailPeopleHeaderAdapter(Context context, List<Shift> items, Member currentEmployee,
                          String teamTimeZoneId, boolean addExtraHeader, boolean addSummaryHeader,
                          boolean initSelectedItems) {

        super(context, items, currentEmployee, teamTimeZoneId, addExtraHeader, addSummaryHeader, initSelectedItems);
    }

    /**
     * This is the only override, so all other shift and header behavior comes from the parent.
     */
    @Override
    protected int getHeaderLayoutId() {
        return R.layout.view_holder_shift_detail_people_list_header;
    }
}
