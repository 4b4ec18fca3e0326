package ols.microsoft.com.shiftr.network.commands;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.NoteResponse;
import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

/**
 * The published shifts and notes of a team in a date range.
 */
public class GetAllDataInDateRange {

    public static class JsonResponse {
        public List<NoteResponse> publishedNotes;
        public List<ShiftResponse> publishedShifts;
    }
}
