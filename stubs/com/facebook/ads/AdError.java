// Stand-in for Facebook Audience Network: an ad error.
package com.facebook.ads;

public class AdError {
    /**
     * Unlike the Audience Network class, this stub has no getters, so the code and message show
     * only through toString.
     */
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "AdError{" + errorCode + ", " + errorMessage + "}";
    }
}
