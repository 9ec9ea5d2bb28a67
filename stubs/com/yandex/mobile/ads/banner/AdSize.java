// Stand-in for the ad SDK, which no registry here serves: serves no ads.
package com.yandex.mobile.ads.banner;

public final class AdSize {
    private AdSize() {}

    public static AdSize inlineSize(int width, int maxHeight) {
        return new AdSize();
    }
}
