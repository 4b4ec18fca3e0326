package ols.microsoft.com.shiftr.service;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import microsoft.com.shiftr.model.SharedFile;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.ratings.Logger;
import okhttp3.ResponseBody;

/**
 * Writes a downloaded file body to its local file off the main thread. Progress goes to the
 * callback as a fraction from 0 to 1. The result is the number of bytes written, or -1 when the
 * write failed; a failed or cancelled write leaves no partial file behind, because a stored file
 * is reused without downloading it again.
 */
class FileDownloadTask extends AsyncTask<Void, Double, Integer> {
    private final SharedFile fileObject;
    private final File file;
    private final ResponseBody body;
    private final Callbacks.DownloadCallback callback;

    /**
     * The context is not kept, so a running task does not hold on to the service.
     */
    FileDownloadTask(Context context, SharedFile fileObject, File file, ResponseBody body, Callbacks.DownloadCallback callback) {
        this.fileObject = fileObject;
        this.file = file;
        this.body = body;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        long total = body.contentLength();
        int written = 0;
        byte[] buffer = new byte[8192];
        File directory = file.getParentFile();
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            Logger.logError("ShiftrService", "Could not create download directory " + directory);
            body.close();
            return -1;
        }

        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (isCancelled()) {
                    break;
                }
                out.write(buffer, 0, count);
                written += count;
                if (total > 0) {
                    publishProgress((double) written / total);
                }
            }
        } catch (IOException e) {
            Logger.logError("ShiftrService", "Writing the downloaded file failed: " + e.getMessage());
            written = -1;
        } finally {
            body.close();
        }

        if (written < 0 || isCancelled()) {
            file.delete();
        }
        return written;
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        if (callback != null) {
            callback.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer written) {
        if (callback == null) {
            return;
        }
        if (written < 0) {
            callback.onError(null);
        } else {
            callback.onDownloaded(fileObject, file);
        }
    }
}
