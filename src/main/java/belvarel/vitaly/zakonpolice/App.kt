/*
 * Sets up two SDKs once per process as the application starts: first the metrics library, with
 * location tracking and statistics sending turned off, then the mobile ads library. Each setup
 * runs in its own try block, so a failure in one is only logged and neither stops the other nor
 * crashes the app.
 */
package belvarel.vitaly.zakonpolice

import android.util.Log
import androidx.multidex.MultiDexApplication
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import com.yandex.mobile.ads.common.MobileAds

class App : MultiDexApplication() {

    companion object {
        private const val YANDEX_MOBILE_ADS_TAG = "YANDEX_MOBILE_ADS_TAG"
    }

    override fun onCreate() {

        super.onCreate()

        try {
            val configBuilder = YandexMetricaConfig.newConfigBuilder(getString(R.string.metric_yandex_id))
                .withLocationTracking(false)
                .withStatisticsSending(false)

            val config = configBuilder.build()
            YandexMetrica.activate(applicationContext, config)
            YandexMetrica.enableActivityAutoTracking(this)
            Log.d(YANDEX_MOBILE_ADS_TAG, "Yandex Metrica SDK initialized")
        } catch (e: Exception) {
            Log.d(YANDEX_MOBILE_ADS_TAG, "Yandex Metrica SDK error load")
        }

        try {
            // The lambda runs when initialization completes, so the success log can come after
            // onCreate has returned.
            MobileAds.initialize(this) {
                Log.d(YANDEX_MOBILE_ADS_TAG, "Yandex SDK initialized")
            }
        } catch (e: Exception) {
            Log.d(YANDEX_MOBILE_ADS_TAG, "Yandex SDK error load")
        }
    }

}
