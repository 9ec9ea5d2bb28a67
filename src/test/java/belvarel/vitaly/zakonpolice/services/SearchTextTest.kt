/*
 * Checks replaceSearchHTML against exact expected strings, so any change to the highlight colour
 * or tag form must be mirrored in mark.
 */
package belvarel.vitaly.zakonpolice.services

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTextTest {

    /**
     * This is the exact wrapper expected around each match, so its colour string must equal the
     * one replaceSearchHTML emits.
     */
    private fun mark(s: String) = "<font color='#FFB300'>$s</font>"

    /**
     * The second case, abABxab, yields three marks: two touching matches at index 0 and 2, then
     * one at 5, so scanning resumes right after each match.
     */
    @Test
    fun replaceSearchHtmlMarksEveryMatchKeepingCaseAndTags() {
        // Case-insensitive by default: each match keeps its own case, the tags around it stay whole.
        assertEquals("<p><b>${mark("Полиция")}</b> и ${mark("полиция")}.</p>",
            replaceSearchHTML("ПОЛИЦИЯ", "<p><b>Полиция</b> и полиция.</p>"))
        // Adjacent matches, and a match right at the end.
        assertEquals(mark("ab") + mark("AB") + "x" + mark("ab"), replaceSearchHTML("ab", "abABxab"))
        // Case-sensitive: only the exact spelling.
        assertEquals("Полиция и ${mark("полиция")}", replaceSearchHTML("полиция", "Полиция и полиция", false))
        // Nothing to mark: empty query, query longer than the text, no match.
        assertEquals("текст", replaceSearchHTML("", "текст"))
        assertEquals("текст", replaceSearchHTML("текст и ещё", "текст"))
        assertEquals("текст", replaceSearchHTML("суд", "текст", false))
    }
}
