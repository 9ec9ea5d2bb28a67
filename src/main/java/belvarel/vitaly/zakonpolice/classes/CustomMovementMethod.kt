/*
 * Turns a touch on the text into a link press. The touch point becomes a line and a character
 * offset in the TextView's layout, and the clickable spans at that offset decide whether the touch
 * is handled here or passed to LinkMovementMethod.
 */
package belvarel.vitaly.zakonpolice.classes

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Movement method of the article and document texts. A tap on a ClickableSpan (the in-text
 * article links) calls that span's onClick when the finger is lifted. A touch on a link is
 * consumed without selecting the link text; any other touch is handled as by LinkMovementMethod.
 */
class CustomMovementMethod : LinkMovementMethod() {
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        // Only down and up are examined; moves and cancels always go to LinkMovementMethod.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Without a layout no offset can be found for the touch point.
            val layout = widget.layout ?: return false
            // The touch point is moved into the text's own coordinates.
            val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
            // Example: with 10 px top padding and no scroll, a touch at y = 50 is looked up at y =
            // 40 of the layout.
            val line = layout.getLineForVertical(y)
            val offset = layout.getOffsetForHorizontal(line, x.toFloat())
            val links = buffer.getSpans(offset, offset, ClickableSpan::class.java)
            if (links.isNotEmpty()) {
                if (action == MotionEvent.ACTION_UP) {
                    // When several spans cover the offset, only the first one returned is pressed.
                    links[0].onClick(widget)
                }
                return true
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
