/*
 * Checks that each card of the about screen starts the expected intent. These are a mail through a
 * chooser, a store link or a complaint mail after the rate dialog, the product screen, and view
 * intents for the fixed links. Started intents are taken from the activity's queue in order, so
 * each click must be matched by one started() call.
 */
package belvarel.vitaly.zakonpolice.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.launch
import belvarel.vitaly.zakonpolice.next
import belvarel.vitaly.zakonpolice.onlyBrowserOpens
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    /**
     * Each call takes one entry off the started-intent queue.
     */
    private fun started(about: AboutActivity): Intent = shadowOf(about).nextStartedActivity

    /**
     * Checks the chooser's wrapped send intent (mail MIME type and a single recipient) and returns
     * it so the subject can be checked.
     */
    private fun mail(chooser: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("message/rfc822", mail.type)
        assertEquals(listOf("developer@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        return mail
    }

    /**
     * Opens the rate dialog from its card and presses one button; positive leads to the store and
     * neutral to a mail.
     */
    private fun rate(about: AboutActivity, button: Int) {
        about.findViewById<View>(R.id.rateCard).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // The rate card is blocked against repeated taps for a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun cardsStartMailRatingAppsAndLinks() {
        // Reaches the about screen through the main screen's menu, as a user would.
        val main = launch(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.action_about)
        val about = next<AboutActivity>(main)

        about.findViewById<View>(R.id.emailCard).performClick()
        assertEquals("Сообщение, Закон о полиции, версия - 2.2.6", mail(started(about)).getStringExtra(Intent.EXTRA_SUBJECT))
        // Waits out the click block before the next card is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        rate(about, DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=belvarel.vitaly.zakonpolice", started(about).dataString)
        // The neutral answer starts a mail with a different subject instead of a store link.
        rate(about, DialogInterface.BUTTON_NEUTRAL)
        assertEquals("Приложение не понравилось, Закон о полиции, версия - 2.2.6",
            mail(started(about)).getStringExtra(Intent.EXTRA_SUBJECT))

        about.findViewById<View>(R.id.anotherCard).performClick()
        assertEquals(ProductActivity::class.java.name, started(about).component!!.className)
        // Each link card starts a plain ACTION_VIEW on its fixed address.
        for ((card, link) in listOf(R.id.privacyCard to "https://example.com/privacy",
                R.id.pravoCard to "http://pravo.gov.ru",
                R.id.developerCard to "https://play.google.com/store/apps/developer?id=example")) {
            about.findViewById<View>(card).performClick()
            val view = started(about)
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(link, view.dataString)
        }
    }

    @Test
    fun rateFallsBackToWebLinkWithoutMarketApp() {
        val about = launch(AboutActivity::class.java)
        val web = "https://play.google.com/store/apps/details?id=belvarel.vitaly.zakonpolice"
        // Only the browser resolves the web link, so the market intent finds no activity and the
        // positive answer falls back to the web address.
        onlyBrowserOpens(about, web)

        rate(about, DialogInterface.BUTTON_POSITIVE)
        assertEquals(web, started(about).dataString)
    }
}
