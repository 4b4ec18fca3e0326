/*
 * Links tags to the members that hold them, one row per pair, turning server tag responses into
 * rows keyed by the tag id followed by the member id. Each row loads its Tag lazily through the
 * DaoSession its DAO attaches, so getTag works only after setDaoSession has been given a non-null
 * session.
 */
package microsoft.com.shiftr.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.TagResponse;

import org.greenrobot.greendao.DaoException;

/**
 * Join row for one tag held by one member. Its key is built by joinKeys.
 */
public class TagToMember {

    /**
     * Equality and hashing use only this key; fromTagResponse sets it to joinKeys(tagId,
     * memberId).
     */
    private String primaryKey;
    private String tagId;
    private String memberId;

    private transient DaoSession daoSession;
    private transient TagToMemberDao tagToMemberDao;

    private Tag tag;
    /**
     * The tagId that tag was last loaded for; getTag loads again when this is still null or
     * differs from tagId.
     */
    private transient String tag__resolvedKey;

    public TagToMember() {
    }

    public TagToMember(String primaryKey, String tagId, String memberId) {
        this.primaryKey = primaryKey;
        this.tagId = tagId;
        this.memberId = memberId;
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the row, after which getTag throws as soon as it needs to load.
        this.tagToMemberDao = daoSession != null ? daoSession.getTagToMemberDao() : null;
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

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    /** To-one relationship, resolved on first access. */
    public Tag getTag() {
        String __key = this.tagId;
        if (tag__resolvedKey == null || tag__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // A tag id with no stored Tag leaves tag null, yet the resolved key still records the
            // id, so later calls return null without loading again while tagId holds the same
            // String.
            Tag tagNew = daoSession.getTagDao().load(__key);
            // The loaded tag and the key it was loaded for are written together under this row's
            // lock.
            synchronized (this) {
                tag = tagNew;
                tag__resolvedKey = __key;
            }
        }
        return tag;
    }

    /**
     * Two rows linking the same tag and member are equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof TagToMember && TextUtils.equals(primaryKey, ((TagToMember) obj).primaryKey);
    }

    @Override
    public int hashCode() {
        // Hash from the key alone, matching equals; a null key hashes to 0.
        return primaryKey != null ? primaryKey.hashCode() : 0;
    }

    public static List<TagToMember> fromResponses(List<TagResponse> responses) {
        List<TagToMember> tagToMembers = new ArrayList<>();
        // A null list gives an empty list; each response adds one row per member it lists, in
        // order.
        if (responses != null) {
            for (TagResponse response : responses) {
                tagToMembers.addAll(fromTagResponse(response));
            }
        }
        return tagToMembers;
    }

    /**
     * One row per member id of the tag; a tag without members gives none.
     */
    public static List<TagToMember> fromTagResponse(TagResponse response) {
        List<TagToMember> tagToMembers = new ArrayList<>();
        if (response.memberIds != null) {
            for (String memberId : response.memberIds) {
                // Example: tag "t1" with members "m1" and "m2" gives rows keyed "t1m1" and "t1m2".
                tagToMembers.add(new TagToMember(joinKeys(response.id, memberId), response.id, memberId));
            }
        }
        return tagToMembers;
    }

    // Composite field helpers
    public static String joinKeys(String tagId, String memberId) {
        // Plain concatenation with no separator, tag id first: joinKeys("t1", "m1") is "t1m1".
        return tagId + memberId;
    }
}
