/*
 * Shows the about screen, whose cards open an email draft, a rating dialog, another in-app screen
 * and three links read from string resources. The email and rating cards share the blockClick
 * flag. A tap is ignored while it is set, the handler sets it, and unBlock clears it after the
 * BLOCK_DEFAULT_DELAY resource delay. onResume also clears it, so coming back to the screen leaves
 * no card blocked. The dialog field keeps the last rating dialog so that onDestroy can dismiss it.
 */
package belvarel.vitaly.zakonpolice.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.services.getSharedPrefBoolean
import java.util.Locale

class AboutActivity : AppCompatActivity() {

    private var dialog: AlertDialog? = null

    /**
     * True while a tap on the email or rating card is being handled; the other cards never read
     * it.
     */
    private var blockClick = false

    /**
     * The default of true lets a bare call block, and passing false unblocks.
     */
    private fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)

        // When the stored full-screen flag is true, the window hides the status bar with
        // FLAG_FULLSCREEN.
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_MODE), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))

        // These calls are queued on the toolbar's message queue, so they run after onCreate
        // returns; the non-null asserts rely on setSupportActionBar above.
        findViewById<Toolbar>(R.id.main_toolbar).post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "О приложении"
        }

        findViewById<RelativeLayout>(R.id.emailCard).setOnClickListener {
            if (blockClick) return@setOnClickListener
            blockClickable()
            // The message/rfc822 type makes the chooser offer mail apps; the subject joins a fixed
            // prefix with the app name, and the body is empty.
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.email_text)))
            val email = String.format(
                Locale.getDefault(),
                "Сообщение, " + getString(R.string.app_name) + ", версия - 2.2.6"
            )

            intent.putExtra(Intent.EXTRA_SUBJECT, email)
            intent.putExtra(Intent.EXTRA_TEXT, "")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(
                    Intent.createChooser(
                        intent,
                        "Отправить email..."
                    )
                )
            } catch (ex: ActivityNotFoundException) {
                val toast =
                    Toast.makeText(this, "Не удалось отправить email", Toast.LENGTH_SHORT)
                toast.show()
            }
            // This only schedules the reset, so a second tap within the delay is still dropped.
            unBlock()
        }

        findViewById<RelativeLayout>(R.id.rateCard).setOnClickListener {
            if (blockClick) return@setOnClickListener
            blockClickable()
            // likeOrNot returns as soon as the dialog is shown, so the delay counts from showing
            // it, not from the user's choice.
            likeOrNot()
            unBlock()
        }

        // The remaining cards start their target directly and do not check the click block.
        findViewById<RelativeLayout>(R.id.anotherCard).setOnClickListener {
            startActivity(Intent(applicationContext, ProductActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.privacyCard).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(applicationContext.getString(R.string.privacy_link))))
        }

        findViewById<RelativeLayout>(R.id.pravoCard).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(applicationContext.getString(R.string.oficial_pravo_link))))
        }

        findViewById<RelativeLayout>(R.id.developerCard).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(applicationContext.getString(R.string.developer_link))))
        }

    }

    /**
     * The no-argument Handler binds to the current thread's looper, which is the main thread here,
     * so the reset runs on the UI thread after the resource value in milliseconds.
     */
    private fun unBlock() {
        Handler().postDelayed({
            blockClickable(false)
        }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
    }

    /**
     * The positive button opens the store link, and the neutral button sends the same kind of
     * email as the email card, but with a different subject prefix.
     */
    private fun likeOrNot() {
        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        builder.setTitle("Пожалуйста, оцените приложение")
        builder.setMessage("Нам очень важно Ваше мнение! Если приложение не понравилось, напишите почему, если приложение Вам понравилось, поставьте пожалуйста оценку")
        builder.setPositiveButton("ОЦЕНИТЬ") { _, _ ->
            val uri = Uri.parse(getString(R.string.market_link))
            val intentNew = Intent(Intent.ACTION_VIEW, uri)

            // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
            intentNew.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )

            // Any exception from the store intent, not only ActivityNotFoundException, switches to
            // the http link.
            try {
                startActivity(intentNew)
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.http_link))))
            }
        }

        builder.setNeutralButton("НЕ ПОНРАВИЛОСЬ") { _, _ ->
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.email_text)))

            val email = String.format(
                Locale.getDefault(),
                "Приложение не понравилось, " + getString(R.string.app_name) + ", версия - 2.2.6"
            )

            intent.putExtra(Intent.EXTRA_SUBJECT, email)
            intent.putExtra(Intent.EXTRA_TEXT, "")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            try {
                startActivity(
                    Intent.createChooser(
                        intent,
                        "Отправить email..."
                    )
                )
            } catch (ex: ActivityNotFoundException) {
                val toast =
                    Toast.makeText(this, "Не удалось отправить email", Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        // Keeping the dialog in the field lets onDestroy dismiss it if the activity is destroyed
        // while it is still open.
        dialog = builder.create()
        dialog?.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result: Boolean
        // The toolbar's up arrow arrives as android.R.id.home and just finishes this activity.
        if (item.itemId == android.R.id.home) {
            finish()
            result = true
        } else
            result = super.onOptionsItemSelected(item)
        return result
    }

    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the chooser, the store or a link re-enables the cards at once, without
        // waiting for the delayed reset.
        blockClickable(false)
    }

}
