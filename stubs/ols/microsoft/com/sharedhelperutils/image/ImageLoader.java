// Stands in for the maker's shared helper library (sharedhelperutils): loads pictures from URLs into
// image views through Glide.
package ols.microsoft.com.sharedhelperutils.image;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageLoader {

    public ImageLoader() {
    }

    /**
     * Loads the picture at url into the view, replacing what it showed. An empty url clears the
     * view.
     */
    public void loadImage(String url, ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            Glide.clear(imageView);
            imageView.setImageDrawable(null);
        } else {
            Glide.with(imageView.getContext()).load(url).dontAnimate().into(imageView);
        }
    }
}
