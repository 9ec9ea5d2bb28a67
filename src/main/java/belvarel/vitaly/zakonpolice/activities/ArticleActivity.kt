/*
 * Shows the law's articles one per page in a swipeable pager with a tab strip, a toolbar that
 * follows the current chapter and favorite state, and an end-side drawer listing notes for the
 * current article. onCreate loads short article, chapter, favorite and note data, picks the
 * starting page from the intent or saved state, and wires the pager so each page selection
 * refreshes the header, menu, notes list and both histories. A private back-stack history lives in
 * the activity and survives recreation through the instance bundle. A global dated history is
 * parsed from shared preferences as JSON and saved back there on background threads, under the
 * list's own lock. Fragments and other screens learn about changes through registered empty-event
 * listeners and local broadcasts.
 */
package belvarel.vitaly.zakonpolice.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

import kotlinx.android.synthetic.main.activity_article.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.adapters.ArticleNoteAdapter
import belvarel.vitaly.zakonpolice.classes.ArticleShortClass
import belvarel.vitaly.zakonpolice.classes.ChapterShortClass
import belvarel.vitaly.zakonpolice.classes.FilterClass
import belvarel.vitaly.zakonpolice.classes.HistoryClass
import belvarel.vitaly.zakonpolice.classes.NoteClass
import belvarel.vitaly.zakonpolice.enums.ContentFilterEnum
import belvarel.vitaly.zakonpolice.fragments.ArticleFragment
import belvarel.vitaly.zakonpolice.listeners.CompositeEmptyListeners
import belvarel.vitaly.zakonpolice.listeners.OnEmptyListener
import belvarel.vitaly.zakonpolice.listeners.OnFilterClickListener
import belvarel.vitaly.zakonpolice.listeners.OnNoteClickListener
import belvarel.vitaly.zakonpolice.services.*
import belvarel.vitaly.zakonpolice.widgets.FilterDialog
import belvarel.vitaly.zakonpolice.widgets.NoteDialog

class ArticleActivity : AppCompatActivity() {

    /**
     * Favorite articles as returned by getAllFavoriteArticles; only their guid is compared, in
     * setMenu and the favorite menu item, and the list is reloaded after each toggle.
     */
    private var articleFavoriteGuids: List<ArticleShortClass> = arrayListOf()
    /**
     * All short articles in pager order: an index here is the pager page, the tab index and the
     * header position, so every lookup by articlePager.currentItem reads this list. Internal, so
     * it is visible across the module.
     */
    internal var articleClasses: List<ArticleShortClass> = arrayListOf()
    private var chapters: List<ChapterShortClass> = arrayListOf()
    /**
     * Guids of articles with at least one note; noteExist reads it to decide whether
     * setNoteAdapter queries notes at all, and updateAdapter reloads it after every change.
     */
    private var noteGuids: List<String> = arrayListOf()
    /**
     * Private navigation history, newest first: index 0 is the page on screen and index 1 is where
     * the back key returns. Kept in the instance-state bundle, not in preferences.
     */
    private var articleHistory: MutableList<String> = arrayListOf()
    /**
     * Persisted history with one entry per guid and its last view time, bounded by
     * articleHistoryCount; the list object itself is the lock for background edits and
     * serialization.
     */
    private var articleGlobalHistory: MutableList<HistoryClass> = arrayListOf()
    /**
     * Page derived from the ARTICLE_GUID extra; stays 0 when no guid is sent.
     */
    private var articlePosition: Int = 0
    /**
     * Chapter whose title is currently in the toolbar, so loadHeader rewrites the title only when
     * the chapter changes.
     */
    private var currentChapterId: Int = 0
    /**
     * Favorite state the menu icon currently shows; setMenu swaps icon and title only when the
     * freshly computed state differs from it.
     */
    private var currentFavorite: Boolean = false
    /**
     * Search text from the intent, handed unchanged to every ArticleFragment the pager creates.
     */
    private var sendSearch: String? = null
    private var sendGuid: String = ""
    /**
     * Null until onCreateOptionsMenu runs; until then setMenu does nothing.
     */
    private var contentMenu: Menu? = null
    /**
     * Fired at the end of every updateAdapter call; filled through setOnAdapterChangeListener.
     */
    private val adapterListeners = CompositeEmptyListeners()
    /**
     * Fired when the notes drawer has fully opened.
     */
    private val drawerListeners = CompositeEmptyListeners()
    /**
     * Fired by updateFontView after a new font size is stored.
     */
    private val fontUpdateListeners = CompositeEmptyListeners()
    private var mInterstitialAd: InterstitialAd? = null
    internal var adapter: ArticleNoteAdapter? = null
    /**
     * Set while a click is being handled so repeated taps on buttons or note rows are ignored;
     * cleared by unBlock after a delay and by onResume.
     */
    internal var blockClick: Boolean = false
    /**
     * Last confirmation or choice dialog built here, kept so onDestroy can dismiss it.
     */
    internal var dialog: AlertDialog? = null
    /**
     * When true, the back key walks the private history before leaving the screen; read from the
     * BACK_VIEW_MODE preference.
     */
    private var isBackArticle: Boolean = true
    /**
     * Size bound for the global history, read from preferences in onCreate.
     */
    private var articleHistoryCount: Int = 100

