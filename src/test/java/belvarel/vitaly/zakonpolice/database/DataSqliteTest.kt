/*
 * install writes a minimal zakon_police.db at a chosen user version, holding one old "Старая
 * редакция" revision. getDatabaseActual then shows whether the app kept that file or replaced it
 * with its own database.
 */
package belvarel.vitaly.zakonpolice.database

import android.database.sqlite.SQLiteDatabase
import belvarel.vitaly.zakonpolice.services.getDatabaseActual
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataSqliteTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun install(version: Int) {
        val file = app.getDatabasePath("zakon_police.db")
        file.parentFile!!.mkdirs()
        // Deleting first ensures each install starts from an empty file rather than adding to the
        // previous one.
        file.delete()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        db.execSQL("CREATE TABLE REVISION (_ID INTEGER PRIMARY KEY, NAME TEXT, SHORT_NAME TEXT, DATE_CHANGE TEXT, DATE_ENTER TEXT)")
        db.execSQL("INSERT INTO REVISION VALUES (1, 'Старая', 'Старая редакция', '2000-01-01 00:00:00', '2000-01-01 00:00:00')")
        // The version is stored in the file itself, and it alone decides whether the app replaces
        // the file.
        db.version = version
        db.close()
    }

    @Test
    fun installedDatabaseIsReplacedOnlyWhenItsVersionIsLower() {
        install(15)
        // Version 15 is not lower than the app's, so the old revision is kept.
        assertEquals("Старая редакция", getDatabaseActual(app)!!.shortName)

        install(14)
        // Version 14 is lower, so the file is replaced and the current revision "ФЗ «О полиции»"
        // is read.
        assertEquals("ФЗ «О полиции»", getDatabaseActual(app)!!.shortName)
        val db = DataSqlite(app).readableDatabase
        // The replacement database reports version 15.
        assertEquals(15, db.version)
        db.close()
    }
}
