/*
 * A Robolectric test checks the home screen's title, its revision line, and the dot on the changes
 * button. The dot appears once start-up work runs and goes when the changes list opens. It stays
 * hidden on a later start.
 */
package belvarel.vitaly.zakonpolice.activities

import android.view.View
import android.widget.TextView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.idleUntil
import belvarel.vitaly.zakonpolice.launch
import belvarel.vitaly.zakonpolice.next
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun homeShowsRevisionAndChangesDotClearsWhenChangesOpen() {
        val main = launch(MainActivity::class.java)
        assertEquals("ФЗ «О полиции»", main.findViewById<TextView>(R.id.appBigName).text.toString())
        assertTrue(main.findViewById<TextView>(R.id.appChangeName).text.startsWith("(с последними изменениями от "))

        val dot = main.findViewById<View>(R.id.updateCircle)
        // The dot is set after start, so it is waited for rather than read at once.
        idleUntil { dot.visibility == View.VISIBLE }
        main.findViewById<View>(R.id.updatesBottom).performClick()
        assertEquals(View.GONE, dot.visibility)
        assertTrue(next<LinksActivity>(main) is LinksActivity)

        // The stored date now matches, so a new start shows no dot.
        val again = launch(MainActivity::class.java)
        // The pause and the idle pass come before the read, so the dot reflects the new start's
        // work and not only its first layout.
        Thread.sleep(300)
        idleUntil { true }
        assertEquals(View.GONE, again.findViewById<View>(R.id.updateCircle).visibility)
    }
}
