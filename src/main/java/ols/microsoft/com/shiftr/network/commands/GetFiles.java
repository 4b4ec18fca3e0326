package ols.microsoft.com.shiftr.network.commands;

import ols.microsoft.com.shiftr.network.model.response.FileResponse;

/**
 * The root folder of the team's file storage, with its children.
 */
public class GetFiles {

    public static class JsonResponse {
        public FileResponse value;
    }
}
