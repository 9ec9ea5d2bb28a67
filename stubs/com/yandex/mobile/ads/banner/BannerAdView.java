// Stand-in for the ad SDK, which no registry here serves: an empty view that serves no ads.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import com.yandex.mobile.ads.common.AdRequest;

public class BannerAdView extends View {
    private String adUnitId;

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Empty body: the size is dropped, whereas the SDK's view lays out by it.
     */
    public void setAdSize(AdSize adSize) {}

    /** With no ad it takes no room, so the lists above it keep theirs. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    /** Loads nothing: the view stays empty. */
    public void loadAd(AdRequest adRequest) {}
}
