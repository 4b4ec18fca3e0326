// Stands in for the maker's shared helper library (sharedhelperutils): makes files for new pictures
// and scales a picture down into a JPEG file.
package ols.microsoft.com.sharedhelperutils.image;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageResizer {

    /**
     * Creates a new empty JPEG file named after the current time in the folder, under the app's
     * external pictures directory (Environment.DIRECTORY_PICTURES) when useExternalStorage, else
     * under its files directory. mediaType is the kind of file; 1, a picture, is the only kind made.
     * Returns null when the folder or the file can't be created.
     */
    public static File createImageFile(Context context, int mediaType, boolean useExternalStorage, String folderName) {
        File root = useExternalStorage ? context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) : context.getFilesDir();
        if (root == null) {
            return null;
        }
        File folder = new File(root, folderName);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(folder, "IMG_" + timeStamp + ".jpg");
        try {
            return file.createNewFile() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Decodes the picture at uri, scales it down (keeping its proportions) to fit maxWidth by
     * maxHeight, and writes it as a JPEG of the given quality (0-100) to a new file in the cache
     * directory. A picture that already fits keeps its size. Returns the file's path.
     *
     * @throws FileNotFoundException when the uri can't be opened or decoded, or the file can't be
     *                               written
     */
    public static String resizeImage(Activity activity, Uri uri, int maxWidth, int maxHeight, int quality) throws FileNotFoundException {
        ContentResolver resolver = activity.getContentResolver();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(resolver, uri, bounds);

        // Decode at the largest power-of-two reduction that still covers the target size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth
                && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(resolver, uri, options);
        if (bitmap == null) {
            throw new FileNotFoundException("Not a picture: " + uri);
        }

        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)),
                    true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }

        File file = new File(activity.getCacheDir(), "resized_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            throw new FileNotFoundException("Could not write " + file + ": " + e.getMessage());
        } finally {
            bitmap.recycle();
        }
        return file.getAbsolutePath();
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // Nothing was written, so a failed close loses nothing.
            }
        }
    }
}
