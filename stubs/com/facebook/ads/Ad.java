// Stand-in for the Audience Network SDK's ad type (ad services are not rebuilt here).
package com.facebook.ads;

/**
 * Declares no methods in this stub, unlike the SDK's Ad interface.
 */
public interface Ad {
}
