/*
 * isAdsTime answers true at most once per minute. A true answer stamps the current time under
 * "SAVE_ADS_INTERVAL", and that stamp is then moved back by hand to test both sides of the minute.
 */
package belvarel.vitaly.zakonpolice.services

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AdsTimeTest {

    @Test
    fun adsAreDueAtMostOncePerMinute() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(isAdsTime(app))
        // The first call had no stamp and set one, so an immediate second call is false.
        assertFalse(isAdsTime(app))
        setSharedPrefLong("SAVE_ADS_INTERVAL", Date().time - 30_000, app)
        // A stamp 30 s old is inside the minute, so the answer is still false.
        assertFalse(isAdsTime(app))
        setSharedPrefLong("SAVE_ADS_INTERVAL", Date().time - 61_000, app)
        assertTrue(isAdsTime(app))
        // A stamp 61 s old is due; that call restamps, so the next one is false again.
        assertFalse(isAdsTime(app))
    }
}
