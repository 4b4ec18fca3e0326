package ols.microsoft.com.shiftr.network.model.response;

import java.util.List;

/**
 * A tag (position) of the team with the ids of the members that hold it.
 */
public class TagResponse {
    public String id;
    public String tenantId;
    public String teamId;
    public String name;
    public String state;
    public String eTag;
    public List<String> memberIds;
}
