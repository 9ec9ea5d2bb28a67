/*
 * Keeps a local copy of the SQLite database bundled in the app assets, copying the asset over the
 * device file when that file is absent, lacks the REVISION table, or has an older version. The
 * constructor does the whole check and copy once, as soon as the helper is built, so later callers
 * open the copied file. The schema callbacks never create tables; onUpgrade only raises a flag
 * that the constructor reads after the check.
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

class DataSqlite(private val mContext : Context) : SQLiteOpenHelper(mContext, DB_NAME, null, DB_VERSION) {
    /**
     * Set to true by onUpgrade while checkCorrect opens the database; cleared after the copy
     * attempt.
     */
    private var needUpdate = false

    init {
        // Order matters: checkDatabase opens the database first, which may run onUpgrade and set
        // needUpdate before it is read here.
        if (!checkDatabase() || needUpdate) {
            copyDatabase()
        }
    }

    /**
     * Копирует базу данных в директорию устройства из папки assets
     */
    private fun copyDatabase() {
        try {
            // Opening creates the database file and its folder so FileOutputStream can write
            // there; for a new file onCreate runs and adds nothing.
            readableDatabase
            val file = mContext.getDatabasePath(DB_NAME)
            copyDatabase(file)
        } catch (e: Exception) {
            Log.e("ZKUPK", "Ошибка копирования файла базы данных - $DB_NAME", e)
        } finally {
            // Runs whether the copy worked or threw, so a failed copy is not retried by this
            // instance.
            if (needUpdate) {
                needUpdate = false
            }
        }
    }

    /**
     * Проверяет, существует ли БД и содержит ли она нужную таблицу
     * @return true, если БД существует и корректна, иначе false
     */
    private fun checkDatabase(): Boolean {
        val file = mContext.getDatabasePath(DB_NAME)
        return file.exists() &&  checkCorrect()
    }

    private fun checkCorrect(): Boolean {
        var checkResult = false
        try {
            val readableDatabase = readableDatabase
            // Lists every table in the file; the version check inside readableDatabase happens
            // before this query.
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
            // False when the table is missing; also stays false if opening or querying threw.
            checkResult = tables.contains(CHECK_TABLE)
        } catch (e: Exception) {
            Log.e("ZKKOAP", "checkCorrect", e)
        }
        return checkResult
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
                // read returns -1 at end of stream, which stops the loop.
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

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Example: a file stored at version 14 opened with DB_VERSION 15 sets needUpdate, so the
        // asset replaces the local file.
        if (newVersion > oldVersion) {
            needUpdate = true
        }
    }

    companion object {
        private const val DB_NAME = "zakon_police.db"
        /**
         * Raising this number makes existing installs take the asset copy again on next launch.
         */
        private const val DB_VERSION =  15
        private const val CHECK_TABLE = "REVISION"
    }
}
