package ols.microsoft.com.shiftr.ratings;

import java.io.Serializable;

/**
 * A snackbar to show on the next screen, carried in an intent extra. An action id of -1 means the
 * snackbar has no action of its own.
 */
public class SnackbarOptions implements Serializable {

    private String message;
    private boolean indefinite;
    private String actionText;
    private int actionId = -1;
    private String actionData;

    public SnackbarOptions(String message, boolean indefinite) {
        this.message = message;
        this.indefinite = indefinite;
    }

    public String getMessage() {
        return message;
    }

    public boolean isIndefinite() {
        return indefinite;
    }

    public String getActionText() {
        return actionText;
    }

    public int getActionId() {
        return actionId;
    }

    public String getActionData() {
        return actionData;
    }
}
