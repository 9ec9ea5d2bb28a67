/*
 * Shared Robolectric helpers for the screen tests. They launch activities and follow the intents
 * those activities start, wait on the main looper for background work, reach list rows and dialog
 * buttons, and let click blocks expire. The helpers build on one another: row, answer and
 * saveNoteDialog all wait through idleUntil.
 */
package belvarel.vitaly.zakonpolice

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.widgets.NoteDialog
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until [done] holds, giving doAsync's background threads time to finish. */
fun idleUntil(timeoutMillis: Long = 10000, done: () -> Boolean) {
    // Example: with the default 10000 ms, check throws IllegalStateException about ten seconds
    // after the call.
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // done is tested only after an idle, so even a condition that is already true runs posted
        // work once; idleUntil { true } therefore serves as a single flush.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Starts [activity] through create/start/resume, as Android would. */
fun <T : Activity> launch(activity: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(activity, intent).setup().get()

/** Starts the activity that [from] asked for last, with the intent it gave. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> next(from: Activity): T {
    // nextStartedActivity takes the intent off the queue, so each call follows the next started
    // activity; if nothing was started, the call fails.
    val intent = shadowOf(from).nextStartedActivity
    return launch(Class.forName(intent.component!!.className) as Class<T>, intent)
}

/** Leaves no market app on the device: only a browser opens [link], and other intents find nothing. */
fun onlyBrowserOpens(activity: Activity, link: String) {
    val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
    shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser)
    // Only the browser intent has a resolve entry; with checkActivities on, starting any
    // unresolved intent throws instead of being recorded.
    shadowOf(activity.application).checkActivities(true)
}

/** The row at [position] of [list], scrolled into view and laid out. */
fun row(list: RecyclerView, position: Int): View {
    list.scrollToPosition(position)
    // scrollToPosition only requests a layout, so the holder appears only after the looper has
    // run.
    idleUntil { list.findViewHolderForAdapterPosition(position) != null }
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Lets the screens' click blocks (BLOCK_DEFAULT_DELAY) run out. */
fun passClickBlock() {
    // Runs the delayed posts due within one second of looper time, which covers a block delay of
    // at most that length.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** Presses [button] of the dialog shown last. */
fun answer(button: Int = DialogInterface.BUTTON_POSITIVE) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    // One flush lets the click's posted work run before the click block is waited out.
    idleUntil { true }
    passClickBlock()
}

/** Types [text] into the NoteDialog that [activity] shows under [tag], and saves it. */
fun saveNoteDialog(activity: AppCompatActivity, tag: String, text: String) {
    idleUntil { activity.supportFragmentManager.findFragmentByTag(tag) != null }
    val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as NoteDialog).dialog as AlertDialog
    dialog.findViewById<EditText>(R.id.noteAddData)!!.setText(text)
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
    // The tag disappears when the dialog fragment is dismissed, which marks the save as done.
    idleUntil { activity.supportFragmentManager.findFragmentByTag(tag) == null }
    passClickBlock()
}
