/*
 * Keeps a local copy of a second SQLite database bundled in the app assets, copying the asset only
 * when the device file is absent or lacks the FAVORITES table. The constructor runs that check and
 * copy once, as soon as the helper is built. Unlike the other helper, there is no update flag and
 * onUpgrade is empty, so an existing valid file is kept across version changes rather than
 * replaced by the asset.
 */
package belvarel.vitaly.zakonpolice.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class UserSqlite(private val mContext: Context) : SQLiteOpenHelper(mContext, DB_NAME, null, DB_VERSION) {
    init {
        // Copies only on a missing or invalid file; an existing file with FAVORITES is never
        // overwritten.
        if (!checkDatabase()) {
            copyDatabase()
        }
    }

    /**
     * Копирует базу данных в директорию устройства из папки assets
     */
    private fun copyDatabase() {
        try {
            // Opening first creates the file and its folder so the byte copy has a target.
            readableDatabase
            val file = mContext.getDatabasePath(DB_NAME)
            copyDatabase(file)
        } catch (e: Exception) {
            Log.e("ZKUPK", "Ошибка копирования файла базы данных - $DB_NAME", e)
        }
    }

    /**
     * Проверяет, существует ли БД и содержит ли она нужную таблицу
     * @return true, если БД существует и корректна, иначе false
     */
    private fun checkDatabase(): Boolean {
        val file = mContext.getDatabasePath(DB_NAME)
        return file.exists() && checkCorrect()
    }

    private fun checkCorrect(): Boolean {
        try {
            val readableDatabase = readableDatabase
            val cursor = readableDatabase.rawQuery("SELECT * FROM sqlite_master where type='table'", arrayOf())
            val tables = ArrayList<String>()
            if (cursor.count > 0) {
                cursor.moveToFirst()
                do {
                    tables.add(cursor.getString(cursor.getColumnIndexOrThrow("name")))
                } while (cursor.moveToNext())
            }
            cursor.close()
            readableDatabase.close()
            // True only when FAVORITES is among the listed table names.
            return tables.contains(CHECK_TABLE)
        } catch (e: Exception) {
            Log.e("ZKUPK", "checkCorrect", e)

        }
        // Reached when opening or querying threw, so the caller treats the file as invalid and
        // copies the asset.
        return false
    }

    /**
     * Копирует базу из папки assets вместо локальной БД
     * Выполняется путем копирования потока байтов.
     * @param dbFile путь к файлу базы данных
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun copyDatabase(dbFile: File) {
        mContext.assets.open(DB_NAME).use { input ->
            FileOutputStream(dbFile).use { output: OutputStream ->
                val buffer = ByteArray(1024)
                // read returns -1 at end of stream, ending the loop.
                var length = input.read(buffer)
                while (length > 0) {
                    output.write(buffer, 0, length)
                    length = input.read(buffer)
                }

                output.flush()
            }
        }
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
    }

    /**
     * Left empty, so changing DB_VERSION neither alters nor replaces the stored data.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        private const val DB_NAME = "fz_police_user.db"
        private const val DB_VERSION = 1
        private const val CHECK_TABLE = "FAVORITES"
    }
}
