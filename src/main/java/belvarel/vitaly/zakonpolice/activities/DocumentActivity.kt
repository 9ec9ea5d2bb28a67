/*
 * Shows one stored HTML text, picked by a GUID and a type passed in the launching intent, in a
 * scrollable text view whose article links open ArticleActivity. onCreate first sets up a Yandex
 * banner and a full-screen ad, then loads the text through getLinkClass or getLinkClassDocument
 * and sets the toolbar title and subtitle. Picking a font size from the menu saves a preference,
 * resizes this view and sends a local broadcast; the receiver registered in onCreate and
 * unregistered in onDestroy applies that broadcast here as well. The full-screen ad is only tried
 * when the user leaves with Back or Up.
 */
package belvarel.vitaly.zakonpolice.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

import kotlinx.android.synthetic.main.activity_document.*

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.CustomMovementMethod
import belvarel.vitaly.zakonpolice.classes.DocumentTypeEnum
import belvarel.vitaly.zakonpolice.services.getLinkClass
import belvarel.vitaly.zakonpolice.services.getLinkClassDocument
import belvarel.vitaly.zakonpolice.services.getSharedPrefBoolean
import belvarel.vitaly.zakonpolice.services.getTextSizeSetting
import belvarel.vitaly.zakonpolice.services.isAdsTime
import belvarel.vitaly.zakonpolice.services.setSharedPrefInt

class DocumentActivity : AppCompatActivity() {

    /**
     * Filled from the CONTENT_GUID extra, or the empty string when that extra is absent.
     */
    private var contentGuid = ""
    /**
     * Replaced in onCreate by the DOCUMENT_TYPE extra, which the launching intent must carry as a
     * DocumentTypeEnum.
     */
    private var docType = DocumentTypeEnum.DOCUMENT

    /**
     * Held so onDestroy can dismiss a font dialog that is still open.
     */
    private var dialog: AlertDialog? = null
    /**
     * Set to the loaded record's name and used both as the toolbar subtitle and as the first line
     * of shared text; it stays empty when the lookup returns null.
     */
    private var subtitle = ""

