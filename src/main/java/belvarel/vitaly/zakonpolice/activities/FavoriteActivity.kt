/*
 * Shows the saved favorite articles in a list, with banner and interstitial ads, a font-size
 * picker and a clear-all action. onCreate sets up the ads, optional full-screen mode, the toolbar
 * and three local broadcast receivers, then calls beginLoad. beginLoad builds a new adapter from
 * getAllFavorites and uses checkNothingVisible to switch between the list and an empty
 * placeholder. Favorite and note broadcasts run beginLoad again, while font broadcasts and the
 * font dialog only rebind the current adapter. The blockClick flag is set by menu taps and cleared
 * after a delay or on resume, and the receivers registered in onCreate are unregistered in
 * onDestroy.
 */
package belvarel.vitaly.zakonpolice.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.adapters.FavoriteAdapter
import belvarel.vitaly.zakonpolice.classes.FavoriteClass
import belvarel.vitaly.zakonpolice.listeners.OnFavoriteClickListener
import belvarel.vitaly.zakonpolice.services.deleteFavoriteByGuid
import belvarel.vitaly.zakonpolice.services.deleteFavorites
import belvarel.vitaly.zakonpolice.services.getAllFavorites
import belvarel.vitaly.zakonpolice.services.getSharedPrefBoolean
import belvarel.vitaly.zakonpolice.services.isAdsTime
import belvarel.vitaly.zakonpolice.services.setSharedPrefInt
import belvarel.vitaly.zakonpolice.services.stripHTML

class FavoriteActivity : AppCompatActivity() {
    /**
     * Null whenever the last beginLoad found no favorites; the clear-all action and updateFontView
     * treat null as nothing being shown.
     */
    private var adapter: FavoriteAdapter? = null
    /**
     * Holds the last dialog opened from the menu so onDestroy can dismiss it; each new dialog
     * replaces the reference.
     */
    private var dialog: AlertDialog? = null
    /**
     * True while a font or clear-all action is in progress; both actions return at once while it
     * is set.
     */
    private var blockClick = false

