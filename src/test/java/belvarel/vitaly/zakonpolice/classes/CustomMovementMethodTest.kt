/*
 * Checks that a TextView using CustomMovementMethod triggers a ClickableSpan only when the finger
 * lifts, and exactly once, while both touch events count as handled.
 */
package belvarel.vitaly.zakonpolice.classes

import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomMovementMethodTest {

    @Test
    fun tapOnLinkClicksItOnceWhenLifted() {
        var clicks = 0
        val text = SpannableString("статья 1 и ещё текст")
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) { clicks++ }
        }, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val tv = TextView(RuntimeEnvironment.getApplication())
        tv.movementMethod = CustomMovementMethod()
        tv.text = text
        tv.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        // Measure and layout give the TextView a Layout, which is needed to map a touch point to a
        // character offset.
        tv.layout(0, 0, 400, tv.measuredHeight)
        val t = SystemClock.uptimeMillis()
        // The point (1, 1) falls on the first characters, inside the span; pressing down alone
        // must not click.
        assertTrue(tv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0)))
        assertEquals(0, clicks)
        assertTrue(tv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0)))
        assertEquals(1, clicks)
    }
}
