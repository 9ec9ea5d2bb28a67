/*
 * Lists the stored history entries: a JSON list of HistoryClass is read from shared preferences,
 * sorted newest first, given a header row before each new calendar day and handed to
 * HistoryAdapter in a RecyclerView. Two local broadcasts keep the screen current: one reloads the
 * list, the other only redraws rows after a font change. The toolbar menu offers a font-size
 * picker and a clear-history prompt, both guarded by a short click block that onResume also
 * resets. Receivers are registered in onCreate and unregistered in onDestroy, which also dismisses
 * any open dialog.
 */
package belvarel.vitaly.zakonpolice.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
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

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest

import java.lang.reflect.Type
import java.text.DateFormat
import java.util.Date

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.adapters.HistoryAdapter
import belvarel.vitaly.zakonpolice.classes.HistoryClass
import belvarel.vitaly.zakonpolice.listeners.OnHistoryClickListener
import belvarel.vitaly.zakonpolice.services.checkOldHistory
import belvarel.vitaly.zakonpolice.services.getSharedPrefBoolean
import belvarel.vitaly.zakonpolice.services.getSharedPrefString
import belvarel.vitaly.zakonpolice.services.setSharedPrefInt
import belvarel.vitaly.zakonpolice.services.setSharedPrefString

class HistoryActivity : AppCompatActivity() {
    private var adapter: HistoryAdapter? = null
    /**
     * Debounce flag for the menu actions: a handler sets it on entry, and unBlock clears it after
     * the BLOCK_DEFAULT_DELAY resource, in milliseconds, on the main thread's Handler.
     */
    private var blockClick = false
    private fun blockClickable(b:Boolean = true) { blockClick = b }
    private fun unBlock() { Handler().postDelayed({blockClickable(false)}, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong()) }
    /**
     * Only the most recently created dialog is kept, so onDestroy can dismiss it and avoid leaking
     * its window.
     */
    private var dialog: AlertDialog? = null



