/*
 * Ties the floating button's visibility to the direction of nested scrolls. CoordinatorLayout asks
 * onStartNestedScroll whether to follow a scroll, then reports each step to onNestedScroll. There
 * a positive consumed dy hides a visible button and a negative one shows a hidden button.
 */
package belvarel.vitaly.zakonpolice.classes

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Behaviour of the notebook's floating button inside its CoordinatorLayout: it hides while the
 * list scrolls down and shows again when the list scrolls up. A hidden button is left INVISIBLE,
 * not GONE, because CoordinatorLayout passes no nested scroll to a GONE child, so a GONE button
 * could never come back; NoteActivity also shows it again when it finds it INVISIBLE.
 */
class FloatingActionButtonBehavior(context: Context, attrs: AttributeSet?) :
    CoordinatorLayout.Behavior<FloatingActionButton>(context, attrs) {

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: FloatingActionButton,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        // Only vertical scrolls of the list are followed.
        return (axes and ViewCompat.SCROLL_AXIS_VERTICAL) != 0
    }

    /**
     * dyConsumed is positive while the list scrolls toward its end and negative while it scrolls
     * toward its start; a step of 0 leaves the button as it is.
     */
    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: FloatingActionButton,
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int
    ) {
        // Only a VISIBLE button is hidden, so once onHidden has set INVISIBLE, further downward
        // steps do nothing.
        if (dyConsumed > 0 && child.visibility == View.VISIBLE) {
            // hide() alone would leave the button GONE.
            child.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
                override fun onHidden(fab: FloatingActionButton?) {
                    super.onHidden(fab)
                    fab?.visibility = View.INVISIBLE
                }
            })
        } else if (dyConsumed < 0 && child.visibility != View.VISIBLE) {
            // Any state other than VISIBLE, including the INVISIBLE set by onHidden, is shown on
            // the first upward step.
            child.show()
        }
    }
}
