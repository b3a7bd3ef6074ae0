// Stand-in for the Audience Network SDK's interstitial listener (ad services are not rebuilt
// here): a(ad, error) failed, a(ad) loaded, b(ad) clicked, c(ad) impression, d(ad) shown,
// e(ad) dismissed.
package com.facebook.ads;

public interface j {

    void a(a ad, c error);

    void a(a ad);

    void b(a ad);

    void c(a ad);

    void d(a ad);

    void e(a ad);
}
