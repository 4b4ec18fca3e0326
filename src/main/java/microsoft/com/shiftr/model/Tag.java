/*
 * Holds one tag record: the server, tenant and team ids, a state, a name and an eTag. fromResponse
 * and fromResponses build tags from TagResponse network objects, and joinNames turns a list of
 * tags into one display string through DateHelper.joinList. The DAO session arrives through
 * setDaoSession and is kept out of serialization.
 */
package microsoft.com.shiftr.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.TagResponse;
import ols.microsoft.com.shiftr.ratings.DateHelper;

/**
 * A tag of the team, shown as a member's position. Members hold tags through TagToMember rows and
 * shifts carry them through TagToShift rows.
 */
public class Tag {

    private String serverId;
    private String tenantId;
    private String state;
    private String name;
    private String eTag;
    private String teamId;

    private transient DaoSession daoSession;
    private transient TagDao tagDao;

    public Tag() {
    }

    public Tag(String serverId, String tenantId, String state, String name, String eTag, String teamId) {
        this.serverId = serverId;
        this.tenantId = tenantId;
        this.state = state;
        this.name = name;
        this.eTag = eTag;
        this.teamId = teamId;
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears the DAO reference.
        this.tagDao = daoSession != null ? daoSession.getTagDao() : null;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public static List<Tag> fromResponses(List<TagResponse> responses) {
        List<Tag> tags = new ArrayList<>();
        // A null list gives an empty list, not null. Each element goes through fromResponse in
        // order, so the result has the same size and order as the input.
        if (responses != null) {
            for (TagResponse response : responses) {
                tags.add(fromResponse(response));
            }
        }
        return tags;
    }

    public static Tag fromResponse(TagResponse response) {
        // Fields are copied one to one, with response.id becoming serverId; a null response throws
        // a NullPointerException.
        return new Tag(response.id, response.tenantId, response.state, response.name, response.eTag, response.teamId);
    }

    /**
     * The names of the tags joined into one line, such as "Cashier, Stocker". Tags without a name
     * are left out; no tags give "".
     */
    public static String joinNames(List<Tag> tags, Context context) {
        List<String> names = new ArrayList<>();
        if (tags != null) {
            for (Tag tag : tags) {
                // TextUtils.isEmpty skips names that are null or have no characters; tags named
                // "Cashier", null and "Stocker" pass two names, in that order.
                if (!TextUtils.isEmpty(tag.getName())) {
                    names.add(tag.getName());
                }
            }
        }
        // The false flag and the context are passed through unchanged to DateHelper.joinList,
        // which builds the text.
        return DateHelper.joinList(names, false, context);
    }
}
