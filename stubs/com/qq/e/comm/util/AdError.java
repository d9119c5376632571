// Stand-in for the GDT ad SDK (com.qq.e): the SDK is not served by any registry here and the
// ad service is absent.
package com.qq.e.comm.util;

/**
 * Stand-in: an ad error code and message, as handed to the listeners.
 */
public class AdError {

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
