/*
 * Checks the contents and filter lists built from the bundled law data: header rows before each
 * chapter, filter entries for chapters, parts and global parts, name lookup by id, the quick
 * article list with favourites first, and the text size taken from the font setting. All settings
 * go through the "SharedPref" preferences held in prefs.
 */
package belvarel.vitaly.zakonpolice.services

import belvarel.vitaly.zakonpolice.enums.ContentEnum
import belvarel.vitaly.zakonpolice.enums.ContentFilterEnum
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentsDataTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("SharedPref", 0)

    @Test
    fun contentsPutOneHeaderBeforeEachChapterWithSubtitleFromInfo() {
        val list = getContents(app)
        // Nine rows in all, three chapter headers and six articles, with ids numbered 1 to 9 in
        // order.
        assertEquals((1..9).toList(), list.map { it.ids })
        val headers = list.filter { it.type == ContentEnum.CHAPTER }
        // Chapter 1's header is followed by articles 1 to 4, chapter 2's by article 5, and chapter
        // 3's by article 12, hence positions 0, 5 and 7.
        assertEquals(listOf(0, 5, 7), headers.map { list.indexOf(it) })
        assertEquals(listOf("Глава 1. Общие положения", "Глава 2. Принципы деятельности полиции", "Глава 3. Обязанности и права полиции"), headers.map { it.name })
        // Each header's second line is the chapter's info: its article range, or "Утратила силу".
        assertEquals(listOf("(Статьи 1-4)", "(Статья 5)", "Утратила силу"), headers.map { it.smallText })
        assertEquals(listOf(1, 2, 3), headers.map { it.chapterId })
        // Chapters 1 and 2 belong to part 1, chapter 3 to part 2.
        assertEquals(listOf(1, 1, 2), headers.map { it.partId })
        val a12 = list.last()
        assertEquals(listOf("a0000000-0000-4000-8000-000000000012", "12", "3", "2", "1"),
            listOf(a12.guid, a12.textNum, a12.chapterId.toString(), a12.partId.toString(), a12.globalPartId.toString()))
    }

    @Test
    fun filterListsAndNamesForEachKind() {
        val chapters = getContentFilter(app, ContentFilterEnum.CHAPTER)
        // Each list begins with an entry for id 0 that clears the filter.
        assertEquals(listOf("Все главы", "Глава 1. Общие положения", "Глава 2. Принципы деятельности полиции", "Глава 3. Обязанности и права полиции"), chapters.map { it.name })
        assertEquals(listOf("(Очистить фильтр)", "(Статьи 1-4)", "(Статья 5)", "Утратила силу"), chapters.map { it.smallName })
        assertEquals(listOf(0, 1, 2, 3), chapters.map { it.ids })
        // Both ids and id run 0 to 3 for chapters, matching list positions.
        assertEquals(listOf(0, 1, 2, 3), chapters.map { it.id })
        val parts = getContentFilter(app, ContentFilterEnum.PART)
        assertEquals(listOf("(Очистить фильтр)", "(Главы 1-2)", "(Глава 3)"), parts.map { it.smallName })
        val global = getContentFilter(app, ContentFilterEnum.GLOBAL_PART)
        assertEquals(listOf("Все части", "Текст закона"), global.map { it.name })
        assertEquals("(Разделы 1-2)", global[1].smallName)

        assertEquals("Глава 2. Принципы деятельности полиции", getFilterName(app, 2, ContentFilterEnum.CHAPTER))
        assertEquals("Раздел 2. Обязанности и права", getFilterName(app, 2, ContentFilterEnum.PART))
        assertEquals("Текст закона", getFilterName(app, 1, ContentFilterEnum.GLOBAL_PART))
        // An id with no entry gives an empty name rather than an error.
        assertEquals("", getFilterName(app, 99, ContentFilterEnum.CHAPTER))
    }

    @Test
    fun fastArticlesPutFavouritesFirstUnlessSwitchedOff() {
        addFavorite(app, "a0000000-0000-4000-8000-000000000012")
        addFavorite(app, "a0000000-0000-4000-8000-000000000003")
        val top = getFastArticles(app)
        // Favourites come first in article order (3 before 12), whatever the order they were added
        // in; the rest follow ascending.
        assertEquals(listOf("3", "12", "1", "2", "4", "5"), top.map { it.name })
        assertEquals(listOf(true, true, false, false, false, false), top.map { it.isFavorite })
        assertEquals((0..5).toList(), top.map { it.ids })
        // smallName holds the article's GUID.
        assertEquals("a0000000-0000-4000-8000-000000000003", top[0].smallName)

        prefs.edit().putBoolean("TOP_FAST_FAVORITE", false).commit()
        val plain = getFastArticles(app)
        assertEquals(listOf("1", "2", "3", "4", "5", "12"), plain.map { it.name })
        // With TOP_FAST_FAVORITE off, the plain article order returns, but favourites are still
        // flagged.
        assertEquals(listOf(false, false, true, false, false, true), plain.map { it.isFavorite })
    }

    @Test
    fun textSizeFollowsFontSetting() {
        assertEquals(18f, getTextSizeSetting(app))
        // Settings 1, 2 and 3 give 14, 18 and 22; the unknown 7 falls back to 18, the same as
        // having no setting.
        for ((setting, size) in listOf(1 to 14f, 2 to 18f, 3 to 22f, 7 to 18f)) {
            prefs.edit().putInt("FONT_SIZE_PREF", setting).commit()
            assertEquals(size, getTextSizeSetting(app))
        }
    }
}