    private fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    /**
     * Clears blockClick only after BLOCK_DEFAULT_DELAY milliseconds, posted on the calling
     * thread's looper, so a second tap inside that window is still swallowed.
     */
    internal fun unBlock() {
        Handler().postDelayed({
            blockClickable(false)
        }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
    }

    fun setOnAdapterChangeListener(value: OnEmptyListener) {
        adapterListeners.registerListener(value)
    }

    fun setOnDrawerOpenListener(value: OnEmptyListener) {
        drawerListeners.registerListener(value)
    }

    fun setOnFontUpdateListener(value: OnEmptyListener) {
        fontUpdateListeners.registerListener(value)
    }

    /**
     * Reads the cached guid list, so the answer is only as fresh as the last load in onCreate or
     * updateAdapter.
     */
    fun noteExist(articleGuid: String): Boolean {
        return noteGuids.contains(articleGuid)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article)
        try {
            // Banner setup; any exception is swallowed so a failing ad SDK does not stop the
            // article screen from opening.
            adViewArticleYandex.setAdUnitId(getString(R.string.main_yandex_banner))
            adViewArticleYandex.setAdSize(AdSize.inlineSize(640, 50))
            val adRequest = AdRequest.Builder().build()
            adViewArticleYandex.loadAd(adRequest)
        } catch (e: Exception) {
        }
        try {
            // The interstitial is created and its first load started here; the listener only logs
            // load results, and showAds later checks isLoaded before showing it.
            mInterstitialAd = InterstitialAd(this)
            mInterstitialAd!!.setAdUnitId(getString(R.string.main_yandex_fullscreen))
            mInterstitialAd!!.setInterstitialAdEventListener(object : InterstitialAdEventListener {
                override fun onImpression(impressionData: ImpressionData?) {
                }

                override fun onAdLoaded() {
                    Log.d("YANDEX", "Загружена реклама")
                }

                override fun onAdShown() {
                }

                override fun onAdFailedToLoad(error: AdRequestError) {
                    Log.d("YANDEX", "Ошибка загрузки - " + error)
                }

                override fun onReturnedToApplication() {
                }

                override fun onLeftApplication() {
                }

                override fun onAdClicked() {
                }

                override fun onAdDismissed() {
                }
            })
            // Must follow the assignment above, since requestNewInterstitial dereferences
            // mInterstitialAd with !!.
            requestNewInterstitial()
        } catch (e: Exception) {
        }
        val fullKey = getString(R.string.FULL_SCREEN_MODE)
        // With the full-screen preference on, the status bar is hidden through FLAG_FULLSCREEN.
        if (getSharedPrefBoolean(fullKey, applicationContext)) {
            this.supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        // These four loads run synchronously and must finish before the pager adapter is built,
        // because it takes articleClasses.size as its fixed page count.
        articleClasses = getShortArticles(applicationContext)
        chapters = getShortChapters(applicationContext)
        articleFavoriteGuids = getAllFavoriteArticles(applicationContext)
        noteGuids = getArticleGuidsWithNote(applicationContext)

        sendGuid = intent.getStringExtra(ARTICLE_GUID) ?: ""
        sendSearch = intent.getStringExtra(ARTICLE_EXTRA_SEARCH)
        // The sent guid must be one of the loaded articles, otherwise first throws
        // NoSuchElementException; with a blank or missing extra, articlePosition stays 0.
        if (sendGuid.isNotBlank()) {
            val ac = articleClasses.first { it.guid == sendGuid }
            articlePosition = articleClasses.indexOf(ac)
        }
        val isBackKey = applicationContext.getString(R.string.BACK_VIEW_MODE)
        isBackArticle = getSharedPrefBoolean(isBackKey, applicationContext)
        // Must run before any setGlobalHistory call, because it replaces the list object those
        // calls lock on.
        loadGlobalHistory()
        val historySizeKey = applicationContext.getString(R.string.HISTORY_SIZE_PREF)
        articleHistoryCount = getSharedPrefInt(historySizeKey, applicationContext)
        // A missing or non-positive stored size falls back to HISTORY_SMALL.
        if (articleHistoryCount <= 0) {
            articleHistoryCount = resources.getInteger(R.integer.HISTORY_SMALL)
        }
        //Далее идет установка дизайна активити
        //Установка тулбара
        setSupportActionBar(articleToolbar)
        articleToolbar.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        //Установка правого RecyclerView
        noteRecycler.layoutManager = LinearLayoutManager(applicationContext)
        //Загрузка страниц с ViewPager
        articlePager.adapter = ArticlePagerAdapter(supportFragmentManager, articleClasses.size)

        //Взаимодействие с левым TabLayout
        articlePager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(articleTab))
        // Every page change runs the same five steps in this order: header, favorite icon, notes
        // list, private history, then global history.
        articlePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                loadHeader(position)
                setMenu()
                setNoteAdapter(position)
                setPrivateHistory(articleClasses[position].guid)
                setGlobalHistory(articleClasses[position].guid)
            }
        })

        //Если пересоздавали активити
        if (savedInstanceState != null) {
            // After recreation the saved page and private history are restored; the global history
            // was already reloaded from preferences above.
            articlePager.currentItem = savedInstanceState.getInt(getString(R.string.PAGER_NUM))
            val array = savedInstanceState.getStringArrayList(getString(R.string.HISTORY_ARRAY))
            articleHistory = array?.toMutableList() ?: arrayListOf()
        } else { //Если создали активити заново, то ставим нужную глобальную статью
            articlePager.currentItem = articlePosition
        }
        // Setting currentItem to 0 does not change the pager's item, so onPageSelected does not
        // fire for it and the five page steps are run here by hand; for any other start page the
        // listener above does the work.
        if (articlePager.currentItem == 0) {
            loadHeader(articlePager.currentItem)
            setMenu()
            setNoteAdapter(articlePager.currentItem)
            setPrivateHistory(articleClasses[articlePager.currentItem].guid)
            setGlobalHistory(articleClasses[articlePager.currentItem].guid)
        }
        // Tabs are built off the main thread, one per article labelled with its textNum, then
        // attached on the UI thread before the loading text is hidden.
        doAsync {
            val tabs = arrayListOf<TabLayout.Tab>()
            articleClasses.forEach {
                tabs.add(articleTab.newTab().setText("Статья " + it.textNum))
            }
            uiThread {
                tabs.forEach {
                    articleTab.addTab(it)
                }
                loadingArticleText.visibility = View.GONE //Говорим что уже приложение прогрузилось
                // The selection listener is attached only after all tabs exist, so the automatic
                // selection of the first added tab does not move the pager to page 0; the tab for
                // the current page is then selected explicitly and the strip shown.
                articleTab.post {
                    articleTab.addOnTabSelectedListener(onTabSelectedListener(articlePager))
                    articleTab.getTabAt(articlePager.currentItem)?.select()
                    articleTab.visibility = View.VISIBLE
                }
            }
        }

        // Opens NoteDialog for a new note on the current article; the article is captured at click
        // time, so saving refreshes that article's notes even if the page changed meanwhile, and
        // other screens are told through the note broadcast.
        addNoteButton.setOnClickListener {
            if (blockClick) {
                return@setOnClickListener
            }
            blockClickable()
            val ac = articleClasses[articlePager.currentItem]
            val nc = NoteClass()
            nc.guid = ac.guid
            nc.textNum = ac.textNum
            val dialog = NoteDialog.newDialog(contentSend = nc)
            dialog.show(supportFragmentManager, "ADD_NOTE_DIALOG_TAG")
            dialog.setOnNoteAddListener(object : OnEmptyListener {
                override fun onEmptyEvent() {
                    updateAdapter(ac.guid)
                    LocalBroadcastManager.getInstance(this@ArticleActivity).sendBroadcast(Intent(applicationContext.getString(R.string.update_note_receiver)))
                }
            })
            unBlock()
        }

        deleteAllNote.setOnClickListener {
            if (blockClick) {
                return@setOnClickListener
            }
            blockClickable()
            // A null adapter counts as zero notes, so only the "no notes" toast shows.
            val itemCount = adapter?.itemCount ?: 0
            if (itemCount != 0) {
                val articleGuid = articleClasses[articlePager.currentItem].guid
                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Удалить все заметки?")
                // On confirmation all notes for the article captured at click time are deleted; a
                // false result only shows an error toast and leaves the list as it was.
                builder.setPositiveButton("Да") { _, _ ->
                    if (deleteNotes(applicationContext, articleGuid)) {
                        updateAdapter(articleGuid)
                        Toast.makeText(this@ArticleActivity, "Заметки удалены", Toast.LENGTH_SHORT).show()
                        LocalBroadcastManager.getInstance(this@ArticleActivity).sendBroadcast(Intent(applicationContext.getString(R.string.update_note_receiver)))
                    } else {
                        Toast.makeText(this@ArticleActivity, "Ошибка при удалении заметок!", Toast.LENGTH_SHORT).show()
                    }
                }
                builder.setNegativeButton("Нет", null)
                dialog = builder.create()
                dialog?.show()
                unBlock()
            } else {
                Toast.makeText(this@ArticleActivity, "Заметок нет", Toast.LENGTH_SHORT).show()
                unBlock()
            }
        }

        articleDrawer.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerClosed(drawerView: View) {
            }

            // Drawer listeners fire only once the drawer is fully open, not while it slides.
            override fun onDrawerOpened(drawerView: View) {
                drawerListeners.onEmptyEvent()
            }
        })
    }

    //Функция устанавливает рекламу
    private fun requestNewInterstitial() {
        // Each call builds a fresh request; the ad object must already exist.
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd!!.loadAd(adRequest)
    }

    //Функция показывает полноэкранную рекламу
    private fun showAds() {
        // A full-screen ad shows only when the object exists, has finished loading and isAdsTime
        // allows it; otherwise nothing happens and the caller goes on closing the screen.
        if (mInterstitialAd != null) {
            if (mInterstitialAd!!.isLoaded) {
                Log.d("YANDEX", "Реклама загружена и проинициализирована")
                if (isAdsTime(applicationContext)) {
                    mInterstitialAd!!.show()
                } else {
                    Log.d("YANDEX", "Время рекламы не пришло!")
                }
            }
        }
    }

    //Функция устанавливает элемент для глобальной истории
    private fun setGlobalHistory(articleGuid: String) {
        // Runs on a background thread; the lock is the same list object saveGlobalHistory
        // serializes under, so an edit and a save never interleave.
        doAsync {
            // The history is changed and saved on separate background threads, so each holds its lock.
            synchronized(articleGlobalHistory) {
                try {
                    val now = Calendar.getInstance().time
                    // Three cases: a guid already present only gets its time updated; a list at
                    // the cap drops the entry with the earliest dateView and appends the new one;
                    // otherwise the new entry is appended. Example with a cap of 3 holding A, B, C
                    // where A is oldest: viewing D removes A and adds D, keeping size 3.
                    // Exceptions are swallowed.
                    if (articleGlobalHistory.any { it.guid == articleGuid }) { //Если есть в истории этот элемент, то обновляем
                        val hc = articleGlobalHistory.first { it.guid == articleGuid }
                        hc.dateView = now
                    } else if (articleGlobalHistory.size == articleHistoryCount) { //Если список заполнен, то убираем самый старый элемент и добавляем новый
                        val oldest = articleGlobalHistory.minBy { it.dateView }
                        articleGlobalHistory.remove(oldest)
                        val hc = HistoryClass()
                        hc.guid = articleGuid
                        hc.dateView = now
                        articleGlobalHistory.add(hc)
                    } else { //Просто добавляем
                        val hc = HistoryClass()
                        hc.guid = articleGuid
                        hc.dateView = now
                        articleGlobalHistory.add(hc)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    //Функция устанавливает элемент для приватной истории
    private fun setPrivateHistory(guid: String) {
        // Caps the private history at 100 entries: with 100 entries the last is removed, then the
        // new guid at index 0 restores 100. A guid equal to the current head is not added again,
        // so reselecting a page or returning through goBackArticle leaves no duplicate at the top.
        if (articleHistory.size > 99) {
            articleHistory.removeAt(99)
        }
        if (articleHistory.size == 0 || articleHistory[0] != guid) {
            articleHistory.add(0, guid)
        }
    }

    //Сохраняем данные
    override fun onSaveInstanceState(outState: Bundle) {
        // Only the page index and private history go into the bundle; the global history is saved
        // separately in onPause.
        super.onSaveInstanceState(outState)
        //Сохраняем локальную позицию текущей статьи
        outState.putInt(getString(R.string.PAGER_NUM), articlePager.currentItem)
        //Сохраняем локальную историю
        outState.putStringArrayList(getString(R.string.HISTORY_ARRAY), articleHistory.toCollection(ArrayList()))
    }

    //Обновляет адаптер
    internal fun updateAdapter(articleGuid: String) {
        // The note guid cache is reloaded first, because setNoteAdapter decides through noteExist
        // whether to show notes or the empty view.
        noteGuids = getArticleGuidsWithNote(applicationContext)
        // With no adapter yet, notes are loaded for the current page through setNoteAdapter rather
        // than for articleGuid.
        if (adapter == null) { //Первое создание, устанавливаем еще что требуется
            setNoteAdapter(articlePager.currentItem)
        } else {
            //Загружаем заметки статьи и перезаписываем данные адаптера
            adapter?.swap(getNotesByArticleGuid(applicationContext, articleGuid))
            //Обновляем видимость списка заметок
            checkAdapterInterface()
        }
        // Listeners fire in both branches, even while the first branch may still be loading notes
        // in the background.
        adapterListeners.onEmptyEvent()
    }

    //Функция проверяет и изменяет вид адаптера, если пустой ссписок заметок, то View nothing
    private fun checkAdapterInterface() {
        // Shows the list when the adapter holds items and the empty view when it holds none; does
        // nothing before an adapter exists.
        if (adapter != null) {
            val itemCount = adapter!!.itemCount
            if (itemCount > 0) {
                nothingNote.visibility = View.GONE
                progressBarNote.visibility = View.GONE
                noteLayout.visibility = View.VISIBLE
            } else {
                noteLayout.visibility = View.GONE
                progressBarNote.visibility = View.GONE
                nothingNote.visibility = View.VISIBLE
            }
        }
    }

    //Функция устанавливает адаптер для заметок
    private fun setNoteAdapter(position: Int) {
        // Two paths: an article missing from noteGuids just clears the current adapter and shows
        // the empty view without querying; otherwise a progress bar shows while the notes load in
        // the background.
        val articleGuid = articleClasses[position].guid
        if (noteExist(articleGuid)) {
            noteLayout.visibility = View.GONE
            nothingNote.visibility = View.GONE
            progressBarNote.visibility = View.VISIBLE
            doAsync {
                val notes = getNotesByArticleGuid(applicationContext, articleGuid)
                uiThread {
                    // Notes that arrive after the pager has moved on belong to another page.
                    if (articleClasses[articlePager.currentItem].guid != articleGuid) return@uiThread
                    // A new adapter is created on every load, carrying the edit handler for row
                    // taps; the delete handler is attached after it is set on the RecyclerView.
                    adapter = ArticleNoteAdapter(notes, object : OnNoteClickListener {
                        override fun onClick(noteClass: NoteClass) {
                            if (blockClick) {
                                return
                            }
                            blockClickable()
                            // Edits are attributed to the article on screen at tap time, copying
                            // id, date and text from the tapped note.
                            val ac = articleClasses[articlePager.currentItem]
                            val nc = NoteClass()
                            nc.id = noteClass.id
                            nc.guid = ac.guid
                            nc.textNum = ac.textNum
                            nc.dateAdd = noteClass.dateAdd
                            nc.data = noteClass.data
                            val dialog = NoteDialog.newDialog(contentSend = nc)
                            dialog.show(supportFragmentManager, "UPDATE_NOTE_DIALOG_TAG")
                            dialog.setOnNoteUpdateListener(object : OnEmptyListener {
                                override fun onEmptyEvent() {
                                    updateAdapter(ac.guid)
                                }
                            })
                            unBlock()
                        }
                    }, applicationContext)
                    noteRecycler.adapter = adapter
                    adapter?.setOnDeleteClickListener(object : OnNoteClickListener {
                        override fun onClick(noteClass: NoteClass) {
                            if (blockClick) {
                                return
                            }
                            blockClickable()
                            val builder = AlertDialog.Builder(this@ArticleActivity, R.style.AppCompatAlertDialogStyle)
                            builder.setTitle("Удалить заметку?")
                            // Deletes by note id, then refreshes the list for the note's own
                            // article guid and broadcasts the change.
                            builder.setPositiveButton("Да") { _, _ ->
                                if (deleteNote(applicationContext, noteClass.id)) {
                                    updateAdapter(noteClass.guid)
                                    Toast.makeText(this@ArticleActivity, "Заметка удалена", Toast.LENGTH_SHORT).show()
                                    LocalBroadcastManager.getInstance(this@ArticleActivity).sendBroadcast(Intent(applicationContext.getString(R.string.update_note_receiver)))
                                } else {
                                    Toast.makeText(this@ArticleActivity, "Ошибка при удалении заметки!", Toast.LENGTH_SHORT).show()
                                }
                            }
                            builder.setNegativeButton("Нет", null)
                            dialog = builder.create()
                            dialog?.show()
                            unBlock()
                        }
                    })
                    nothingNote.visibility = View.GONE
                    progressBarNote.visibility = View.GONE
                    noteLayout.visibility = View.VISIBLE
                }
            }
        } else {
            adapter?.clear()
            noteLayout.visibility = View.GONE
            progressBarNote.visibility = View.GONE
            nothingNote.visibility = View.VISIBLE
        }
    }

    //Переключает ViewPager на выбранную вкладку
    internal fun onTabSelectedListener(pager: ViewPager): TabLayout.OnTabSelectedListener {
        return object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tab clicks move the pager, whose listener then runs the page steps; the
                // TabLayoutOnPageChangeListener keeps the strip in step the other way.
                pager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        }
    }

    //Меняет хэдер
    private fun loadHeader(position: Int) {
        // Example: moving between two articles of the same chapter only changes the small text,
        // while crossing into another chapter sets the title to "Глава" plus its number and the
        // chapter name as subtitle. first throws if no chapter has the article's chapterId.
        val article = articleClasses[position]
        val articleChapterId = article.chapterId
        if (currentChapterId != articleChapterId) {
            currentChapterId = articleChapterId
            val chapter = chapters.first { it.id == article.chapterId }
            val myTitle = "Глава " + chapter.textNum
            val mySubtitle = chapter.name
            //Изменение тулбара
            articleToolbar.post {
                supportActionBar!!.title = myTitle
                supportActionBar!!.subtitle = mySubtitle
            }
        }
        //изменение второго текста посередие
        articleSmallText.text = article.name
    }

    //Меняет избранное в тулбаре
    private fun setMenu() {
        // Needs the menu inflated and the favorite item present; favorite state is computed for
        // the current page from articleFavoriteGuids.
        if (contentMenu != null) {
            val favoriteItem = contentMenu!!.findItem(R.id.action_favorite_article)
            if (favoriteItem != null) {
                val articleGuid = articleClasses[articlePager.currentItem].guid
                val isFavorite = articleFavoriteGuids.any { it.guid == articleGuid }
                if (isFavorite != currentFavorite) {
                    if (isFavorite) {
                        favoriteItem.icon = ContextCompat.getDrawable(applicationContext, R.drawable.svg_favorite_enable)
                        favoriteItem.title = "Убрать из избранного"
                    } else {
                        favoriteItem.icon = ContextCompat.getDrawable(applicationContext, R.drawable.svg_favorite_disable)
                        favoriteItem.title = "Добавить в избранное"
                    }
                    currentFavorite = isFavorite
                }
            }
        }
    }

    //ArticlePagerAdapter нужен для загрузки статей для ViewPager
    private inner class ArticlePagerAdapter(fm: FragmentManager, private val pageCount: Int) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Fragments are created on demand per position with that article's guid and the shared
         * search text; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches
         * the resumed state.
         */
        override fun getItem(position: Int): Fragment {
            return ArticleFragment.newFragment(guid = articleClasses[position].guid, search = sendSearch)
        }

        /**
         * Count fixed at construction from articleClasses.size; the list is not reloaded while the
         * activity lives.
         */
        override fun getCount(): Int {
            return pageCount
        }
    }

    //Заполняем меню (верхний правый угол)
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Stores the menu so later page changes can update the favorite item, then syncs it to the
        // current page at once.
        menuInflater.inflate(R.menu.article_menu, menu)
        contentMenu = menu
        setMenu()
        return true
    }

    //Меняем поведение кнопки назад
    override fun onBackPressed() {
        // Back key order: close an open notes drawer, otherwise step back through the private
        // history if enabled and it holds more than the current page, otherwise show a possible ad
        // and leave. Exceptions from these checks fall through to leaving.
        try {
            if (articleDrawer.isDrawerOpen(Gravity.END)) { //Если открыто меню, то закрываем
                articleDrawer.closeDrawer(Gravity.END)
                return
            } else if (isBackArticle && articleHistory.size > 1) { //Иначе если включен возврат по истории, то возвращаемся на статью
                goBackArticle()
                return
            }
        } catch (e: Exception) {
        }
        //Иначе закрываем
        showAds()
        super.onBackPressed()
    }

    //Переходит на последнюю статью в истории
    private fun goBackArticle() {
        // Example: history [C, B, A] with C on screen: B is read, C is removed leaving [B, A], and
        // the pager moves to B; setPrivateHistory then finds B already at the head and does not
        // add it again.
        val guid = articleHistory[1]
        articleHistory.removeAt(0)
        goToArticle(guid)
    }

    //Функция открывает или закрывает drawer по кнопке menu
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The menu key toggles the notes drawer and is reported as handled; all other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            try {
                if (articleDrawer.isDrawerOpen(Gravity.END)) {
                    articleDrawer.closeDrawer(Gravity.END)
                } else {
                    articleDrawer.openDrawer(Gravity.END)
                }
            } catch (e: Exception) {
            }
        } else {
            return super.onKeyDown(keyCode, event) //Остальные клавиши не трогаем
        }
        return true
    }

    //Нужен для кнопки menu
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Menu key events are routed before the default dispatch, down events to onKeyDown to
        // toggle the drawer and up events to onKeyUp.
        if (event != null) {
            if (event.keyCode == KeyEvent.KEYCODE_MENU) {
                return if (event.action == KeyEvent.ACTION_DOWN) {
                    onKeyDown(event.keyCode, event)
                } else {
                    onKeyUp(event.keyCode, event)
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    //Переходит на указанную статью
    fun goToArticle(guid: String) {
        // An unknown guid leaves the pager where it is; a known one moves it and triggers the page
        // listener.
        val position = articleClasses.indexOfFirst { it.guid == guid }
        if (position != -1) articlePager.currentItem = position
    }

    //Этот метод нужен для обработки меню
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //Определяем item по его id
        when (item.itemId) { //Делаем проверку на совпадение id с нашими кнопками
            // Up closes the screen after a possible ad, skipping the private history that the back
            // key would walk.
            android.R.id.home -> {
                showAds()
                finish()
            }
            // Builds an email whose subject names the app, the current article's number and its
            // guid; if no activity can take the chooser a toast is shown instead.
            R.id.action_error_article -> { //Отправка сообщения об ошибке по email
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.type = "message/rfc822"
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(applicationContext.getString(R.string.email_text)))
                val title = String.format(Locale.getDefault(), "Ошибка, " + getString(R.string.app_name) + ", версия - " + "2.2.6" + ", статья - " + articleClasses[articlePager.currentItem].textNum + " [" + articleClasses[articlePager.currentItem].guid + "]")
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, title)
                emailIntent.putExtra(Intent.EXTRA_TEXT, "")
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) //Флаг активити
                try {
                    startActivity(Intent.createChooser(emailIntent, "Отправить email..."))
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(this, "Не удалось отправить email", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.action_fast_article -> { //Открывается диалоговое окно с выбором цифр
                fastArticle() //Быстрое открытие другой статьи
            }
            R.id.action_favorite_article -> {
                // Toggles the current article's favorite state; toasts only on success, but
                // favorites are reloaded, the menu resynced and the favorite broadcast sent either
                // way.
                val articleGuid = articleClasses[articlePager.currentItem].guid
                val isFavorite = articleFavoriteGuids.any { it.guid == articleGuid }
                if (isFavorite) {
                    if (removeFavorite(applicationContext, articleGuid)) {
                        Toast.makeText(this@ArticleActivity, "Статья убрана из избранного", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (addFavorite(applicationContext, articleGuid)) {
                        Toast.makeText(this@ArticleActivity, "Статья добавлена в избранное", Toast.LENGTH_SHORT).show()
                    }
                }
                articleFavoriteGuids = getAllFavoriteArticles(applicationContext)
                setMenu()
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(applicationContext.getString(R.string.update_favorite_receiver)))
            }
            R.id.action_font_article -> { //Открываем диалог с типом шрифта
                // The three choices map to stored sizes 1 to 3: which 0 (small) stores 1, which 2
                // (large) stores 3.
                val choice: Array<CharSequence> = arrayOf(getString(R.string.small_font), getString(R.string.medium_font), getString(R.string.large_font))
                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                builder.setItems(choice) { _, which ->
                    if (which in 0..2) {
                        val key = getString(R.string.FONT_SIZE_PREF)
                        setSharedPrefInt(key, which + 1, applicationContext)
                        updateFontView()
                    }
                }
                dialog = builder.create()
                dialog?.show()
            }
            // Same drawer toggle as the menu key.
            R.id.action_note_article -> {
                try {
                    if (articleDrawer.isDrawerOpen(Gravity.END)) { //Если открыто меню, то закрываем
                        articleDrawer.closeDrawer(Gravity.END)
                    } else {
                        articleDrawer.openDrawer(Gravity.END)
                    }
                } catch (e: Exception) {
                }
            }
            R.id.action_share_article -> {
                // The shared text is the app name line followed by the article body with HTML
                // removed.
                val text = StringBuilder()
                val ac = articleClasses[articlePager.currentItem]
                text.append(applicationContext.getString(R.string.app_name))
                text.appendln()
                text.append(stripHTML(getArticleData(applicationContext, ac.guid)))
                text.appendln()
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString())
                startActivity(Intent.createChooser(sendIntent, getString(R.string.app_name)))
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    //Обновляет размер текста
    private fun updateFontView() {
        // Fragments registered through setOnFontUpdateListener and other screens through the
        // broadcast are told first; the notes list is then refreshed and its adapter reassigned so
        // the rows are rebuilt.
        fontUpdateListeners.onEmptyEvent()
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(applicationContext.getString(R.string.update_font_receiver)))
        if (adapter != null) {
            adapter?.notifyDataSetChanged()
            noteRecycler.adapter = adapter
        }
    }

    //Открывает диалоговое окно для ввода номера статьи
    private fun fastArticle() {
        // The chosen FilterClass's smallName is passed to goToArticle as a guid; a value matching
        // no article leaves the page unchanged.
        val dialog = FilterDialog.newDialog(header = "Выберите номер статьи", filterType = ContentFilterEnum.NO_FILTER, emptyType = true)
        dialog.show(supportFragmentManager, "FAST_ARTICLE_TAG")
        dialog.setOnFilterClickListener(object : OnFilterClickListener {
            override fun onClick(filterClass: FilterClass) {
                goToArticle(filterClass.smallName)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Publishes this instance through articleActivityReference until onDestroy clears it, and
        // drops any click block left from before the pause.
        articleActivityReference = this
        blockClickable(false)
    }

    private fun loadGlobalHistory() {
        // Parses the JSON list with the standard date format; a blank preference gives an empty
        // list, and a parse error leaves the list as it was.
        checkOldHistory(applicationContext)
        val key = applicationContext.getString(R.string.SAVE_HISTORY_MODERN)
        val history = getSharedPrefString(key, applicationContext)
        try {
            articleGlobalHistory = if (history.isNullOrBlank()) {
                arrayListOf()
            } else {
                GsonBuilder().setDateFormat(getString(R.string.standart_date_format)).create().fromJson(history, object : TypeToken<List<HistoryClass>>() {}.type)
            }
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        // Saving on every pause stores the global history even when the activity is later killed
        // without onDestroy.
        saveGlobalHistory()
    }

    private fun saveGlobalHistory() {
        doAsync {
            // Only serialization holds the lock; the preference write and the history broadcast
            // happen after it is released.
            val json = synchronized(articleGlobalHistory) { GsonBuilder().setDateFormat(getString(R.string.standart_date_format)).create().toJson(articleGlobalHistory) }
            val key = applicationContext.getString(R.string.SAVE_HISTORY_MODERN)
            setSharedPrefString(key, json, applicationContext)
            LocalBroadcastManager.getInstance(this@ArticleActivity).sendBroadcast(Intent(applicationContext.getString(R.string.update_history_receiver)))
        }
    }

    companion object {
        /**
         * Intent extra keys read in onCreate: the article to open first and the search text passed
         * to fragments.
         */
        const val ARTICLE_GUID = "ARTICLE_GUID"
        const val ARTICLE_EXTRA_SEARCH = "ARTICLE_EXTRA_SEARCH"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the published reference and dismisses the last dialog so it does not outlive the
        // window.
        articleActivityReference = null
        dialog?.dismiss()
    }
}
