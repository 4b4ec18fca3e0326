package ols.microsoft.com.shiftr.image;

import ols.microsoft.com.sharedhelperutils.image.ImageLoader;

/**
 * Holds the one image loader that the app's picture views share.
 */
public class ImageLoaders {

    private static ImageLoader defaultLoader;

    /**
     * Creates the loader on first use and returns the same instance afterwards.
     */
    public static synchronized ImageLoader getDefault() {
        if (defaultLoader == null) {
            defaultLoader = new ImageLoader();
        }
        return defaultLoader;
    }
}
