// Stand-in for the Ogury SDK's error (com.ogury.core.OguryError; the Ogury SDK is not served): an error code.
package com.ogury.core;

public class OguryError {
    private final int errorCode;

    public OguryError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
