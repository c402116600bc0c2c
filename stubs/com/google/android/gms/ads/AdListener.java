// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here:
// no ad is ever requested from a network, loaded or shown.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