    /**
     * Assigned inside a try block whose failures are swallowed, so showAds checks isInitialized
     * before using it.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)

        // Banner setup failures are caught and ignored so the document still opens without ads.
        try {
            // Creating ad id
            adViewDocumentYandex.setAdUnitId(getString(R.string.advanced_yandex_banner))
            // Creating the ad.
            adViewDocumentYandex.setAdSize(AdSize.inlineSize(640,50))
            // Creating the request for ad.
            val adRequest = AdRequest.Builder().build()
            adViewDocumentYandex.loadAd(adRequest)
        } catch (ex: Exception) {
        }

        // Создание mInterstitialAd.
        try {
            // Загрузка полноэкранной рекламы Yandex
            mInterstitialAd = InterstitialAd(this)
            // The listener only logs load success or failure; the other callbacks do nothing.
            mInterstitialAd.setAdUnitId(getString(R.string.advanced_yandex_fullscreen))
            mInterstitialAd.setInterstitialAdEventListener(object : InterstitialAdEventListener {
                override fun onAdLoaded() {
                    Log.d("YANDEX", "Загружена реклама")
                }

                override fun onAdFailedToLoad(error: AdRequestError) {
                    Log.d("YANDEX", "Ошибка загрузки - $error")
                }

                override fun onAdShown() {
                }

                override fun onAdDismissed() {

                }

                override fun onAdClicked() {
                }

                override fun onLeftApplication() {
                }

                override fun onReturnedToApplication() {
                }

                override fun onImpression(impressionData: ImpressionData?) {
                }

            })

            // Создание запроса объявления.
            requestNewInterstitial()
        } catch (ex: Exception) {
        }

        val sharedPrefFullScreenKey = getString(R.string.FULL_SCREEN_MODE)

        // With the saved full-screen preference on, the status bar is hidden while the action bar
        // feature is kept.
        if (getSharedPrefBoolean(sharedPrefFullScreenKey, applicationContext)) {
            // Request the action bar window feature
            this.supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            // Remove notification bar
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        contentGuid = intent.getStringExtra(CONTENT_GUID) ?: ""
        docType = intent.getSerializableExtra(DOCUMENT_TYPE) as DocumentTypeEnum

        // Both branches do the same view setup and differ only in the lookup used; when a lookup
        // returns null, the text view stays empty and the subtitle stays blank.
        when (docType) {
            DocumentTypeEnum.CHANGE -> {
                val linkClass = getLinkClass(applicationContext, contentGuid)
                if (null != linkClass) {
                    documentTextView.textSize = getTextSizeSetting(applicationContext)
                    documentTextView.movementMethod = CustomMovementMethod()
                    setTextViewHTMLClickable(documentTextView, linkClass.data)
                    subtitle = linkClass.name
                }
            }

            DocumentTypeEnum.DOCUMENT -> {
                val linkClass = getLinkClassDocument(applicationContext, contentGuid)
                if (null != linkClass) {
                    documentTextView.textSize = getTextSizeSetting(applicationContext)
                    documentTextView.movementMethod = CustomMovementMethod()
                    setTextViewHTMLClickable(documentTextView, linkClass.data)
                    subtitle = linkClass.name
                }
            }
        }

        // The toolbar values are set in a posted block that runs after onCreate returns, by which
        // time the subtitle is already filled in.
        setSupportActionBar(main_toolbar)

        // Show the Up button in the action bar.
        main_toolbar.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)

            supportActionBar!!.title = "Документация"
            supportActionBar!!.subtitle = subtitle
        }

        // Paired with unregisterReceiver in onDestroy; the receiver property is ready here because
        // property initializers run when the activity is constructed.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                updateFontReceiver,
                IntentFilter(applicationContext.getString(R.string.update_font_receiver))
        )
    }

    /**
     * Catches font-change broadcasts from any screen, this one included, and reapplies the stored
     * size.
     */
    private val updateFontReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFontView()
        }
    }

    /**
     * Called only from onCreate in this class, so after an ad has been shown no new one is
     * requested here.
     */
    private fun requestNewInterstitial() {
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * Shows the ad only when three conditions hold: the ad object was created, an ad has finished
     * loading, and isAdsTime allows it; otherwise nothing happens beyond a log line.
     */
    private fun showAds() {
        // Показ рекламного баннера
        if (::mInterstitialAd.isInitialized) {
            if (mInterstitialAd.isLoaded) {
                Log.d("YANDEX", "Реклама загружена и проинициализирована")

                if (isAdsTime(applicationContext)) {
                    mInterstitialAd.show()
                } else {
                    Log.d("YANDEX", "Время рекламы не пришло!")
                }
            }
        }
    }

    /**
     * Parses the HTML into a Spanned, using legacy mode on API 24 and later and the deprecated
     * overload before that, then swaps every link span for the custom click handler.
     */
    private fun setTextViewHTMLClickable(text: TextView, html: String) {
        val sequence = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(html)
        }

        // The parsed text is copied into a mutable builder so spans can be replaced.
        val builder = SpannableStringBuilder(sequence)
        // Collects all URLSpans over the whole text; when the HTML has no links, the array is
        // empty and the text is set unchanged.
        val urls: Array<URLSpan> = builder.getSpans(0, sequence.length, URLSpan::class.java)

        for (span: URLSpan in urls) {
            makeLinkClickable(builder, span)
        }

        text.text = builder
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same range and with the same flags,
     * keeping the link's position while changing what a tap does.
     */
    private fun makeLinkClickable(
        strBuilder: SpannableStringBuilder,
        span: URLSpan
    ) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                // The link target is read as fields separated by semicolons; for example "a;N;g1"
                // splits into three parts, and when N equals the ARTICLE_LINK integer and g1 is
                // not blank, ArticleActivity opens with g1 as its GUID.
                val linkParts = span.url.split(";")

                // Links with fewer than three parts are ignored on tap.
                if (linkParts.size > 2) {
                    if (linkParts[1].toInt() == applicationContext.resources.getInteger(R.integer.ARTICLE_LINK)) {
                        val articleGuid = linkParts[2]

                        if (articleGuid.isNotBlank()) {
                            startActivity(
                                Intent(applicationContext, ArticleActivity::class.java)
                                    .putExtra(ArticleActivity.ARTICLE_GUID, articleGuid)
                            )
                        }
                    }
                }
            }
        }

        // The old URLSpan is removed after the new span is set, so the default URL handling no
        // longer applies to this range.
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.document_menu, menu)
        return true
    }

    /**
     * The ad is tried before super so it can appear while the activity finishes.
     */
    override fun onBackPressed() {
        showAds()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up button behaves like Back: it tries the ad and then closes the screen.
            android.R.id.home -> {
                showAds()
                finish()
                return true
            }

            R.id.action_share_document -> {
                // The shared body is the subtitle followed by the view's text, each ending in a
                // line separator; converting it to a string keeps only the plain characters, not
                // the spans.
                val textToShare = StringBuilder()
                    .appendln(subtitle)
                    .appendln(documentTextView.text)

                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"

                val body = textToShare.toString()
                val sub = applicationContext.getString(R.string.app_name)

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, sub)
                sharingIntent.putExtra(Intent.EXTRA_TEXT, body)
                startActivity(
                    Intent.createChooser(
                        sharingIntent,
                        applicationContext.getString(
                            R.string.app_name
                        )
                    )
                )
                return true
            }

            // The three labels are listed smallest first, and their order is what maps them to
            // stored sizes.
            R.id.action_font_document -> {
                val sizes = arrayOf<CharSequence>(
                    getString(R.string.small_font),
                    getString(R.string.medium_font),
                    getString(R.string.large_font)
                )

                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)

                builder.setTitle("Выберите размер")

                // add a list
                builder.setItems(sizes) { _, which ->
                    if (which >= 0 && which < 3) {
                        // The list index is stored plus one, so small, medium and large become 1,
                        // 2 and 3; for example, picking medium (index 1) stores 2.
                        setSharedPrefInt(
                            getString(R.string.FONT_SIZE_PREF),
                            which+1,
                            applicationContext
                        )

                        updateFontView()

                        // Other open screens resize through this broadcast; this activity's own
                        // receiver also gets it and applies the same size a second time.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(
                            Intent(applicationContext.getString(R.string.update_font_receiver))
                        )
                    }
                }

                // Kept in the field so it can be dismissed in onDestroy.
                dialog = builder.create()

                dialog?.show()

                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reads the saved size through getTextSizeSetting each time, so it always reflects the latest
     * stored preference.
     */
    private fun updateFontView() {
        documentTextView.textSize = getTextSizeSetting(applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Dismissing here keeps an open dialog from outliving its activity window.
        dialog?.dismiss()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
    }

    companion object {
        /**
         * Intent extra keys that callers use to pass the content GUID and the DocumentTypeEnum
         * value.
         */
        const val CONTENT_GUID = "CONTENT_GUID"
        const val DOCUMENT_TYPE = "DOCUMENT_TYPE"
    }
}
