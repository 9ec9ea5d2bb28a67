// Stand-in for the ad SDK, which no registry here serves: serves no ads.
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
