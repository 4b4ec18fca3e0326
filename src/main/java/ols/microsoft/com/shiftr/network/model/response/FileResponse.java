package ols.microsoft.com.shiftr.network.model.response;

import java.util.Date;
import java.util.List;

/**
 * A file or folder of the team's files; a folder lists its children.
 */
public class FileResponse {
    public String id;
    public String name;
    public boolean isFolder;
    public String cTag;
    public String eTag;
    public String fileType;
    public Date createdDateTime;
    public Date lastModifiedDateTime;
    public Integer childrenCount;
    public Integer size;
    public String webUrl;
    public String downloadUrl;
    public IdentitySet createdBy;
    public List<FileResponse> children;

    /**
     * Who made the file.
     */
    public static class IdentitySet {
        public Identity user;
    }

    public static class Identity {
        public String id;
        public String displayName;
    }
}
