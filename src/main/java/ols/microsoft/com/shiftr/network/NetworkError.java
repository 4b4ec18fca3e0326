package ols.microsoft.com.shiftr.network;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.ErrorResponse;

/**
 * The error body the service sends with a failed call: a top-level error code and message, and
 * the detail errors below it.
 */
public class NetworkError {

    public Error error;

    public static class Error {
        public String code;
        public String message;
        public List<ErrorResponse> details;
    }

    public String getMessage() {
        return error == null ? null : error.message;
    }

    public String getErrorCode() {
        return error == null ? null : error.code;
    }

    /**
     * Matches the top-level code only.
     */
    public boolean hasTopLevelErrorCode(String errorCode) {
        return TextUtils.equals(getErrorCode(), errorCode);
    }

    /**
     * Matches the top-level code or the code of any detail error.
     */
    public boolean containsErrorCode(String errorCode) {
        if (hasTopLevelErrorCode(errorCode)) {
            return true;
        }
        for (ErrorResponse detail : getDetails()) {
            if (TextUtils.equals(detail.code, errorCode)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDebugAssert() {
        return containsErrorCode("DebugAssert");
    }

    public boolean isClientOutOfSync() {
        return containsErrorCode("ClientOutOfSync");
    }

    public boolean isClientStale() {
        return containsErrorCode("ClientStale");
    }

    /**
     * Never null: an error without details gives an empty list.
     */
    public List<ErrorResponse> getDetails() {
        if (error == null || error.details == null) {
            return new ArrayList<>();
        }
        return error.details;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("NetworkError ").append(getErrorCode()).append(": ").append(getMessage());
        for (ErrorResponse detail : getDetails()) {
            builder.append(" [").append(detail.code).append(": ").append(detail.message).append("]");
        }
        return builder.toString();
    }
}
