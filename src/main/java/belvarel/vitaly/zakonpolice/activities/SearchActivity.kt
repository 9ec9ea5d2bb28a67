/*
 * Runs a text or voice search over the app's content and lists the matches, with a banner and an
 * interstitial ad around the screen. Typed, spoken and restored queries all end in beginSearch. It
 * hides the keyboard, locks the buttons and the font menu item, and runs getSearchResult on a
 * background thread. Back on the UI thread it either builds a SearchAdapter or shows the empty
 * view, then unlocks the controls. The adapter field is shared with updateFontView, which a local
 * broadcast or the font dialog triggers to redraw the rows. The interstitial is requested in
 * onCreate and offered only when the user leaves through back or the home arrow.
 */
package belvarel.vitaly.zakonpolice.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognizerIntent
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

import java.util.Locale

import kotlinx.android.synthetic.main.activity_search.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.adapters.SearchAdapter
import belvarel.vitaly.zakonpolice.classes.SearchClass
import belvarel.vitaly.zakonpolice.listeners.OnSearchClickListener
import belvarel.vitaly.zakonpolice.services.getSearchResult
import belvarel.vitaly.zakonpolice.services.getSharedPrefBoolean
import belvarel.vitaly.zakonpolice.services.isAdsTime
import belvarel.vitaly.zakonpolice.services.setSharedPrefInt

class SearchActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code for the speech recognizer; onActivityResult handles only results that carry
         * this code.
         */
        const val SPEECH_REQUEST_MODE = 101
    }

    /**
     * Null before any search, after an empty result and after the clear button; updateFontView
     * does nothing while it is null.
     */
    var adapter: SearchAdapter? = null
    /**
     * Captured in onCreateOptionsMenu; until then setMenuOn and setMenuOff find no item and do
     * nothing.
     */
    private var contentMenu: Menu? = null
    /**
     * When true, onCreateOptionsMenu hides the font item as soon as the menu is built.
     */
    private var initMenuOff = false
    /**
     * Kept so onDestroy can dismiss the font dialog if it is still open.
     */
    private var dialog: AlertDialog? = null
    /**
     * Stays uninitialized if the try block in onCreate throws before assigning it, which is why
     * showAds checks isInitialized first.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Every local broadcast with the update_font_receiver action redraws the list; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    private val updateFontReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFontView()
        }
    }

    /**
     * Notifies the adapter and rebinds it to the recycler, so the visible rows are redrawn and
     * pick up the stored font size.
     */
    fun updateFontView() {
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
            searchRecycler.adapter = adapter
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        //Яндекс рекламный блок
        try {
            // Banner setup errors are swallowed, so the screen still opens without the banner.
            adViewSearchYandex.adUnitId = getString(R.string.main_yandex_banner)
            adViewSearchYandex.setAdSize(AdSize.inlineSize(640, 50))
            val adRequest = AdRequest.Builder().build()
            adViewSearchYandex.loadAd(adRequest)
        } catch (ignored: Exception) {
        }

        //Создание полноэкранной рекламы
        try {
            // The listener only logs load success or failure and ignores other events; the first
            // ad is requested at once.
            mInterstitialAd = InterstitialAd(this)
            mInterstitialAd.setAdUnitId(getString(R.string.main_yandex_fullscreen))
            mInterstitialAd.setInterstitialAdEventListener(object : InterstitialAdEventListener {
                override fun onAdLoaded() {
                    Log.d("YANDEX", "Загружена реклама")
                }

                override fun onAdFailedToLoad(error: AdRequestError) {
                    Log.d("YANDEX", "Ошибка загрузки - $error")
                }

                override fun onAdShown() {}
                override fun onLeftApplication() {}
                override fun onReturnedToApplication() {}
                override fun onAdClicked() {}
                override fun onAdDismissed() {}
                override fun onImpression(impressionData: ImpressionData?) {}

            })
            requestNewInterstitial()
        } catch (e: Exception) {
        }


        //Проверяем на режим полного экрана
        val fullScreenKey = getString(R.string.FULL_SCREEN_MODE)
        // When the stored full-screen preference is on, the window gets FLAG_FULLSCREEN while the
        // action bar feature is kept.
        if (getSharedPrefBoolean(fullScreenKey, applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }


        //Изменяем UI Toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        // Posted to the toolbar so the title and back arrow are set on a later UI pass, after
        // setSupportActionBar above.
        main_toolbar.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Поиск"
        }

        //Обновления шрифта
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Paired with unregisterReceiver in onDestroy; the action string comes from resources, so
        // any sender must use the same string.
        localBroadcastManager.registerReceiver(
            updateFontReceiver, IntentFilter(
                applicationContext
                    .getString(R.string.update_font_receiver)
            )
        )

        //recycler
        searchRecycler.layoutManager = LinearLayoutManager(applicationContext)

        //Очищаем результаты поиска
        closeViewBtn.setOnClickListener {
            // Resets the screen to its empty state and drops the adapter, so font updates do
            // nothing until the next search.
            editSearch.text.clear()
            searchRecycler.visibility = View.GONE
            searchProgressBar.visibility = View.GONE
            nothingSearch.visibility = View.VISIBLE
            adapter = null

            main_toolbar.post {
                supportActionBar!!.subtitle = ""
            }

            //Показываем клавиатуру
            val inputMethodManager: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Reopens the keyboard on the search field so a new query can be typed right away.
            inputMethodManager.showSoftInput(
                findViewById(R.id.editSearch),
                InputMethodManager.SHOW_IMPLICIT
            )


        }

        //Голосовой поиск
        voiceViewBtn.setOnClickListener {
            try {
                // The free-form language model suits arbitrary phrases; the recognized text comes
                // back in onActivityResult.
                val intent: Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                    )
                }
                // If no app on the device handles speech recognition, the launch throws and the
                // catch shows the speech_text toast.
                startActivityForResult(intent, SPEECH_REQUEST_MODE)
            } catch (e: Exception) {
                val text = getString(R.string.speech_text)
                val duration = Toast.LENGTH_SHORT
                val toast = Toast.makeText(this, text, duration)
                toast.show()
            }
        }

        //Поиск
        searchViewBtn.setOnClickListener {
            beginSearch()
        }

        //Начинаем поиск по enter
        editSearch.setOnEditorActionListener { _, actionId, _ ->
            if (editSearch.text.toString().isBlank()) {
                // Blank input is ignored; for other input only the IME search action starts a
                // search, and returning false leaves the editor's default action handling in
                // place.
                return@setOnEditorActionListener false
            }
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                beginSearch()
            }
            return@setOnEditorActionListener false
        }


        //Проверяем повторный вход
        var restoreText: String? = null
        // A search resumes after recreation only if onSaveInstanceState stored both the flag and
        // the text, which it does only for non-blank text.
        var enableSearch = false
        if (savedInstanceState != null) {
            restoreText = savedInstanceState.getString(getString(R.string.SEARCH_TEXT))
            enableSearch = savedInstanceState.getBoolean(getString(R.string.SEARCH_ENABLE), false)
        }

        //Продолжаем поиск
        if (enableSearch && restoreText != null) {
            editSearch.setText(restoreText)
            // The saved text is searched again; results themselves are not kept across recreation.
            beginSearch()

        }


    }

    /**
     * Each call sends a fresh ad request; onCreate is the only caller.
     */
    private fun requestNewInterstitial() {
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * Shows the interstitial only if it was constructed, has finished loading and isAdsTime allows
     * it now; otherwise it at most logs.
     */
    private fun showAds() {
        if (::mInterstitialAd.isInitialized)  //Переключаем рекламу
            if (mInterstitialAd.isLoaded) {
                Log.d("YANDEX", "Реклама загружена и проинициализирована")
                if (isAdsTime(applicationContext)) {
                    mInterstitialAd.show()
                } else {
                    Log.d("YANDEX", "Время рекламы не пришло!")
                }


            }
    }

    private fun beginSearch() {
        // Blank or whitespace-only queries return before any UI change, so the buttons are never
        // locked for them.
        if (editSearch.text == null || editSearch.text.toString().isBlank()) {
            return
        }
        // Hides the font item while loading; setMenuOn in the UI-thread block shows it again.
        setMenuOff()
        //Убираем клавиатуру
        val inputMethodManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(editSearch.windowToken, 0)

        searchRecycler.visibility = View.GONE
        searchProgressBar.visibility = View.VISIBLE
        nothingSearch.visibility = View.GONE

        // Блокируем кнопки на время поиска
        searchViewBtn.isEnabled = false
        voiceViewBtn.isEnabled = false
        closeViewBtn.isEnabled = false

        // Trimmed and lowercased with Locale.ROOT, e.g. "  Arrest " becomes "arrest"; this same
        // string goes to getSearchResult and SearchAdapter.
        val text = editSearch.text.toString().trim().toLowerCase(Locale.ROOT)

        // getSearchResult runs off the main thread; the uiThread block then applies the outcome to
        // the views.
        doAsync {
            val results = getSearchResult(applicationContext, text)
            uiThread {
                // No matches: the old adapter is detached and the empty view shown, but the
                // adapter field keeps its previous value.
                if (results.isEmpty()) {
                    searchRecycler.adapter = null
                    searchRecycler.visibility = View.GONE
                    searchProgressBar.visibility = View.GONE
                    nothingSearch.visibility = View.VISIBLE
                } else {

                    // обработка нажатия на статью
                    val clickListener: OnSearchClickListener = object : OnSearchClickListener {
                        // Opens ArticleActivity with the chosen result's guid and the query string
                        // the adapter passes back.
                        override fun onClick(searchClass: SearchClass, query: String) {
                            startActivity(
                                Intent(applicationContext, ArticleActivity::class.java)
                                    .putExtra(
                                        ArticleActivity.ARTICLE_GUID,
                                        searchClass.guid
                                    )
                                    .putExtra(ArticleActivity.ARTICLE_EXTRA_SEARCH, query)
                            )
                        }
                    }

                    adapter = SearchAdapter(results, text, applicationContext, clickListener)
                    searchRecycler.adapter = adapter
                    searchProgressBar.visibility = View.GONE
                    nothingSearch.visibility = View.GONE
                    searchRecycler.visibility = View.VISIBLE
                }
                main_toolbar.post {
                    // Quotes the field's text as it stands when the post runs, not the lowercased
                    // query, e.g. «Arrest».
                    val subtitle: String = "«" + editSearch.text + "»"
                    supportActionBar!!.subtitle = subtitle
                }

                // Runs in both branches, so controls are restored whether or not anything was
                // found.
                setMenuOn()

                // Разблокируем кнопки
                searchViewBtn.isEnabled = true
                voiceViewBtn.isEnabled = true
                closeViewBtn.isEnabled = true
            }
        }
    }

    override fun onBackPressed() {
        // Both exits, back and the home arrow, try the interstitial before the screen closes.
        showAds()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                showAds()
                finish()
            }
            // List positions 0..2 are stored as 1..3, e.g. choosing the large font stores 3 under
            // FONT_SIZE_PREF, and the list is redrawn at once.
            R.id.action_search_font -> {
                val items = arrayOf(
                    getString(R.string.small_font),
                    getString(R.string.medium_font),
                    getString(R.string.large_font)
                )
                val dialogBuilder =
                    AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                dialogBuilder.setTitle("Выберите размер")
                dialogBuilder.setItems(items) { _, item ->
                    if (item in 0..2) {
                        val namePropFont = getString(R.string.FONT_SIZE_PREF)
                        setSharedPrefInt(namePropFont, item + 1, applicationContext)
                        updateFontView()
                    }
                }
                dialog = dialogBuilder.create()
                dialog?.show()
            }
            else -> return super.onOptionsItemSelected(item)

        }
        // True for the two handled items; every other item goes to the superclass.
        return true
    }


    //сохранение строки после поворота экрана
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing extra is saved for blank text, so onCreate sees enableSearch false and starts
        // empty.
        if (editSearch.text == null || editSearch.text.toString().isBlank()) {
            return
        }
        outState.putBoolean(getString(R.string.SEARCH_ENABLE), true)
        // Saved trimmed but not lowercased; beginSearch lowercases it again on restore.
        val text = editSearch.text.toString().trim()
        outState.putString(getString(R.string.SEARCH_TEXT), text)
    }

    fun setMenuOn() {
        val menuFont = contentMenu?.findItem(R.id.action_search_font)
        if (menuFont != null) {
            menuFont.isVisible = true
        }
    }

    private fun setMenuOff() {
        val menuFont = contentMenu?.findItem(R.id.action_search_font)
        if (menuFont != null) {
            menuFont.isVisible = false
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        // Stored so later setMenuOn and setMenuOff calls can reach the font item.
        contentMenu = menu
        if (initMenuOff) {
            setMenuOff()
        }
        return true
    }

    // This callback is invoked when the Speech Recognizer returns.
    // This is where you process the intent and extract the speech text from the intent.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only successful results for the speech request code are handled; the superclass is still
        // called for every result.
        if (requestCode == SPEECH_REQUEST_MODE && resultCode == RESULT_OK) {
            try {
                val results = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                // Takes the recognizer's first candidate. A missing list gives an empty string,
                // which beginSearch ignores as blank. Exceptions here, such as null data, show the
                // speech_error toast.
                val result: String? = if (results == null) "" else results[0]
                if (result != null) {
                    editSearch.setText(result)
                    beginSearch()
                }
            } catch (e: Exception) {
                val text = getString(R.string.speech_error)
                val duration = Toast.LENGTH_SHORT
                val toast = Toast.makeText(this, text, duration)
                toast.show()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any open font dialog and removes the receiver registered in onCreate, so font
        // broadcasts no longer reach this screen.
        dialog?.dismiss()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)

        val inputMethodManager: InputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard for the search field as the screen goes away.
        inputMethodManager.hideSoftInputFromWindow(editSearch.windowToken, 0)
    }
}
