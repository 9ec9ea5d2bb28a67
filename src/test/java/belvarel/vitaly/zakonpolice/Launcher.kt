/*
 * Drives the manifest's launcher activity through Robolectric. It prints the action bar title and
 * subtitle, the two app name texts and each non-empty row of the main navigation menu. Nothing is
 * asserted, so only a crash or a missing view makes it fail.
 */
package belvarel.vitaly.zakonpolice

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.adapters.shownRowTexts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: Robolectric, the host here, creates App from AndroidManifest.xml; this starts the
 * activity that the manifest marks MAIN/LAUNCHER through create/start/resume and prints what its home
 * screen shows. It is no test and stays out of the default run: `mvn -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails at once if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        // The cast requires the launcher to be an AppCompatActivity, because the action bar is
        // read through supportActionBar.
        val activity = Robolectric.buildActivity(launcher, intent).setup().get() as AppCompatActivity
        // Idling the main looper lets posted work finish before the views are read.
        shadowOf(Looper.getMainLooper()).idle()

        println("${activity.supportActionBar?.title} | ${activity.supportActionBar?.subtitle}")
        println(activity.findViewById<TextView>(R.id.appBigName).text)
        println(activity.findViewById<TextView>(R.id.appChangeName).text)
        shownRowTexts(activity.findViewById<RecyclerView>(R.id.mainNavigationMenu))
            .filter { it.isNotEmpty() }.forEach { println("  $it") }
    }
}
