package microsoft.com.shiftr.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.network.model.response.FileResponse;

/**
 * Model object for file item.
 */
public class SharedFile {
    private transient DaoSession session;

    private String id;

    /**
     * Never set from responses, because fromFileItem always passes null.
     */
    private String parentId;

    private String cTag;

    private String eTag;

    private String name;

    private String fileType;

    private Date createdDateTime;

    private Date lastModifiedDateTime;

    private Integer childrenCount;

    private String createdByName;

    private Integer size;

    private String webUrl;

    /**
     * Starts as false for every file built from a response.
     */
    private Boolean isNew;

    private transient SharedFileDao myDao;

    public SharedFile() {
    }

    public SharedFile(String id, String parentId, String cTag, String eTag, String name, String fileType, Date createdDateTime, Date lastModifiedDateTime, Integer childrenCount, String createdByName, Integer size, String webUrl, Boolean isNew) {
        this.id = id;
        this.parentId = parentId;
        this.cTag = cTag;
        this.eTag = eTag;
        this.name = name;
        this.fileType = fileType;
        this.createdDateTime = createdDateTime;
        this.lastModifiedDateTime = lastModifiedDateTime;
        this.childrenCount = childrenCount;
        this.createdByName = createdByName;
        this.size = size;
        this.webUrl = webUrl;
        this.isNew = isNew;
    }

    public void attach(DaoSession daoSession) {
        this.session = daoSession;
        myDao = daoSession != null ? daoSession.getSharedFileDao() : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentFolderId) {
        this.parentId = parentFolderId;
    }

    public String getCTag() {
        return cTag;
    }

    public void setCTag(String cTag) {
        this.cTag = cTag;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Date getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(Date createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public Date getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(Date lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public Integer getChildrenCount() {
        return childrenCount;
    }

    public void setChildrenCount(Integer childrenCount) {
        this.childrenCount = childrenCount;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public Boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(Boolean isNew) {
        this.isNew = isNew;
    }

    // Convenience FileType Checkers

    /**
     * @return true if this file is a URL
     */
    public boolean isUrl() {
        return TextUtils.equals(fileType, "Url");
    }

    /**
     * @return true if this file is an Image file
     */
    public boolean isImage() {
        return TextUtils.equals(fileType, "Image");
    }

    /**
     * @return true if this file is a Video file
     */
    public boolean isVideo() {
        return TextUtils.equals(fileType, "Video");
    }

    /**
     * @return true if this file is an Audio file
     */
    public boolean isAudio() {
        return TextUtils.equals(fileType, "Audio");
    }

    /**
     * @return true if this file is a generic file
     */
    public boolean isGeneric() {
        return TextUtils.equals(fileType, "Generic");
    }

    /**
     * @return true if this file is a PDF file
     */
    public boolean isPdf() {
        return TextUtils.equals(fileType, "Pdf");
    }

    /**
     * @return true if this file is an Office document
     */
    public boolean isConvertibleToPdf() {
        return (TextUtils.equals(fileType, "Word")
                || TextUtils.equals(fileType, "Excel")
                || TextUtils.equals(fileType, "Powerpoint"));
    }

    /**
     * @return true if this file opens only in a browser, as a OneNote notebook does
     */
    public boolean isWebOnly() {
        return TextUtils.equals(fileType, "OneNote");
    }

    /**
     * Static building method for SharedFile from FileItem Response.
     * @param response parent FileItem response to construct from.
     * @return a list of SharedFile object made from FileItem object.
     */
    public static List<SharedFile> fromResponse(FileResponse response) {
        List<SharedFile> files = new ArrayList<>();
        // A null response, or a response without children, gives an empty list.
        if (response == null || response.children == null) {
            return files;
        }

        // Folders are skipped before validation, so they are never reported. Invalid files are
        // logged and left out.
        for (FileResponse fileResponse : response.children) {
            // Get rid of folders
            if (!fileResponse.isFolder) {
                // Convert the files to SharedFile
                SharedFile file = SharedFile.fromFileItem(fileResponse);
                if (file != null) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private static SharedFile fromFileItem(FileResponse fileResponse) {
        // Invalid items are reported and yield null, which the caller drops.
        if (!isValidFile(fileResponse)) {
            Logger.fail("File validation failed", 2);
            return null;
        }

        // createdByName falls back to an empty string when creator details are missing.
        // downloadUrl is checked but not stored.
        return new SharedFile(
                fileResponse.id,
                null,
                fileResponse.cTag,
                fileResponse.eTag,
                fileResponse.name,
                fileResponse.fileType,
                fileResponse.createdDateTime,
                fileResponse.lastModifiedDateTime,
                fileResponse.childrenCount,
                (fileResponse.createdBy != null && fileResponse.createdBy.user != null)
                        ? fileResponse.createdBy.user.displayName : "",
                fileResponse.size,
                fileResponse.webUrl,
                false);
    }

    /**
     * && binds tighter than ||, so this reads isFolder || (webUrl and downloadUrl both non-empty).
     * A folder needs only an id and a name. A file with an empty downloadUrl fails.
     */
    private static boolean isValidFile(FileResponse response) {
        return response != null
                && !TextUtils.isEmpty(response.id)
                && !TextUtils.isEmpty(response.name)
                && (response.isFolder || !TextUtils.isEmpty(response.webUrl)
                    && !TextUtils.isEmpty(response.downloadUrl));
    }

    /**
     * Comparator to sort files by most recently modified first.
     *
     * @return Comparator that puts files present in most recently modified order.
     */
    public static Comparator<SharedFile> newestFirstComparator() {
        // Newest first: a file modified later sorts before one modified earlier. Null entries sort
        // last.
        return new Comparator<SharedFile>() {
            @Override
            public int compare(SharedFile shareFile1, SharedFile shareFile2) {
                if (shareFile1 == shareFile2) {
                    return 0;
                } else if (shareFile1 == null) {
                    return 1;
                } else if (shareFile2 == null) {
                    return -1;
                }

                Date lastModified1 = shareFile1.getLastModifiedDateTime();
                Date lastModified2 = shareFile2.getLastModifiedDateTime();
                // If date is the same, sort by name.
                if (lastModified1 == null || lastModified2 == null || lastModified1.compareTo(lastModified2) == 0) {
                    String name1 = shareFile1.getName();
                    String name2 = shareFile2.getName();
                    // A missing name on either side makes the pair equal.
                    if (name1 == null || name2 == null) {
                        return 0;
                    } else {
                        return name1.compareTo(name2);
                    }
                }

                // reverse order
                return lastModified2.compareTo(lastModified1);
            }
        };
    }

    /**
     * Utility method used to find the SharedFile object with matching id
     * @param files the list of files to search through
     * @param id id that matches the file
     * @return a sharedFile with matching id (only ids are matched), null if not found
     */
    public static SharedFile findById(final List<SharedFile> files, final String id) {
        // Linear scan that returns the first match. A null list, or a file with a null id, throws
        // NullPointerException. A null id argument never matches.
        for (SharedFile file : files) {
            if (file.getId().equals(id)) {
                return file;
            }
        }

        return null;
    }
}
