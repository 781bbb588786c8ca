package com.norrevik.fabipda.restful;

/**
 * Failure of a REST call. statusCode is the HTTP code of a non-2xx answer and 0 when no answer
 * arrived; errorMessage is the text shown to the user.
 */
public class ApiException extends Exception {

    private int statusCode;
    private String errorMessage;

    /**
     * A transport failure: status 0 and the cause's message. Wrapping another ApiException keeps
     * its status code and error message.
     */
    public ApiException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        if (cause instanceof ApiException) {
            statusCode = ((ApiException) cause).getStatusCode();
            errorMessage = ((ApiException) cause).getErrorMessage();
        } else {
            statusCode = 0;
            errorMessage = cause == null ? null : cause.getMessage();
        }
    }

    public ApiException(String message, int statusCode, String errorMessage) {
        super(message);
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