    private fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    /**
     * Clears the block only after the R.integer.BLOCK_DEFAULT_DELAY milliseconds, so taps that
     * arrive in that window are ignored; the no-argument Handler posts to the looper of the thread
     * that creates it, here the main thread.
     */
    private fun unBlock() {
        Handler().postDelayed({
            blockClickable(false)
        }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)

        try {
            // If configuring or loading the banner throws, only this block ends and the rest of
            // onCreate still runs.
            findViewById<BannerAdView>(R.id.adViewFavoriteYandex).setAdUnitId(getString(R.string.main_yandex_banner))
            findViewById<BannerAdView>(R.id.adViewFavoriteYandex).setAdSize(AdSize.inlineSize(640, 50))
            val adRequest = AdRequest.Builder()
                    .build()
            findViewById<BannerAdView>(R.id.adViewFavoriteYandex).loadAd(adRequest)
        } catch (e: Exception) {
        }

        try {
            // The interstitial starts loading when the screen opens so it may be ready when the
            // user leaves; if the constructor throws, mInterstitialAd stays uninitialized, and
            // showAds checks for that.
            mInterstitialAd = InterstitialAd(this)
            mInterstitialAd.setAdUnitId(getString(R.string.main_yandex_fullscreen))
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

            requestNewInterstitial()
        } catch (e: Exception) {
        }

        // Full-screen mode is read from shared preferences, so a change takes effect the next time
        // the activity is created.
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_MODE), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))

        // Posted to the toolbar's queue, so the back arrow and title are applied after onCreate
        // returns; supportActionBar is non-null because setSupportActionBar ran just above.
        findViewById<Toolbar>(R.id.main_toolbar).post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle("Избранное")
        }

        // Each action string comes from resources, so senders must broadcast through
        // LocalBroadcastManager with the same string.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateFontReceiver,
                IntentFilter(applicationContext.getString(R.string.update_font_receiver)))

        LocalBroadcastManager.getInstance(this).registerReceiver(updateFavoriteReceiver,
                IntentFilter(applicationContext.getString(R.string.update_favorite_receiver)))

        LocalBroadcastManager.getInstance(this).registerReceiver(updateNoteReceiver,
                IntentFilter(applicationContext.getString(R.string.update_note_receiver)))

        // setHasFixedSize tells the RecyclerView that changes to the adapter's contents do not
        // change the view's own size.
        findViewById<RecyclerView>(R.id.favoriteRecycler).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.favoriteRecycler).layoutManager = LinearLayoutManager(applicationContext)

        beginLoad()
    }

    /**
     * Set only inside onCreate's try block, so every use has to check isInitialized first.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    private fun requestNewInterstitial() {
        val adRequest = AdRequest.Builder()
                .build()
        mInterstitialAd.loadAd(adRequest)
    }

    /**
     * Shows the interstitial only if it was created, has finished loading and isAdsTime allows it;
     * otherwise nothing happens and the caller carries on.
     */
    private fun showAds() {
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

    private val updateFontReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFontView()
        }
    }

    /**
     * Both favorite and note updates trigger a full reload through beginLoad.
     */
    private val updateFavoriteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            beginLoad()
        }
    }

    private val updateNoteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            beginLoad()
        }
    }

    /**
     * Reads all favorites and builds a new adapter on every call, so the previous adapter and its
     * listeners are dropped. On an empty list the adapter becomes null and the placeholder is
     * shown. Otherwise a tap on an item opens ArticleActivity with the item's guid, the star
     * deletes one favorite and share sends the article text.
     */
    private fun beginLoad() {
        val lists = getAllFavorites(applicationContext)
        if (lists.isEmpty()) {
            adapter = null
            findViewById<RecyclerView>(R.id.favoriteRecycler).adapter = adapter
            checkNothingVisible(0)
        } else {

            val clickListener = object : OnFavoriteClickListener {
                override fun onClick(favoriteClass: FavoriteClass) {
                    startActivity(Intent(applicationContext, ArticleActivity::class.java)
                            .putExtra(ArticleActivity.ARTICLE_GUID, favoriteClass.guid))
                }
            }

            adapter = FavoriteAdapter(lists, clickListener, applicationContext)

            adapter!!.setOnStarClickListener(object : OnFavoriteClickListener {
                override fun onClick(favoriteClass: FavoriteClass) {
                    // The adapter is changed only after the stored favorite is deleted.
                    // checkNothingVisible then gets the adapter's new itemCount, so when the count
                    // drops from 1 to 0 the placeholder replaces the list without a reload.
                    if (deleteFavoriteByGuid(applicationContext, favoriteClass.guid)) {
                        adapter?.apply {
                            swapFavorite(favoriteClass.guid)
                            checkNothingVisible(itemCount)
                        }
                        Toast.makeText(this@FavoriteActivity, "Статья удалена из избранного", Toast.LENGTH_SHORT)
                                .show()
                    } else {
                        Toast.makeText(this@FavoriteActivity, "Ошибка удаления статьи из избранного!", Toast.LENGTH_SHORT)
                                .show()
                    }
                }
            }
            )

            adapter?.apply {
                setOnShareClickListener(object : OnFavoriteClickListener {
                    override fun onClick(favoriteClass: FavoriteClass) {
                        // The shared text is the app name, a line break, the article's data with
                        // HTML removed by stripHTML, and a final line break; createChooser lets
                        // the user pick the receiving app each time.
                        val sb = StringBuilder()
                        sb.append(applicationContext.getString(R.string.app_name))
                        sb.appendln()
                        sb.append(stripHTML(favoriteClass.data))
                        sb.appendln()
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        val shareText = sb.toString()
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                        intent.putExtra(Intent.EXTRA_TEXT, shareText)
                        startActivity(Intent.createChooser(intent, getString(R.string.app_name)))
                    }
                })
            }

            findViewById<RecyclerView>(R.id.favoriteRecycler).adapter = adapter
            // Uses the adapter's own count rather than lists.size, so the view matches whatever
            // the adapter reports.
            adapter?.apply { checkNothingVisible(itemCount) }
        }
    }

    /**
     * Zero hides the list and shows the nothingFavorite scroll view; any other value, including a
     * negative one, shows the list.
     */
    private fun checkNothingVisible(size: Int) {
        if (size == 0) {
            findViewById<RecyclerView>(R.id.favoriteRecycler).visibility = View.GONE
            findViewById<ScrollView>(R.id.nothingFavorite).visibility = View.VISIBLE
        } else {
            findViewById<ScrollView>(R.id.nothingFavorite).visibility = View.GONE
            findViewById<RecyclerView>(R.id.favoriteRecycler).visibility = View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.favorite_menu, menu)
        return true
    }

    /**
     * If the interstitial is ready and allowed, it is shown before the default back handling
     * finishes the activity.
     */
    override fun onBackPressed() {
        showAds()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // when action button clicked
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's back arrow behaves like the back key: an ad may show, then the
                // activity finishes.
                showAds()
                finish()
                true
            }
            R.id.action_font_favorite -> {
                // Returning true while blocked consumes the tap, so the menu item does nothing.
                if (blockClick)
                    return true
                blockClickable()
                val fontList = arrayOf<CharSequence>(getString(R.string.small_font), getString(R.string.medium_font),
                        getString(R.string.large_font))

                // Создаем билдер алерт диалога
                val builder = AlertDialog.Builder(this@FavoriteActivity, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                // which is the tapped index, 0 to 2 in fontList, and is stored as 1 to 3; for
                // example, tapping the medium size at index 1 saves 2. Any other index is ignored.
                builder.setItems(fontList) { _, which ->
                    if (which >= 0 && which < 3) {
                        setSharedPrefInt(getString(R.string.FONT_SIZE_PREF), (which + 1), applicationContext)
                        updateFontView()
                    }
                }
                dialog = builder.create()
                dialog?.show()
                // The block is released on a timer that starts once the dialog is shown, not when
                // the dialog closes.
                unBlock()
                true
            }
            R.id.action_delete_favorite -> {
                if (blockClick)
                    return true
                blockClickable()
// Нет адаптера - избранное пустое
                if (adapter == null) {
                    Toast.makeText(this@FavoriteActivity, "Список пуст", Toast.LENGTH_SHORT).show()
                    unBlock()
                    return true
                }
                // Адаптер пустой - избранное пустое
                adapter?.apply {
                    if (itemCount == 0) {
                        Toast.makeText(this@FavoriteActivity, "Список пуст", Toast.LENGTH_SHORT).show()
                        unBlock()
                        return true
                    }
                }

                // Создаем билдер алерт диалога
                val builder = AlertDialog.Builder(this@FavoriteActivity, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Очистить избранное?")
                // On success, beginLoad reads storage again and shows the placeholder once no
                // favorites remain; on failure the current list is left as it is.
                builder.setPositiveButton("Да") { _, _ ->
                    if (deleteFavorites(applicationContext))
                    // обновление избранного
                    {
                        beginLoad()
                        Toast.makeText(this@FavoriteActivity, "Избранное очищено", Toast.LENGTH_SHORT).show()
                    } else
                        Toast.makeText(this@FavoriteActivity, "Ошибка при очищении избранного!", Toast.LENGTH_SHORT).show()

                }.setNegativeButton("Нет", null)
                dialog = builder.create()
                dialog?.show()
                unBlock()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Rows are bound again after the font preference changes, and reassigning the same adapter
     * makes the RecyclerView rebind its views from scratch. Nothing happens when the adapter is
     * null.
     */
    private fun updateFontView() {
        adapter?.apply {
            notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.favoriteRecycler).adapter = this
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFavoriteReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateNoteReceiver)
        // Dismisses any menu dialog that is still open so it is not left on the destroyed window.
        dialog?.dismiss()
    }

    /**
     * Clears the tap block on every return to the screen, for example from ArticleActivity or the
     * share chooser, without waiting for the delay.
     */
    override fun onResume() {
        super.onResume()
        blockClickable(false)
    }
}
