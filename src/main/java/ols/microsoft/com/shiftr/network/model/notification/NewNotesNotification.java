package ols.microsoft.com.shiftr.network.model.notification;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.NoteResponse;

/**
 * Payload of a new_notes notification. Either list may be absent.
 */
public class NewNotesNotification {
    public List<NoteResponse> publishedNotes;
    public List<NoteResponse> unpublishedNotes;
}
