package ols.microsoft.com.shiftr.network.model.notification;

import ols.microsoft.com.shiftr.network.model.response.NoteResponse;

/**
 * Payload shared by the new_note, note_updated and note_deleted notifications.
 */
public class BaseNoteNotification {
    public NoteResponse note;
    public boolean isNotePublished;
}
