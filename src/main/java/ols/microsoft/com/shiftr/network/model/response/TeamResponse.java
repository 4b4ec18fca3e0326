package ols.microsoft.com.shiftr.network.model.response;

import java.io.Serializable;

/**
 * A team; the files of the team live at fileStorageUrl.
 */
public class TeamResponse implements Serializable {
    public String id;
    public String tenantId;
    public String name;
    public String fileStorageUrl;
    public String fileStorageId;
}
