/*
 * Reads articles, chapters, parts, linked documents and revision info from the DataSqlite
 * database, and keeps the user's favorites and notes in the UserSqlite database, offering both as
 * top-level functions that return model objects. Each function builds a new helper for the given
 * Context and opens its database. It runs raw SQL, copies cursor rows onto model fields by column
 * name, and closes the cursor and database in finally through perfectCloseDb, so no connection
 * outlives a call. Errors are caught and logged under the TISOHRANA tag with a numbered code, then
 * turned into a default: null, an empty or partly built list, a placeholder string or false.
 * Functions that combine both databases, such as getAllFavorites and getAllNotes, read the user
 * database first and then look up the matching articles by GUID in the data database.
 */
package belvarel.vitaly.zakonpolice.services

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.apache.commons.lang3.StringUtils
import org.jsoup.Jsoup
import org.jsoup.safety.Whitelist
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.ArticleShortClass
import belvarel.vitaly.zakonpolice.classes.ChapterShortClass
import belvarel.vitaly.zakonpolice.classes.ContentClass
import belvarel.vitaly.zakonpolice.classes.FavoriteClass
import belvarel.vitaly.zakonpolice.classes.FilterClass
import belvarel.vitaly.zakonpolice.classes.LinkClass
import belvarel.vitaly.zakonpolice.classes.NoteClass
import belvarel.vitaly.zakonpolice.classes.NoteComparator
import belvarel.vitaly.zakonpolice.classes.RevisionClass
import belvarel.vitaly.zakonpolice.classes.SearchClass
import belvarel.vitaly.zakonpolice.database.DataSqlite
import belvarel.vitaly.zakonpolice.database.UserSqlite
import belvarel.vitaly.zakonpolice.enums.ContentEnum
import belvarel.vitaly.zakonpolice.enums.ContentFilterEnum
import belvarel.vitaly.zakonpolice.enums.NoteTypeEnum

/**
 * Swallows and logs any exception from close, so the finally blocks that call it always finish and
 * the caller's return value is not replaced by a close error.
 */
private fun perfectCloseDb(db: SQLiteDatabase) {
    try {
        db.close()
    } catch (e: Exception) {
        Log.e("TISOHRANA", "Ошибка закрытия базы данных", e)
    }
}

/**
 * Returns the revision row with _ID 1 as a RevisionClass. It returns null when that row is missing
 * or any read fails, because revision is only assigned after all four columns have been read.
 */
