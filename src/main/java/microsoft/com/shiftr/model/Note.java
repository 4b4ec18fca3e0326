/*
 * A database entity for a team note, built from network NoteResponse objects through fromResponses
 * and fromResponse. Identity is the id alone: equals and hashCode ignore text, times and state, so
 * two notes with the same id match in sets and maps. attach stores the DaoSession and its matching
 * DAO.
 */
package microsoft.com.shiftr.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.NoteResponse;

public class Note {
    private transient DaoSession session;

    private String id;

    private String tenantId;

    private String noteType;

    private Date startTime;

    private Date endTime;

    private String text;

    private String state;

    private String eTag;

    private String teamId;

    private transient NoteDao myDao;

    public Note() {
    }

    public Note(String id, String tenantId, String noteType, Date startTime, Date endTime, String text, String state, String eTag, String teamId) {
        this.id = id;
        this.tenantId = tenantId;
        this.noteType = noteType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
        this.state = state;
        this.eTag = eTag;
        this.teamId = teamId;
    }

    /**
     * A null session leaves myDao null as well.
     */
    public void attach(DaoSession daoSession) {
        this.session = daoSession;
        myDao = daoSession != null ? daoSession.getNoteDao() : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getNoteType() {
        return noteType;
    }

    public void setNoteType(String noteType) {
        this.noteType = noteType;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getText() {
        return text;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getETag() {
        return this.eTag;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getTeamId() {
        return this.teamId;
    }

    @Override
    public String toString() {
        // Returns the note text itself, which may be null.
        return text;
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two null ids as equal, so two notes without ids compare equal,
        // and any argument that is not a Note gives false.
        return o instanceof Note && TextUtils.equals(((Note) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which matches equals counting two null ids as equal.
        return id != null ? id.hashCode() : 0;
    }

    public static List<Note> fromResponses(List<NoteResponse> responses, boolean includeState) {
        List<Note> notes = new ArrayList<>();
        // A null list gives an empty list rather than null, and the output keeps the input order.
        if (responses != null) {
            for (NoteResponse response : responses) {
                // Each element goes straight to fromResponse, which reads its fields, so a null
                // element throws NullPointerException.
                notes.add(Note.fromResponse(response, includeState));
            }
        }
        return notes;
    }

    public static Note fromResponse(NoteResponse response, boolean includeState) {

        // includeState is passed on to response.getState, which produces the stored state; the
        // other fields are copied one to one.
        return new Note(
                response.id,
                response.tenantId,
                response.getNoteType(),
                response.startTime,
                response.endTime,
                response.text,
                response.getState(includeState),
                response.eTag,
                response.teamId
        );
    }
}
