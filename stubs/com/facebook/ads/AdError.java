// Stand-in for the Audience Network SDK's ad error (ad services are not rebuilt here).
package com.facebook.ads;

/**
 * This stub has no getters, unlike the SDK's getErrorCode and getErrorMessage.
 */
public class AdError {

    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