fun getDatabaseActual(context: Context): RevisionClass? {
    var revision: RevisionClass? = null
    var cursor: Cursor? = null
    val db = DataSqlite(context).readableDatabase
    try {
        // Only the row with _ID 1 is read; any other revision rows are ignored.
        cursor = db.rawQuery("SELECT * FROM REVISION WHERE _ID = 1", arrayOf())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()

            val nameRevision = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
            val shortNameRevision = cursor.getString(cursor.getColumnIndexOrThrow("SHORT_NAME"))
            // Both dates are stored as text and parsed by getDateFromSQLite. RevisionClass
            // receives whatever that parser returns for each column.
            val dateEdit = getDateFromSQLite(cursor.getString(cursor.getColumnIndexOrThrow("DATE_CHANGE")))
            val dateEnter = getDateFromSQLite(cursor.getString(cursor.getColumnIndexOrThrow("DATE_ENTER")))
            revision = RevisionClass(nameRevision, shortNameRevision, dateEdit, dateEnter)

        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 102", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return revision
}

/**
 * Builds the flat table of contents: the articles in REAL_NUM order, with a chapter entry taken
 * from getChapterContents placed before each run of articles of that chapter. Each entry gets a
 * running ids value starting at 1. On error, the entries built so far are returned.
 */
fun getContents(context: Context): List<ContentClass> {
    var cursor: Cursor? = null

    val list = mutableListOf<ContentClass>()
    // The chapter list is read, and its database closed, before this function opens the data
    // database again, so both reads never hold a connection at the same time.
    val chapterContentsList = getChapterContents(context)

    val db = DataSqlite(context).readableDatabase
    try {
        cursor = db.rawQuery(
            "SELECT ARTICLES._ID AS ARTICLE_ID, ARTICLES.GUID, ARTICLES.NAME, ARTICLES.TEXT_NUM," +
                    "ARTICLES.REAL_NUM, CHAPTERS._ID AS CHAPTER_ID, PARTS._ID AS PART_ID," +
                    " PARTS.fk_GLOBAL_PARTS_ID AS GLOBAL_PART_ID " +
                    "FROM ARTICLES " +
                    "INNER JOIN CHAPTERS ON (ARTICLES.fk_CHAPTERS_ID = CHAPTERS._ID) " +
                    "INNER JOIN PARTS ON (CHAPTERS.fk_PARTS_ID = PARTS._ID) " +
                    "ORDER BY ARTICLES.REAL_NUM", arrayOf()
        )

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            var ids = 1
            // 0 stands for "no chapter yet", so the first article always triggers a header as long
            // as chapter ids are nonzero.
            var previousChapterId = 0

            do {
                val chapterId = cursor.getInt(cursor.getColumnIndexOrThrow("CHAPTER_ID"))

                // A chapter header is inserted before the first article of each chapter
                if (previousChapterId != chapterId) {
                    // Every chapter referenced by an article must be in chapterContentsList, whose
                    // query also requires a matching GLOBAL_PARTS row. If one is missing, first
                    // throws, the catch below logs it, and only the entries built before that
                    // article are returned.
                    val content = chapterContentsList.first { it.id == chapterId }
                    // The chapter object from chapterContentsList itself is numbered and added, so
                    // headers and articles share one ids sequence. Example: articles in chapters
                    // 1, 1, 2 give chapter 1 = 1, article = 2, article = 3, chapter 2 = 4, article
                    // = 5.
                    content.ids = ids++
                    list.add(content)
                    previousChapterId = chapterId
                }

                val content = ContentClass()
                content.id = cursor.getInt(cursor.getColumnIndexOrThrow("ARTICLE_ID"))
                content.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                content.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                content.textNum = cursor.getString(cursor.getColumnIndexOrThrow("TEXT_NUM"))
                // searchName starts as a copy of the display name, so search code can match on it
                // while name stays unchanged.
                content.searchName = content.name
                content.doubleNum = cursor.getDouble(cursor.getColumnIndexOrThrow("REAL_NUM"))
                content.chapterId = chapterId
                content.partId = cursor.getInt(cursor.getColumnIndexOrThrow("PART_ID"))
                content.globalPartId = cursor.getInt(cursor.getColumnIndexOrThrow("GLOBAL_PART_ID"))

                content.ids = ids++
                list.add(content)
            } while (cursor.moveToNext())
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 103", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}

/**
 * Returns every chapter as a ContentClass of type CHAPTER, ordered by DOUBLE_NUM, with part and
 * global part ids. getContents uses this list as its source of chapter headers.
 */
fun getChapterContents(context: Context): List<ContentClass> {
    var cursor: Cursor? = null

    val list = mutableListOf<ContentClass>()

    val db = DataSqlite(context).readableDatabase
    try {
        // The display name is built in SQL. For example, TEXT_NUM "3" and NAME "X" give "Глава 3.
        // X". The inner join on GLOBAL_PARTS leaves out any chapter whose part has no global part
        // row.
        cursor = db.rawQuery(
            "SELECT CHAPTERS._ID AS CHAPTER_ID, CHAPTERS.GUID, 'Глава ' || CHAPTERS.TEXT_NUM || '. ' || CHAPTERS.NAME AS NAME," +
                    " CHAPTERS.DOUBLE_NUM, CHAPTERS.INFO, CHAPTERS.fk_PARTS_ID AS PART_ID, PARTS.fk_GLOBAL_PARTS_ID as GLOBAL_PART_ID " +
                    "FROM CHAPTERS " +
                    "INNER JOIN PARTS ON (CHAPTERS.fk_PARTS_ID = PARTS._ID) " +
                    "INNER JOIN GLOBAL_PARTS ON (PARTS.fk_GLOBAL_PARTS_ID = GLOBAL_PARTS._ID) " +
                    "ORDER BY CHAPTERS.DOUBLE_NUM", arrayOf()
        )

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()

            do {
                val content = ContentClass()
                content.id = cursor.getInt(cursor.getColumnIndexOrThrow("CHAPTER_ID"))
                content.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                content.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                content.searchName = content.name
                content.doubleNum = cursor.getDouble(cursor.getColumnIndexOrThrow("DOUBLE_NUM"))
                content.type = ContentEnum.CHAPTER

                val infoStr = cursor.getString(cursor.getColumnIndexOrThrow("INFO"))

                // INFO selects the subtitle. null gives an empty string, "~" gives "Утратила
                // силу", a value with a hyphen such as "1-5" gives "(Статьи 1-5)", and one
                // without, such as "7", gives "(Статья 7)".
                content.smallText = when (infoStr) {
                    null -> ""
                    else -> when (infoStr) {
                        "~" -> {
                            "Утратила силу"
                        }
                        else -> {
                            var articleName = "Статьи"
                            if (!infoStr.contains("-")) {
                                articleName = "Статья"
                            }
                            "($articleName $infoStr)"
                        }
                    }
                }

                // A chapter's chapterId is its own id, so a chapter header and its articles carry
                // the same chapterId.
                content.chapterId = content.id
                content.partId = cursor.getInt(cursor.getColumnIndexOrThrow("PART_ID"))
                content.globalPartId = cursor.getInt(cursor.getColumnIndexOrThrow("GLOBAL_PART_ID"))

                list.add(content)
            } while (cursor.moveToNext())
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 104", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}

/**
 * Builds the filter choices for one level (chapter, part or global part), ordered by DOUBLE_NUM. A
 * reset entry always comes first, even when the query fails, so the list is never empty.
 */
fun getContentFilter(context: Context, type: ContentFilterEnum): List<FilterClass> {
    var cursor: Cursor? = null

    val list = mutableListOf<FilterClass>()

    // The reset entry has id 0 and ids 0. Real rows are numbered from ids 1, so the entry's
    // position in the list matches ids.
    val filterResetClass = FilterClass()
    filterResetClass.ids = 0
    filterResetClass.id = 0
    filterResetClass.name = type.getFirstPositionTag()
    filterResetClass.searchName = filterResetClass.name
    filterResetClass.smallName = "(Очистить фильтр)"
    list.add(filterResetClass)

    val db = DataSqlite(context).readableDatabase
    try {

        var query = ""
        // Each branch aliases the key column as ID and selects NAME and INFO, so the single
        // mapping loop below works for all three tables.
        when (type) {
            ContentFilterEnum.CHAPTER -> {
                query =
                    "SELECT CHAPTERS._ID AS ID, 'Глава ' || CHAPTERS.TEXT_NUM || '. ' || CHAPTERS.NAME AS NAME, CHAPTERS.INFO FROM CHAPTERS ORDER BY CHAPTERS.DOUBLE_NUM"
            }
            ContentFilterEnum.PART -> {
                query =
                    "SELECT PARTS._ID AS ID, PARTS.NAME, PARTS.INFO FROM PARTS ORDER BY PARTS.DOUBLE_NUM"
            }
            ContentFilterEnum.GLOBAL_PART -> {
                query =
                    "SELECT GLOBAL_PARTS._ID AS ID, GLOBAL_PARTS.NAME, GLOBAL_PARTS.INFO FROM GLOBAL_PARTS ORDER BY GLOBAL_PARTS.DOUBLE_NUM"
            }
        }

        cursor = db.rawQuery(query, arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            var ids = 1
            do {
                val content = FilterClass()
                content.ids = ids++
                content.id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"))
                content.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                content.searchName = content.name

                val infoStr = cursor.getString(cursor.getColumnIndexOrThrow("INFO"))

                content.smallName = when (infoStr) {
                    null -> ""
                    else -> when (infoStr) {
                        "~" -> {
                            "Утратила силу"
                        }
                        else -> {
                            // The plural and singular labels come from the enum, so the subtitle
                            // follows the same hyphen rule as chapters. For example, "1-5" uses
                            // getSmallNameTag and "7" uses getSmallOneNameTag, and the result is
                            // wrapped in parentheses.
                            var articleName = type.getSmallNameTag()
                            if (!infoStr.contains("-")) {
                                articleName = type.getSmallOneNameTag()
                            }
                            "($articleName $infoStr)"
                        }
                    }
                }
                list.add(content)
            } while (cursor.moveToNext())
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 105", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}


/**
 * Returns the display name of one chapter, part or global part by its _ID, or an empty string if
 * there is no such row or the read fails. Chapter names get the same "Глава N. name" form as in
 * the filter list.
 */
fun getFilterName(context: Context, id: Int, type: ContentFilterEnum): String {
    var cursor: Cursor? = null
    var result = ""
    val db = DataSqlite(context).readableDatabase
    try {
        var query = ""
        when (type) {
            ContentFilterEnum.CHAPTER -> {
                // id is an Int, so it is placed into the SQL directly rather than bound as an
                // argument.
                query =
                    "SELECT 'Глава ' || CHAPTERS.TEXT_NUM || '. ' || CHAPTERS.NAME AS NAME FROM CHAPTERS WHERE _ID = $id"
            }
            ContentFilterEnum.PART -> {
                query = "SELECT PARTS.NAME FROM PARTS WHERE _ID = $id"
            }
            ContentFilterEnum.GLOBAL_PART -> {
                query = "SELECT GLOBAL_PARTS.NAME FROM GLOBAL_PARTS WHERE _ID = $id"
            }
        }

        cursor = db.rawQuery(query, arrayOf())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            result = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 106", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}

/**
 * Lists every article for quick selection in REAL_NUM order, with name holding TEXT_NUM and
 * smallName holding the GUID, and marks the user's favorites. Favorites can optionally be moved to
 * the top.
 */
fun getFastArticles(context: Context): List<FilterClass> {
    var cursor: Cursor? = null

    var list = listOf<FilterClass>()

    // Favorite GUIDs are read from the user database before the data database is opened. If that
    // read fails it returns an empty list, and no article is marked.
    val favorites = getAllFavoriteArticleGuids(context)

    val db = DataSqlite(context).readableDatabase
    try {

        val query = "SELECT " +
                "ARTICLES._ID AS ARTICLE_ID, " +
                "ARTICLES.GUID, " +
                "ARTICLES.TEXT_NUM, " +
                "ARTICLES.REAL_NUM " +
                "FROM ARTICLES " +
                "ORDER BY ARTICLES.REAL_NUM"

        cursor = db.rawQuery(query, arrayOf())

        var ids = 0
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()

            do {
                val filterClass = FilterClass()
                filterClass.id = cursor.getInt(cursor.getColumnIndexOrThrow("ARTICLE_ID"))
                filterClass.doubleNum = cursor.getDouble(cursor.getColumnIndexOrThrow("REAL_NUM"))
                filterClass.smallName = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                filterClass.name = cursor.getString(cursor.getColumnIndexOrThrow("TEXT_NUM"))
                filterClass.searchName = filterClass.name

                // Linear scan of the favorite GUIDs for each article, matching on the GUID stored
                // in smallName.
                filterClass.isFavorite = favorites.any { it == filterClass.smallName }

                // Here ids start at 0, unlike getContents. Each plus builds a new immutable list,
                // so list always holds a complete snapshot, which the catch path returns.
                filterClass.ids = ids++
                list = list.plus(filterClass)
            } while (cursor.moveToNext())
        }

        // Optionally move favorite articles to the top, keeping article order within each group
        val topFastFavorites = context.getString(R.string.TOP_FAST_FAVORITE)
        if (getSharedPrefBooleanInvertDefault(topFastFavorites, context)) {
            // The sort is by favorite flag first, then by REAL_NUM. Example: A (fav, 3), B (not,
            // 1), C (fav, 5) becomes A, C, B. The ids are then renumbered 0, 1, 2 so they follow
            // the new order.
            list = list.sortedWith(compareByDescending<FilterClass> { it.isFavorite }.thenBy { it.doubleNum })
            ids = 0
            list.forEach { it.ids = ids++ }
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 107", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}

/**
 * Returns id, chapter id, GUID, TEXT_NUM and name for every article in REAL_NUM order, without the
 * article text or any numbering.
 */
fun getShortArticles(context: Context): List<ArticleShortClass> {
    var cursor: Cursor? = null

    val list = mutableListOf<ArticleShortClass>()

    val db = DataSqlite(context).readableDatabase
    try {

        val query = "SELECT " +
                "ARTICLES._ID AS ARTICLE_ID, " +
                "ARTICLES.GUID, " +
                "ARTICLES.TEXT_NUM, " +
                "ARTICLES.fk_CHAPTERS_ID AS CHAPTER_ID, " +
                "ARTICLES.NAME " +
                "FROM ARTICLES " +
                "ORDER BY ARTICLES.REAL_NUM"

        cursor = db.rawQuery(query, arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val article = ArticleShortClass()
                article.id = cursor.getInt(cursor.getColumnIndexOrThrow("ARTICLE_ID"))
                article.chapterId = cursor.getInt(cursor.getColumnIndexOrThrow("CHAPTER_ID"))
                article.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                article.textNum = cursor.getString(cursor.getColumnIndexOrThrow("TEXT_NUM"))
                article.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))

                list.add(article)
            } while (cursor.moveToNext())
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 108", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}

/**
 * Returns the stored HTML of one article by GUID. The placeholder "ошибка загрузки" is returned
 * when the GUID is missing or the read fails.
 */
fun getArticleData(context: Context, guid: String): String {
    var cursor: Cursor? = null
    // If no row matches, this placeholder is returned, after being passed through the same
    // cleaning step below.
    var result = "ошибка загрузки"

    val db = DataSqlite(context).readableDatabase
    try {
        val query = "SELECT DATA FROM ARTICLES WHERE GUID = ?"
        cursor = db.rawQuery(query, arrayOf(guid))
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            result = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
        }

        // Without the link view preference only paragraphs and bold text are kept
        val linksViewPref = context.getString(R.string.LINK_VIEW_PREF)
        if (!getSharedPrefBooleanInvertDefault(linksViewPref, context)) {
            // Jsoup.clean keeps only p and b elements. Any other tags, such as links, are removed
            // while their inner text stays in place.
            result = Jsoup.clean(result, Whitelist().addTags("p", "b"))
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 109", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}

/**
 * Returns chapters in DOUBLE_NUM order with the raw TEXT_NUM and NAME. Unlike getChapterContents,
 * no "Глава" prefix is added and there is no join, so chapters without a part are included too.
 */
fun getShortChapters(context: Context): List<ChapterShortClass> {
    var cursor: Cursor? = null

    val list = mutableListOf<ChapterShortClass>()

    val db = DataSqlite(context).readableDatabase
    try {

        val query = "SELECT CHAPTERS._ID AS CHAPTER_ID, CHAPTERS.GUID, CHAPTERS.TEXT_NUM, CHAPTERS.NAME " +
                "FROM CHAPTERS " +
                "ORDER BY CHAPTERS.DOUBLE_NUM"

        cursor = db.rawQuery(query, arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()

            do {
                val chapter = ChapterShortClass()

                chapter.id = cursor.getInt(cursor.getColumnIndexOrThrow("CHAPTER_ID"))
                chapter.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                chapter.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                chapter.textNum = cursor.getString(cursor.getColumnIndexOrThrow("TEXT_NUM"))

                list.add(chapter)

            } while (cursor.moveToNext())
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 110", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}

/**
 * Returns one ArticleShortClass per FAVORITES row. Only id and guid are filled, and id here is the
 * favorite row's _ID, not the article's _ID.
 */
fun getAllFavoriteArticles(context: Context): MutableList<ArticleShortClass> {
    val db = UserSqlite(context).readableDatabase

    var cursor: Cursor? = null
    val list = mutableListOf<ArticleShortClass>()

    try {
        cursor = db.rawQuery("SELECT _ID, ARTICLE_GUID FROM FAVORITES", arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val article = ArticleShortClass()
                article.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                article.guid = cursor.getString(cursor.getColumnIndexOrThrow("ARTICLE_GUID"))
                list.add(article)
            } while (cursor.moveToNext())
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 111", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}

/**
 * Deletes every favorite row for the GUID. It returns true whenever the statement runs, even if no
 * row matched, and false only on an exception. It runs the same statement as deleteFavoriteByGuid.
 */
fun removeFavorite(context: Context, guid: String): Boolean {
    var result = false
    val db = UserSqlite(context).writableDatabase

    try {
        val query = "DELETE FROM FAVORITES WHERE ARTICLE_GUID = ?"
        db.execSQL(query, arrayOf(guid))
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 112", e)
    } finally {
        perfectCloseDb(db)
    }
    return result
}

/**
 * Adds a favorite for the GUID, stamped with the current time. Nothing here checks for an existing
 * row, so adding twice inserts two rows.
 */
fun addFavorite(context: Context, guid: String): Boolean {
    var result = false
    val db = UserSqlite(context).writableDatabase

    try {
        val currentDate = Calendar.getInstance().time

        // The date text from convertDateForSQLite is put into the SQL as is, so it must already be
        // a valid SQLite value expression. Only the GUID is bound as an argument.
        val query = "INSERT INTO FAVORITES (ARTICLE_GUID,DATE_CREATE) " +
                "VALUES (?," +
                convertDateForSQLite(currentDate) + ")"

        db.execSQL(query, arrayOf(guid))
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 113", e)
    } finally {
        perfectCloseDb(db)
    }
    return result
}

/**
 * Returns each distinct article GUID that has at least one note. Rows tagged with the GLOBAL_NOTE
 * resource value are excluded, because those are global notes and not tied to an article.
 */
fun getArticleGuidsWithNote(context: Context): MutableList<String> {
    val db = UserSqlite(context).readableDatabase

    var cursor: Cursor? = null
    val list = mutableListOf<String>()

    try {
        // The GLOBAL_NOTE string resource is placed into the SQL inside single quotes, so it must
        // not contain a quote character.
        val query = "SELECT DISTINCT(ARTICLE_GUID) as GUID FROM NOTES WHERE ARTICLE_GUID <> '${context.getString(R.string.GLOBAL_NOTE)}'"

        cursor = db.rawQuery(query, arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                list.add(cursor.getString(cursor.getColumnIndexOrThrow("GUID")))
            } while (cursor.moveToNext())
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 114", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}

/**
 * Inserts a note not tied to any article. Such notes are stored with the GLOBAL_NOTE resource
 * value in place of an article GUID, and use the given date or now when date is null.
 */
fun saveGlobalNote(context: Context, text: String, date: Date?): Boolean {
    var result = false
    val db = UserSqlite(context).writableDatabase

    val currentDate = if (date == null) Calendar.getInstance().time else date
    val dateForSql = convertDateForSQLite(currentDate)

    try {
        // Single quotes in the text are doubled to fit inside the SQL literal. For example, it's
        // becomes 'it''s'.
        val insertQuery = "INSERT INTO NOTES (ARTICLE_GUID,DATA,DATE_CREATE) VALUES ('${context.getString(R.string.GLOBAL_NOTE)}','${text.replace("'", "''")}',$dateForSql)"

        db.execSQL(insertQuery, arrayOf())
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 115", e)
    } finally {
        perfectCloseDb(db)
    }
    return result
}

/**
 * Inserts a note for one article GUID. The GUID is bound as an argument, while the text goes in as
 * a literal with its quotes doubled. When date is omitted or null, the current time is used.
 */
fun saveNote(context: Context, text: String, guid: String, date: Date? = null): Boolean {
    var result = false
    val db = UserSqlite(context).writableDatabase

    val currentDate = if (date == null) Calendar.getInstance().time else date
    val dateForSql = convertDateForSQLite(currentDate)

    try {
        val insertQuery = "INSERT INTO NOTES (ARTICLE_GUID,DATA,DATE_CREATE) VALUES (?,'${text.replace("'", "''")}',$dateForSql)"

        db.execSQL(insertQuery, arrayOf(guid))
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 116", e)
    } finally {
        perfectCloseDb(db)
    }
    return result
}

/**
 * Replaces the text of one note by _ID. It also overwrites DATE_CREATE with the given date or now,
 * so an edited note moves within the DATE_CREATE DESC orderings used by the readers.
 */
fun updateNote(context: Context, id: Int, text: String, date: Date?): Boolean {
    var result = false
    val db = UserSqlite(context).writableDatabase

    val currentDate = if (date == null) Calendar.getInstance().time else date
    val dateForSql = convertDateForSQLite(currentDate)

    try {
        val insertQuery = "UPDATE NOTES SET DATA = '${text.replace("'", "''")}', DATE_CREATE = $dateForSql WHERE _ID = $id"

        db.execSQL(insertQuery, arrayOf())
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 117", e)
    } finally {
        perfectCloseDb(db)
    }
    return result
}

/**
 * Deletes all notes of one article GUID. Passing the GLOBAL_NOTE resource value would delete every
 * global note. It returns true even when nothing matched.
 */
fun deleteNotes(context: Context, guid: String): Boolean {
    var result = false
    val db = UserSqlite(context).writableDatabase

    try {
        val query = "DELETE FROM NOTES WHERE ARTICLE_GUID = ?"
        db.execSQL(query, arrayOf(guid))
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 118", e)
    } finally {
        perfectCloseDb(db)
    }
    return result
}

/**
 * Deletes a single note by its _ID, which is written into the SQL as a quoted literal.
 */
fun deleteNote(context: Context, id: Int): Boolean {
    var result = false
    val db = UserSqlite(context).writableDatabase

    try {
        val query = "DELETE FROM NOTES WHERE _ID = '$id'"
        db.execSQL(query, arrayOf())
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 119", e)
    } finally {
        perfectCloseDb(db)
    }
    return result
}

/**
 * Returns all notes of one article GUID, newest first. The order follows how SQLite compares the
 * stored DATE_CREATE values, with each date parsed back through getDateFromSQLite.
 */
fun getNotesByArticleGuid(context: Context, guidArticle: String): MutableList<NoteClass> {
    val db = UserSqlite(context).readableDatabase

    var cursor: Cursor? = null
    val list = mutableListOf<NoteClass>()

    try {
        val query = "SELECT * FROM NOTES WHERE ARTICLE_GUID = ? ORDER BY DATE_CREATE DESC"
        cursor = db.rawQuery(query, arrayOf(guidArticle))

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val note = NoteClass()
                note.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                note.guid = cursor.getString(cursor.getColumnIndexOrThrow("ARTICLE_GUID"))
                note.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                val dateStr = cursor.getString(cursor.getColumnIndexOrThrow("DATE_CREATE"))
                note.dateAdd = getDateFromSQLite(dateStr)
                list.add(note)
            } while (cursor.moveToNext())
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 120", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}

/**
 * Returns the GUID of every favorite row, including duplicates if a GUID was added twice.
 * getFastArticles uses it to mark favorites.
 */
fun getAllFavoriteArticleGuids(context: Context): MutableList<String> {
    val db = UserSqlite(context).readableDatabase

    var cursor: Cursor? = null
    val list = mutableListOf<String>()

    try {
        cursor = db.rawQuery("SELECT ARTICLE_GUID FROM FAVORITES", arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                list.add(cursor.getString(cursor.getColumnIndexOrThrow("ARTICLE_GUID")))
            } while (cursor.moveToNext())
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 121", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}

/**
 * Returns the favorite articles with their full text, ordered by REAL_NUM rather than by when they
 * were added. Each carries its favorite date and whether it has notes.
 */
fun getAllFavorites(context: Context): MutableList<FavoriteClass> {
    var cursor: Cursor? = null
    val list = mutableListOf<FavoriteClass>()

    // Both lists come from the user database and are read before the data database is opened. If
    // either read fails it returns an empty list, and the affected fields get fallback values.
    val favoriteArticlesGuidDateCreate = getAllFavoriteArticleGuidsWithDate(context)
    val favoriteArticleGuidsWithNote = getArticleGuidsWithNote(context)

    val db = DataSqlite(context).readableDatabase
    try {
        var ids = 0

        val guidArray = favoriteArticlesGuidDateCreate.map { it.first }
        // The favorite GUIDs are joined into an IN list. For example, g1 and g2 give IN
        // ('g1','g2'). Favorites whose GUID has no article row produce no entry.
        val query = "SELECT * FROM ARTICLES WHERE GUID IN ('${guidArray.joinToString("','")}') ORDER BY REAL_NUM"
        cursor = db.rawQuery(query, arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val favoriteArticle = FavoriteClass()

                // The ids are numbered from 0 in the order the rows come back, so they follow
                // REAL_NUM.
                favoriteArticle.ids = ids++
                favoriteArticle.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                favoriteArticle.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                favoriteArticle.textNum = cursor.getString(cursor.getColumnIndexOrThrow("TEXT_NUM"))
                favoriteArticle.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                // first always finds a match because the query only returns GUIDs taken from this
                // list. If a GUID was added twice, the date of the first row read from FAVORITES
                // is used.
                favoriteArticle.dateCreate = favoriteArticlesGuidDateCreate.first { it.first == favoriteArticle.guid }.second
                favoriteArticle.isNoteExist = favoriteArticleGuidsWithNote.any { it == favoriteArticle.guid }
                list.add(favoriteArticle)

            } while (cursor.moveToNext())
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 122", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}

/**
 * Returns each favorite as a pair of GUID and its parsed DATE_CREATE, in the order SQLite returns
 * the rows, because the query has no ORDER BY.
 */
fun getAllFavoriteArticleGuidsWithDate(context: Context): MutableList<Pair<String, Date>> {
    val db = UserSqlite(context).readableDatabase

    var cursor: Cursor? = null
    val list = mutableListOf<Pair<String, Date>>()

    try {
        cursor = db.rawQuery("SELECT ARTICLE_GUID, DATE_CREATE FROM FAVORITES", arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val guid = cursor.getString(cursor.getColumnIndexOrThrow("ARTICLE_GUID"))
                val date = getDateFromSQLite(cursor.getString(cursor.getColumnIndexOrThrow("DATE_CREATE")))
                // The casts make both pair members non-null. A row whose GUID or parsed date is
                // null throws, and the catch returns only the pairs read before it.
                list.add(Pair(guid as String, date as Date))
            } while (cursor.moveToNext())
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 123", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}

/**
 * Removes every favorite. It returns false only if the statement throws.
 */
fun deleteFavorites(context: Context): Boolean {
    val db = UserSqlite(context).writableDatabase

    var result = false
    try {
        db.execSQL("DELETE FROM FAVORITES", arrayOf())
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 124", e)
    } finally {
        perfectCloseDb(db)
    }
    return result
}


/**
 * Removes all favorite rows for one GUID. It returns true whenever the statement runs, whether or
 * not a row matched.
 */
fun deleteFavoriteByGuid(context: Context, guid: String): Boolean {
    val db = UserSqlite(context).writableDatabase

    var result = false
    try {
        val query = "DELETE FROM FAVORITES WHERE ARTICLE_GUID = ?"
        db.execSQL(query, arrayOf(guid))
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 125", e)
    } finally {
        perfectCloseDb(db)
    }
    return result
}

/**
 * Returns an article's NAME by GUID, or the "ошибка загрузки" placeholder when it is missing or
 * the read fails. getArticleTextNum returns an empty string in the same cases.
 */
fun getArticleName(context: Context, guid: String): String {
    var cursor: Cursor? = null
    var result = "ошибка загрузки"

    val db = DataSqlite(context).readableDatabase
    try {
        val query = "SELECT NAME FROM ARTICLES WHERE GUID = ?"
        cursor = db.rawQuery(query, arrayOf(guid))
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            result = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 126", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}

/**
 * Builds the combined notes list: an optional "Общие заметки" header, the global notes, then the
 * article notes, plus one header per article that has notes. An EMPTY marker follows, then the
 * whole list is sorted by NoteComparator and given ids in its final order.
 */
fun getAllNotes(context: Context): MutableList<NoteClass> {
    var cursor: Cursor? = null
    val list = mutableListOf<NoteClass>()

    val db = UserSqlite(context).readableDatabase
    try {

        // Global notes are read first, newest first, and flagged isGlobal so the later filters can
        // tell them apart from article notes.
        var query = "SELECT * FROM NOTES WHERE ARTICLE_GUID = '${context.getString(R.string.GLOBAL_NOTE)}' ORDER BY DATE_CREATE DESC"
        cursor = db.rawQuery(query, arrayOf())

        if (cursor != null && cursor.count > 0) {

            // The global header is only added when at least one global note exists, so there is
            // never an empty global section.
            val head = NoteClass()
            head.type = NoteTypeEnum.HEAD
            head.isGlobal = true
            head.data = "Общие заметки"
            list.add(head)

            cursor.moveToFirst()
            do {
                val note = NoteClass()
                note.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                note.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                note.dateAdd = getDateFromSQLite(cursor.getString(cursor.getColumnIndexOrThrow("DATE_CREATE")))
                note.searchData = note.data
                note.isGlobal = true
                list.add(note)
            } while (cursor.moveToNext())
        }

        // The first cursor is closed before the variable is reused, because finally only closes
        // the cursor held last.
        cursor?.close()
        query = "SELECT * FROM NOTES WHERE ARTICLE_GUID <> '${context.getString(R.string.GLOBAL_NOTE)}' ORDER BY DATE_CREATE DESC"
        cursor = db.rawQuery(query, arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val note = NoteClass()
                note.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                note.guid = cursor.getString(cursor.getColumnIndexOrThrow("ARTICLE_GUID"))
                note.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                note.dateAdd = getDateFromSQLite(cursor.getString(cursor.getColumnIndexOrThrow("DATE_CREATE")))
                note.searchData = note.data
                list.add(note)
            } while (cursor.moveToNext())
        }

        // Article headers are loaded for every article that has notes
        val guidArray = list
            .filter { it.type == NoteTypeEnum.NOTE && !it.isGlobal }
            .map { it.guid }
            .toSet()

        // Notes created above never set type, so they pass the NOTE filter only if NoteClass's
        // default type is NOTE. The toSet removes duplicate GUIDs so each article gets one header.
        if (guidArray.isNotEmpty()) {
            // The set becomes a ready-quoted list. For example, {g1, g2} becomes 'g1','g2', which
            // getAllNotesHeadByGuid puts straight into its IN clause.
            val guidStr = "'${guidArray.joinToString("','")}'"
            list.addAll(getAllNotesHeadByGuid(context, guidStr))
        }

        // Only article headers are collected, because they carry num and guid. The global header
        // has no guid.
        val headList = mutableListOf<NoteClass>()
        list.forEach {
            if (it.type == NoteTypeEnum.HEAD && !it.isGlobal)
                headList.add(it)
        }

        list.forEach {
            if (it.type == NoteTypeEnum.NOTE && !it.isGlobal)
                // Each article note copies its header's num, which NoteComparator can use to group
                // notes under the right article. A note whose article has no header row throws
                // here, and the catch returns the list unsorted.
                it.num = headList.firstOrNull { item -> it.guid == item.guid }!!.num
        }

        // The EMPTY marker is only added when there is some content, so an empty result stays
        // empty.
        if (list.isNotEmpty()) {
            val empty = NoteClass()
            empty.type = NoteTypeEnum.EMPTY
            list.add(empty)
        }

        // Sorting happens after every entry is present and numbered, so the comparator sees the
        // headers, the notes and the marker together.
        list.sortWith(NoteComparator())

        var ids = 0
        // The ids are assigned after sorting, so they run 0, 1, 2 in display order.
        list.forEach { it.ids = ids++ }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 127", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}

/**
 * Loads one HEAD entry per article whose GUID is in the given SQL fragment, which must already be
 * a list of quoted GUIDs. The entry's data holds the article NAME.
 */
private fun getAllNotesHeadByGuid(context: Context, arrayString: String): MutableList<NoteClass> {
    var cursor: Cursor? = null
    val list = mutableListOf<NoteClass>()

    val db = DataSqlite(context).readableDatabase
    try {
        val query = "SELECT * FROM ARTICLES WHERE GUID IN ($arrayString)"
        cursor = db.rawQuery(query, arrayOf())

        if (cursor != null && cursor.count > 0) {

            cursor.moveToFirst()
            do {
                val head = NoteClass()
                head.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                head.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                // num and textNum come from the article's _ID, not its TEXT_NUM. For example, _ID
                // 42 gives num 42 and textNum "42".
                head.num = head.id
                head.type = NoteTypeEnum.HEAD
                head.textNum = head.num.toString()
                head.data = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                list.add(head)
            } while (cursor.moveToNext())
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 128", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}

/**
 * Deletes every note, both global and article notes, and returns false only on an exception.
 */
fun deleteAllNotes(context: Context): Boolean {
    val db = UserSqlite(context).writableDatabase

    var result = false
    try {
        val query = "DELETE FROM NOTES"
        db.execSQL(query, arrayOf())
        result = true
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 129", e)
    } finally {
        perfectCloseDb(db)
    }
    return result
}

/**
 * Returns an article's TEXT_NUM by GUID, or an empty string when there is no row or the read
 * fails.
 */
fun getArticleTextNum(context: Context, guid: String): String {
    var cursor: Cursor? = null
    var result = ""

    val db = DataSqlite(context).readableDatabase
    try {
        val query = "SELECT TEXT_NUM FROM ARTICLES WHERE GUID = ?"
        cursor = db.rawQuery(query, arrayOf(guid))
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            result = cursor.getString(cursor.getColumnIndexOrThrow("TEXT_NUM"))
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 130", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}

/**
 * Full-text search over all articles in memory. It counts how often query occurs in each article's
 * text and returns only the articles that contain it, most matches first.
 */
fun getSearchResult(context: Context, query: String): MutableList<SearchClass> {
    var cursor: Cursor? = null

    val listFull = mutableListOf<SearchClass>()
    val listShort = mutableListOf<SearchClass>()

    val db = DataSqlite(context).readableDatabase
    try {

        // Article text is taken without paragraph and bold tags
        val queryFull = "SELECT REPLACE(REPLACE(REPLACE(REPLACE(DATA,'</b>',''),'<b>',''),'</p>',' '),'<p>','') as DATA, _ID, GUID, TEXT_NUM, NAME FROM ARTICLES"
        // Each </p> becomes a space, so text from adjacent paragraphs does not run together into
        // false matches across the paragraph boundary.
        cursor = db.rawQuery(queryFull, arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val searchClass = SearchClass()

                searchClass.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                searchClass.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                searchClass.textNum = cursor.getString(cursor.getColumnIndexOrThrow("TEXT_NUM"))
                searchClass.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                searchClass.head = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))

                listFull.add(searchClass)
            } while (cursor.moveToNext())
        }

        listFull.forEach {
            // Only the article text is lowercased, so query must already be lowercase for a
            // case-insensitive match. countMatches counts non-overlapping hits, so "aa" in "aaaa"
            // gives 2, and an empty query gives 0 and so no results.
            val repeatCount = StringUtils.countMatches(it.data.lowercase(Locale.ROOT), query)
            if (repeatCount > 0) {
                it.repeatCount = repeatCount
                listShort.add(it)
            }
        }

        if (listShort.size > 1)
            // sortByDescending is stable, so articles with equal counts keep the order SQLite
            // returned them in; the query has no ORDER BY.
            listShort.sortByDescending { it.repeatCount }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 131", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return listShort
}

/**
 * Lists the LINKS rows, highest DOUBLE_NUM first, without the DATA column. getLinkClass loads the
 * text of one link by GUID.
 */
fun getAllChanges(context: Context): MutableList<LinkClass> {
    var cursor: Cursor? = null
    val list = mutableListOf<LinkClass>()

    val db = DataSqlite(context).readableDatabase
    try {
        val query = "SELECT * FROM LINKS ORDER BY DOUBLE_NUM DESC"
        cursor = db.rawQuery(query, arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()

            do {
                val linkClass = LinkClass()
                linkClass.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                linkClass.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                linkClass.doubleNum = cursor.getDouble(cursor.getColumnIndexOrThrow("DOUBLE_NUM"))
                linkClass.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))

                list.add(linkClass)
            } while (cursor.moveToNext())
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 132", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}

/**
 * Returns the parsed DATE_ENTER of revision row 1, or null. The loop keeps the value from the last
 * row read.
 */
fun getDateUpdate(context: Context): Date? {
    var cursor: Cursor? = null
    var result: Date? = null

    val db = DataSqlite(context).readableDatabase
    try {

        val query = "SELECT DATE_ENTER FROM REVISION WHERE _ID = 1"
        cursor = db.rawQuery(query, arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()

            do {
                result = getDateFromSQLite(cursor.getString(cursor.getColumnIndexOrThrow("DATE_ENTER")))
            } while (cursor.moveToNext())
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 133", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return result
}

/**
 * Returns one LINKS row with its DATA by GUID, or null when it is missing or the read fails.
 */
fun getLinkClass(context: Context, linkGuid: String): LinkClass? {
    var cursor: Cursor? = null

    val db = DataSqlite(context).readableDatabase
    try {
        val query = "SELECT * FROM LINKS WHERE GUID = ?"
        cursor = db.rawQuery(query, arrayOf(linkGuid))

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val linkClass = LinkClass()
            linkClass.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
            linkClass.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
            linkClass.doubleNum = cursor.getDouble(cursor.getColumnIndexOrThrow("DOUBLE_NUM"))
            linkClass.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
            linkClass.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
            // Returning from inside try still runs finally, so the cursor and database are closed
            // before the object reaches the caller.
            return linkClass
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 134", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return null
}

/**
 * Lists the DOCUMENTS rows, highest DOUBLE_NUM first, without DATA. It maps them into LinkClass
 * exactly like getAllChanges.
 */
fun getAllGoodDocuments(context: Context): MutableList<LinkClass> {
    var cursor: Cursor? = null
    val list = mutableListOf<LinkClass>()

    val db = DataSqlite(context).readableDatabase
    try {
        val query = "SELECT * FROM DOCUMENTS ORDER BY DOUBLE_NUM DESC"
        cursor = db.rawQuery(query, arrayOf())

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()

            do {
                val linkClass = LinkClass()
                linkClass.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                linkClass.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                linkClass.doubleNum = cursor.getDouble(cursor.getColumnIndexOrThrow("DOUBLE_NUM"))
                linkClass.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))

                list.add(linkClass)
            } while (cursor.moveToNext())
        }
    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 135", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return list
}

/**
 * Returns one DOCUMENTS row with its DATA by GUID, or null. It reads the same columns as
 * getLinkClass, but from DOCUMENTS.
 */
fun getLinkClassDocument(context: Context, linkGuid: String): LinkClass? {
    var cursor: Cursor? = null

    val db = DataSqlite(context).readableDatabase
    try {
        val query = "SELECT * FROM DOCUMENTS WHERE GUID = ?"
        cursor = db.rawQuery(query, arrayOf(linkGuid))

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val linkClass = LinkClass()
            linkClass.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
            linkClass.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
            linkClass.doubleNum = cursor.getDouble(cursor.getColumnIndexOrThrow("DOUBLE_NUM"))
            linkClass.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
            linkClass.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
            return linkClass
        }

    } catch (e: Exception) {
        Log.e("TISOHRANA", "#error 134", e)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }
    return null
}

// Opens and closes the databases so that they get created
fun phantomCreateDb(context: Context) {
    // Only opening the database matters here: each handle is closed right away without running any
    // query.
    perfectCloseDb(DataSqlite(context).readableDatabase)
    perfectCloseDb(DataSqlite(context).readableDatabase)

    perfectCloseDb(UserSqlite(context).readableDatabase)
    perfectCloseDb(UserSqlite(context).readableDatabase)
}
