/*
 * Static helpers for attachment files kept in a download directory on external storage.
 * deleteAttachments builds each file's path from getDownloadDirectory and getFileName and removes
 * the file if it exists. getMimeType maps an attachment type name to the MIME type used for it.
 */
package ols.microsoft.com.shiftr.ratings;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import microsoft.com.shiftr.model.SharedFile;

public class FileUtils {

    public static void deleteAttachments(final Context context, final String filesDirectory, final List<SharedFile> attachments) {
        // A null list does nothing, and attachments whose file is not on disk are skipped.
        if (attachments != null) {
            for (final SharedFile sharedFile : attachments) {
                final String directory = getDownloadDirectory(context, filesDirectory);
                final String fileName = getFileName(sharedFile);
                final File toDelete = new File(directory, fileName);
                if (toDelete.exists()) {
                    toDelete.delete();
                }
            }
        }
    }

    private static String getFileName(final SharedFile sharedFile) {
        // Office documents are looked up as a PDF under the name without its extension, and all other files
        // under their raw name.
        return sharedFile.isConvertibleToPdf() ? DateHelper.removeExtension(sharedFile.getName()) + ".pdf" : sharedFile.getName();
    }

    private static String getDownloadDirectory(final Context context, final String localDir) {
        // The format resource is filled with the external storage root, the short app name and
        // localDir, in that order.
        return context.getString(R.string.file_download_directory, Environment.getExternalStorageDirectory(), context.getString(R.string.app_name_short), localDir);
    }

    public static String getMimeType(final String fileType) {
        String mimeType;
        // Switching on a null String throws NullPointerException, so fileType must not be null.
        switch (fileType) {
            // Office types map to PDF, matching getFileName, which stores them under a .pdf name.
            case "Word":
            case "Excel":
            case "Powerpoint":
            case "Pdf":
                mimeType = "application/pdf";
                break;
            case "Video":
                mimeType = "video/*";
                break;
            case "Audio":
                mimeType = "audio/*";
                break;
            default:
                // Unknown types are reported and yield null, which callers must handle.
                Logger.fail("Unsupported file type found during MIME detection: " + fileType, 1);
                mimeType = null;
                break;
        }

        return mimeType;
    }

}
