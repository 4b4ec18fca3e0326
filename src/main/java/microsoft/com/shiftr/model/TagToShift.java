package microsoft.com.shiftr.model;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

import org.greenrobot.greendao.DaoException;

/**
 * Join row for one tag carried by one shift. Its key is built by joinKeys.
 */
public class TagToShift {

    private String primaryKey;
    private String tagId;
    private String shiftId;

    private transient DaoSession daoSession;
    private transient TagToShiftDao tagToShiftDao;

    private Tag tag;
    private transient String tag__resolvedKey;

    public TagToShift() {
    }

    public TagToShift(String primaryKey, String tagId, String shiftId) {
        this.primaryKey = primaryKey;
        this.tagId = tagId;
        this.shiftId = shiftId;
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        this.tagToShiftDao = daoSession != null ? daoSession.getTagToShiftDao() : null;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getShiftId() {
        return shiftId;
    }

    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }

    /** To-one relationship, resolved on first access; a tag not stored yet is looked up again. */
    public Tag getTag() {
        String __key = this.tagId;
        if (tag == null || tag__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Tag tagNew = daoSession.getTagDao().load(__key);
            synchronized (this) {
                tag = tagNew;
                tag__resolvedKey = __key;
            }
        }
        return tag;
    }

    /**
     * Flattens the tag rows of all responses into one list. A null list gives an empty list.
     */
    public static List<TagToShift> fromShiftResponses(List<ShiftResponse> responses) {
        List<TagToShift> tagToShifts = new ArrayList<>();
        if (responses != null) {
            for (ShiftResponse response : responses) {
                tagToShifts.addAll(fromShiftResponse(response));
            }
        }
        return tagToShifts;
    }

    /**
     * One row per tag id of the shift; a shift without tags gives none.
     */
    public static List<TagToShift> fromShiftResponse(ShiftResponse response) {
        List<TagToShift> tagToShifts = new ArrayList<>();
        if (response.tagIds != null) {
            for (String tagId : response.tagIds) {
                tagToShifts.add(new TagToShift(joinKeys(tagId, response.id), tagId, response.id));
            }
        }
        return tagToShifts;
    }

    // Composite field helpers
    public static String joinKeys(String tagId, String shiftId) {
        return tagId + shiftId;
    }
}
