// Stand-in for the Audience Network SDK's ad error (ad services are not rebuilt here).
package com.facebook.ads;

public class c {

    public static final int NO_FILL = 1001;

    private final int code;
    private final String message;

    public c(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
