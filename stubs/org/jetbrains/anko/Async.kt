// Replacement for Anko's async helpers, which no registry here serves: doAsync runs on a background thread, uiThread on the main one.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import kotlin.concurrent.thread

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** Runs [task] on a new background thread; a throwable it raises is logged, as Anko did. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(WeakReference(this))
    /**
     * Starts a new daemon thread per call, where Anko used a shared pool.
     */
    thread(isDaemon = true) {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/** Runs [f] with the receiver on the main thread; false if the receiver is gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(ref) else Handler(Looper.getMainLooper()).post { f(ref) }
    return true
}
