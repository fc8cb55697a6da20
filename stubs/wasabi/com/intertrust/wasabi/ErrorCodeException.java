/*
 * Plain stand-in for the proprietary Wasabi DRM SDK (see Runtime): the error it reports.
 */
package com.intertrust.wasabi;

public class ErrorCodeException extends Exception {

    private final int mErrorCode;
    private final ErrorCodeExplanation mExplanation;

    public ErrorCodeException(int errorCode, String message, ErrorCodeExplanation explanation) {
        super(message);
        mErrorCode = errorCode;
        mExplanation = explanation;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public ErrorCodeExplanation getExplanation() {
        return mExplanation;
    }
}
