package ols.microsoft.com.shiftr.network.commands;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;

/**
 * Uploads a picture file, sent as base64, and answers with the picture's url and, for a profile
 * picture, the updated user.
 */
public class UploadPicture {

    public static class JsonRequest {
        public String picture;
        public boolean isProfilePicture;

        /**
         * Reads the file at picturePath. A file that cannot be read leaves picture null.
         */
        public JsonRequest(String picturePath, boolean isProfilePicture) {
            this.isProfilePicture = isProfilePicture;
            try {
                this.picture = Base64.encodeToString(CreateMessage.readBytes(new FileInputStream(picturePath)), Base64.NO_WRAP);
            } catch (IOException e) {
                Logger.log("Failed to read picture " + picturePath + ": " + e.getMessage(), 1);
            }
        }
    }

    public static class JsonResponse {
        public UserResponse user;
        public String pictureUrl;
    }
}
