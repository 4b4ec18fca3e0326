package ols.microsoft.com.shiftr.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.List;

import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Tag;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.sharedhelperutils.image.ImageResizer;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.BaseActivity;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.ProfilePhotoDialog;
import ols.microsoft.com.shiftr.view.ProfilePictureHeaderView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Displays information about the current signed in user.  Basic information like what team they're
 * on is shown, as well as a profile picture that may be modified if the user chooses.
 */
public class ProfileFragment extends ProgressFragment {

    // Picture Uri restored from the saved instance state. A new picture is only uploaded
    // when it differs from this one.
    private Uri pictureUri;

    private Member member;
    private TextView fullNameText;
    private TextView workAccountText;
    private TextView teamNameText;
    private TextView positionsText;
    private ProfilePictureHeaderView profilePictureHeader;
    private View cameraButton;
    private String pictureErrorMessage;

    public static ProgressFragment newInstance() {
        return attachArguments(new ProfileFragment());
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    @Override
    protected boolean requiresTeamData() {
        return false;
    }

    /**
     * Inflates the view that displays the profile.
     * @return View for the Profile screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View profileView = inflater.inflate(R.layout.fragment_profile_information, container, false);

        // The restored Uri marks the picture already handled. updateProfilePicture uploads only
        // when a different Uri arrives.
        if(savedInstanceState != null) {

            // Restore the profile picture Uri (if one was saved).
            String pictureUriString = savedInstanceState.getString("profilePictureKey");
            if (!TextUtils.isEmpty(pictureUriString)) {
                pictureUri = Uri.parse(pictureUriString);
            }
        }

        // Resolved up front, so the upload error callback only reads a field.
        pictureErrorMessage = getString(R.string.error_changing_profile_picture);

        fullNameText = (TextView) profileView.findViewById(R.id.profile_full_name);
        workAccountText = (TextView) profileView.findViewById(R.id.profile_work_account);
        teamNameText = (TextView) profileView.findViewById(R.id.profile_team_name);
        positionsText = (TextView) profileView.findViewById(R.id.profile_positions);
        profilePictureHeader = (ProfilePictureHeaderView) profileView.findViewById(R.id.profile_picture_container);
        cameraButton = profileView.findViewById(R.id.profile_camera_button);

        return profileView;
    }


    @Override
    public void onDataReady() {
        super.onDataReady();

        final User user = SessionManager.getInstance().getCurrentUser();
        final Context context = getContext();
        member = dataService.getCurrentMember(true);

        // Without a member, the signed-in user's name and a "no teams" text are shown instead.
        if (member != null) {
            fullNameText.setText(member.getFullName(context));
            teamNameText.setText(member.getTeam().getName());
        } else {
            fullNameText.setText(user.getFullName(context));
            teamNameText.setText(getString(R.string.profile_no_teams));
        }
        // An empty or null UPN is shown as an empty string.
        workAccountText.setText(TextUtils.isEmpty(user.mUpn) ? "" : user.mUpn);

        // Positions come from the member's tags. An empty or null tag list, or no member at all,
        // shows the same "no positions" text.
        if (member != null) {
            List<Tag> tags = dataService.getTagsForMember(member.getId());
            if (tags != null && !tags.isEmpty()) {
                positionsText.setText(Tag.joinNames(tags, context));
            } else {
                positionsText.setText(getString(R.string.profile_no_positions));
            }
        } else {
            positionsText.setText(getString(R.string.profile_no_positions));
        }

        // Allow the user to change the profile photo if the current user is a Member.
        if (member != null) {
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.getInstance().logEvent("ChangeProfilePicture");
                    ProfilePhotoDialog.show(context);
                }
            });
        }
        // Runs on every data refresh. The activity's current picture Uri goes to
        // updateProfilePicture, which decides whether to upload, reuse or clear the picture.
        updateProfilePicture(((BaseActivity)getActivity()).consumeCurrentPictureUri());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is stored when no Uri is known. The restore path treats a missing or empty
        // string as no picture.
        if (pictureUri != null) {
            outState.putString("profilePictureKey", pictureUri.toString());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ITagsModified event) {
        // Any tag change refreshes the whole screen, because positions are built from tags.
        onDataReady();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.MemberUpdated event) {
        Member modifiedMember = event.getMember();
        // Refreshes only when the updated member equals the one on screen.
        if (modifiedMember != null && modifiedMember.equals(member)) {
            onDataReady();
        }
    }

    /**
     * Tries to find the member in the list of modified members to refresh with the latest details.
     * @param event Event containing a list of modified members.
     */
    @Subscribe
    public void onEvent(GlobalEvent.MembersUpdated event) {
        // indexOf uses Member equality and returns -1 when the shown member is absent, so
        // unrelated updates are ignored.
        int memberIndexInList = event.getMembers().indexOf(member);
        if (memberIndexInList >= 0) {
            onDataReady();
        }
    }

    /**
     * Updates the user's profile picture.
     */
    private void updateProfilePicture(Uri uri) {
        // No profile picture available and none picked, resets the profile photo.
        if (uri == null && dataService.getProfilePictureUrl(true) == null) {
            // Without a profile picture URL or a new Uri the header is cleared.
            profilePictureHeader.setProfilePicture(null);
        } else if (uri != null && (pictureUri == null || !pictureUri.equals(uri))) {

            // Reached only with a non-null Uri that differs from pictureUri; a null pictureUri
            // counts as different.
            Resources res = getResources();

            // Resize profile picture.
            int desiredWidthAndHeight = res.getInteger(R.integer.picture_max_size);
            // The same value bounds both width and height, with JPEG compression also taken from
            // resources.
            String cropImagePath = null;
            try {
                cropImagePath = ImageResizer.resizeImage(getActivity(),
                        uri,
                        desiredWidthAndHeight,
                        desiredWidthAndHeight,
                        res.getInteger(R.integer.jpg_compress_amount));
            } catch (FileNotFoundException e) {
                Logger.logError("Picture URI FileNotFound", 1);
                e.printStackTrace();
                // Returns before the loading state is set, so the header is left as it was and
                // nothing is uploaded.
                return;
            }

            // Initiate the upload.
            profilePictureHeader.setIsLoading(true);
            // The loading state set just above is cleared in both callbacks, so the spinner cannot
            // stay on after either outcome.
            dataService.uploadProfilePicture(cropImagePath, true, new ServiceCallbacks.StringErrorCallback() {

                @Override
                public void onSuccess(String sasUri) {

                    profilePictureHeader.setProfilePicture(null);
                    profilePictureHeader.setIsLoading(false);
                }

                @Override
                public boolean onError(NetworkError error) {
                    boolean isHandled = false;

                    profilePictureHeader.setIsLoading(false);
                    // The snackbar is posted only when isAdded() holds. The return value reports whether
                    // the error was handled here, false otherwise.
                    if (isAdded()) {
                        EventBus.getDefault().post(new UIEvent.ShowSnackbar(pictureErrorMessage));
                        isHandled = true;
                    }

                    return isHandled;
                }
            });

        } else if (member != null) {

            // We'll update the user's profile picture here.
            profilePictureHeader.setProfilePicture(member);
        } else {

            // Not a member: there is no member picture to show.
            profilePictureHeader.setProfilePicture(null);
        }
    }

    @Override
    public String getScreenName() {
        return "Profile";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}
