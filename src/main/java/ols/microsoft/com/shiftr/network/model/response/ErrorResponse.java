package ols.microsoft.com.shiftr.network.model.response;

import java.util.List;

/**
 * An error the server answers with; details name the single faults.
 */
public class ErrorResponse {
    public String code;
    public String message;
    public String target;
    public List<ErrorResponse> details;
}
