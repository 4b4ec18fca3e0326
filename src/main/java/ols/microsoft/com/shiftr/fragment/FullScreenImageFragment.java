/*
 * Shows one image from a URL full screen with a dismiss button. newInstance stores the URL in the
 * fragment arguments. onViewCreated binds the views, shows a blocking progress view and loads the
 * image as a bitmap with Glide. Its listener hides the progress view on success or failure and
 * posts a generic network error event on failure. The dismiss button acts as a back press, and
 * onCreate lets the screen follow the user's rotation setting.
 */
package ols.microsoft.com.shiftr.fragment;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.event.ErrorEvent;
import ols.microsoft.com.shiftr.view.BlockingProgressView;
import ols.microsoft.com.shiftr.view.FontTextView;

public class FullScreenImageFragment extends ProgressFragment {
    private FontTextView dismissButton;
    private BlockingProgressView progressView;
    private ImageView imageView;
    /**
     * Read from the arguments in onViewCreated and also used as the Glide cache signature.
     */
    String imageUrl;

    public static ProgressFragment newInstance(String url) {
        ProgressFragment fragment = attachArguments(new FullScreenImageFragment());

        // Writes into the bundle set by attachArguments, so that bundle must already exist.
        Bundle args = fragment.getArguments();
        args.putString("imageUrlKey", url);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this screen rotate with the user's setting, whatever orientation the activity had
        // asked for before.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_fullscreen_image, container, false);
        setHasOptionsMenu(false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dismissButton = (FontTextView) view.findViewById(R.id.fullscreen_image_dismiss_button);
        progressView = (BlockingProgressView) view.findViewById(R.id.fullscreen_image_blocking_progress);
        progressView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
        imageView = (ImageView) view.findViewById(R.id.fullscreen_image_view);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the activity's back handling, the same as the system back
                // key.
                getActivity().onBackPressed();
            }
        });

        // Shown before the load starts. The success and failure callbacks both hide it.
        progressView.show();

        imageUrl = getArguments().getString("imageUrlKey");
        Glide.with(getContext()).load(imageUrl).asBitmap().placeholder(android.R.drawable.spinner_background).dontAnimate().listener(new com.bumptech.glide.request.RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                org.greenrobot.eventbus.EventBus.getDefault()
                        .post(new ErrorEvent.GenericError(R.string.generic_internet_error_message, true));
                progressView.hide();
                // Returning false lets Glide go on with its default handling of the target, so the
                // listener only adds the error event and hides the progress view.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                progressView.hide();
                return false;
            }
        }).signature(new com.bumptech.glide.signature.StringSignature(imageUrl)).into(imageView);
    }

    @Override
    protected boolean usesEventBus() {
        return false;
    }

    @Override
    protected boolean requiresTeamData() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "FullScreenImageScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}
