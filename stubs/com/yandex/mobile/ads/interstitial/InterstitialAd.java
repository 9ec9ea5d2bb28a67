// Stand-in for the ad SDK, which no registry here serves: every load fails, so no ad is ever shown.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAd {
    private InterstitialAdEventListener listener;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setInterstitialAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        // Fails at once, inside loadAd, where the SDK reports asynchronously.
        if (listener != null) listener.onAdFailedToLoad(new AdRequestError("no ads are served"));
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {}
}
