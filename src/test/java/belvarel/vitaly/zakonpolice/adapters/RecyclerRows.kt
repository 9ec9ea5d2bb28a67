/*
 * Helpers the adapter tests use to read what a RecyclerView shows. laidOutRows forces a layout
 * tall enough to bind every row and returns the child views. rowText flattens a row's visible
 * texts, and shownRowTexts combines the two.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.idleUntil

/** Lays [list] out in a tall frame, so every row is bound, and returns the rows. */
internal fun laidOutRows(list: RecyclerView): List<View> {
    idleUntil { true }
    // An exact 20000 px height lets the lists under test fit entirely, so no row is left unbound
    // off screen.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 20000)
    list.itemAnimator?.endAnimations() // drops rows that are only fading out
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** A row's visible texts joined by " / ", e.g. "Глава 1. Общие положения / (Статьи 1-4)". */
internal fun rowText(row: View): String = when {
    row.visibility != View.VISIBLE -> ""
    row is TextView -> row.text.toString()
    // Descends through nested layouts; hidden or empty children are skipped, so " / " only ever
    // separates real texts.
    row is ViewGroup -> (0 until row.childCount).map { rowText(row.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" / ")
    else -> ""
}

internal fun shownRowTexts(list: RecyclerView): List<String> = laidOutRows(list).map(::rowText)