    /**
     * Any broadcast with the update_history_receiver action rebuilds the whole list from
     * preferences, headers included.
     */
    private val updateHistoryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            beginLoad()
        }
    }
    private val updateFontReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFontView()
        }
    }
    /**
     * Rebinds every row so a changed font setting takes effect; the list data itself is not
     * touched.
     */
    private fun updateFontView() { adapter?.notifyDataSetChanged() }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        // Ad setup failures are swallowed so the screen still opens, just without a banner.
        try {
            findViewById<BannerAdView>(R.id.adViewHistoryYandex).setAdUnitId(getString(R.string.advanced_yandex_banner))
            findViewById<BannerAdView>(R.id.adViewHistoryYandex).setAdSize(AdSize.inlineSize(640, 50))
            val adRequest = AdRequest.Builder().build()
            findViewById<BannerAdView>(R.id.adViewHistoryYandex).loadAd(adRequest)
        }
        catch (e: Exception) { }

        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_MODE),applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        // Deferred until the toolbar is attached; supportActionBar is non-null here because
        // setSupportActionBar ran just above.
        findViewById<Toolbar>(R.id.main_toolbar).post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "История просмотров"
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(updateFontReceiver, IntentFilter(
            applicationContext.getString(R.string.update_font_receiver)))
        LocalBroadcastManager.getInstance(this).registerReceiver(updateHistoryReceiver, IntentFilter(
            applicationContext.getString(R.string.update_history_receiver)))

        findViewById<RecyclerView>(R.id.historyRecycler).layoutManager = LinearLayoutManager(applicationContext)
        // Runs before the first load so beginLoad sees whatever state it leaves in preferences.
        checkOldHistory(applicationContext)
        beginLoad()

    }

    private fun beginLoad() {
        // A missing or blank value yields an empty list; otherwise dates are parsed with
        // standart_date_format, which must match the format used when the history was saved.
        val historyJson = getSharedPrefString(applicationContext.getString(R.string.SAVE_HISTORY_MODERN),applicationContext)
        val historyList: MutableList<HistoryClass> =
            if (historyJson.isNullOrBlank()) mutableListOf<HistoryClass>()
            else {
                val gson: Gson = GsonBuilder().setDateFormat(getString(R.string.standart_date_format)).create()
                val listType: Type = object : TypeToken<MutableList<HistoryClass>>(){}.type
                gson.fromJson<MutableList<HistoryClass>>(historyJson, listType)
            }

        //Пустой список или нет
        if (historyList.isEmpty()) {
            // Clearing the adapter is what lets the delete action detect an empty list.
            adapter = null
            findViewById<RecyclerView>(R.id.historyRecycler).adapter = adapter
            checkNothingVisible(0)
        } else {

            //Добавляем заголовки
            if (historyList.size > 1) { historyList.sortByDescending { it.dateView } }
            // After the descending sort, index 0 is the newest entry, so the first header carries
            // its date.
            var dayDate = historyList[0].dateView
            val headerPositions = mutableListOf<Pair<Int, Date>>()
            historyList.add(0, HistoryClass().apply { dateView = dayDate; head = true })
            // Indices here already include the inserted first header; index 0 is skipped, and
            // index 1 always matches dayDate, so it never gets a header of its own.
            historyList.forEachIndexed { index, historyClass ->
                if (index != 0) {
                    // Days are compared as default-locale date strings, ignoring time. Example:
                    // entries at 10:00 and 08:00 on one day share a header, while one at 23:00 the
                    // previous day differs and starts a new header.
                    if (DateFormat.getDateInstance().format(dayDate) != DateFormat.getDateInstance().format(historyClass.dateView)) {
                        dayDate = historyClass.dateView
                        headerPositions.add(Pair(index, dayDate))
                    }
                }
            }
            // The positions in headerPositions were taken after the first header was added, and
            // each insertion shifts the later rows by one. Example: [H1, a, b, c] where c starts a
            // new day puts the next header at 3+0, giving [H1, a, b, H2, c]. A second change found
            // at index 5 then goes to 5+1=6.
            var offset = 0
            for (header in headerPositions) {
                historyList.add(header.first + offset, HistoryClass().apply { dateView = header.second; head = true })
                offset++
            }

            // Each click opens ArticleActivity for the clicked entry's guid.
            adapter = HistoryAdapter(historyList,applicationContext).apply {
                setOnHistoryClickListener(object : OnHistoryClickListener {
                    override fun onClick(historyClass: HistoryClass) {
                        startActivity(Intent(applicationContext, ArticleActivity::class.java).putExtra(ArticleActivity.ARTICLE_GUID,historyClass.guid))
                    }
                })
            }

            findViewById<RecyclerView>(R.id.historyRecycler).adapter = adapter
            // itemCount includes header rows, so on this branch it is at least two and the list is
            // shown.
            adapter?.let { checkNothingVisible(it.itemCount) }
        }
    }
    private fun checkNothingVisible(number: Int) {
        if (number == 0) {
            findViewById<RecyclerView>(R.id.historyRecycler).visibility = View.GONE
            findViewById<ScrollView>(R.id.nothingHistory).visibility = View.VISIBLE
        } else {
            findViewById<ScrollView>(R.id.nothingHistory).visibility = View.GONE
            findViewById<RecyclerView>(R.id.historyRecycler).visibility = View.VISIBLE
        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.history_menu, menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> { finish(); return true }

            // Returning true while blocked swallows repeated taps instead of opening stacked
            // dialogs.
            R.id.action_font_history -> {
                if (blockClick) return true
                blockClickable()

                val array = arrayOf(getString(R.string.small_font), getString(R.string.medium_font), getString(R.string.large_font))

                val builder = AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                builder.setItems(array) { _, which ->
                    if (which in 0..2) {
                        setSharedPrefInt(
                            getString(R.string.FONT_SIZE_PREF),
                            which + 1,
                            applicationContext
                        )
                        updateFontView()
                    }
                }

                dialog = builder.create()
                dialog?.show()
                unBlock()
                return true
            }
            R.id.action_delete_history -> {

                if (blockClick) return true
                blockClickable()
                // Both empty checks release the block themselves, since they return before the
                // unBlock at the end.
                if (adapter == null) { Toast.makeText(this, "Список пуст",Toast.LENGTH_SHORT).show(); unBlock(); return true }
                if (adapter != null && adapter!!.itemCount == 0) { Toast.makeText(this, "Список пуст",Toast.LENGTH_SHORT).show(); unBlock(); return true }

                val builder = AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Очистить историю?")
                builder.setPositiveButton("Да") { _, _ ->
                            setSharedPrefString(applicationContext.getString(R.string.SAVE_HISTORY_MODERN),null,applicationContext)
                            beginLoad()
                            Toast.makeText(this, "История очищена",Toast.LENGTH_SHORT).show()
                }
                builder.setNegativeButton("Нет", null)
                dialog = builder.create()
                dialog?.show()
                unBlock()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateHistoryReceiver)
        // Dismissing here keeps an open dialog from outliving the activity.
        dialog?.dismiss()
    }
    override fun onResume() {
        super.onResume()
        // Clears the block at once when returning, e.g. from ArticleActivity, so menu taps work
        // even if the delay has not yet elapsed.
        blockClickable(false)
    }

}
