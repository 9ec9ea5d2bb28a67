/*
 * Robolectric tests cover two MainActivity paths: a missing REVISION row, and leaving through the
 * back button. The first test empties REVISION through DataSqlite after one launch, then checks
 * that a second launch shows the load error in appChangeName. The second test checks that back
 * asks before leaving by default, and that with EXIT_PREF set, back must be pressed twice.
 */
package belvarel.vitaly.zakonpolice.activities

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.database.DataSqlite
import belvarel.vitaly.zakonpolice.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityBackAndRevisionTest {

    @Test
    fun missingRevisionRowShowsLoadError() {
        val first = launch(MainActivity::class.java)
        // The database is opened after a first launch and closed before the second, so the second
        // start reads the emptied table.
        val db = DataSqlite(first.applicationContext).writableDatabase
        db.execSQL("DELETE FROM REVISION")
        db.close()
        assertEquals("ошибка загрузки данных", launch(MainActivity::class.java).findViewById<TextView>(R.id.appChangeName).text.toString())
    }

    @Test
    fun backAsksBeforeExitOrWantsTwoPressesWhenSet() {
        val main = launch(MainActivity::class.java)
        main.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(main.isFinishing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The activity finishes only after the positive button is clicked and the main looper has
        // run a pass.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)

        // commit() writes at once, so the next launch reads EXIT_PREF as true.
        main.getSharedPreferences("SharedPref", 0).edit().putBoolean("EXIT_PREF", true).commit()
        val twice = launch(MainActivity::class.java)
        twice.onBackPressed()
        assertEquals("Нажмите снова, чтобы выйти", ShadowToast.getTextOfLatestToast())
        assertFalse(twice.isFinishing)
        twice.onBackPressed()
        assertTrue(twice.isFinishing)
    }
}
