package ols.microsoft.com.shiftr.network.commands;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

/**
 * The published shifts of a team in a date range.
 */
public class GetShifts {

    public static class JsonResponse {
        public List<ShiftResponse> publishedShifts;
    }
}
