package belvarel.vitaly.zakonpolice

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, giving doAsync's background threads time to finish. */
fun idleUntil(timeoutMillis: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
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
    val intent = shadowOf(from).nextStartedActivity
    return launch(Class.forName(intent.component!!.className) as Class<T>, intent)
}
