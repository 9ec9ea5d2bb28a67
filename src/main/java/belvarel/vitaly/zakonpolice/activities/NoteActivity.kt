/*
 * Shows the user's saved notes in a list with a live search filter, note adding, single and bulk
 * deletion, a font-size choice, and a banner and interstitial ad. onCreate wires the views and
 * receivers, then beginLoad builds a NoteAdapter from getAllNotes. Later changes from dialogs,
 * delete confirmations or the update-note broadcast all go through updateAdapter, which reloads
 * the notes and reapplies the current search text. Each refresh ends in checkNothingVisible, which
 * switches between the list and the empty-state view. The blockClick flag is shared by click
 * handlers so repeat taps are ignored until unBlock's delay passes or the activity resumes.
 */
package belvarel.vitaly.zakonpolice.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

import kotlinx.android.synthetic.main.activity_note.*

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.adapters.NoteAdapter
import belvarel.vitaly.zakonpolice.classes.FloatingActionButtonBehavior
import belvarel.vitaly.zakonpolice.classes.NoteClass
import belvarel.vitaly.zakonpolice.enums.NoteTypeEnum
import belvarel.vitaly.zakonpolice.listeners.OnEmptyListener
import belvarel.vitaly.zakonpolice.listeners.OnNoteClickListener
import belvarel.vitaly.zakonpolice.services.deleteAllNotes
import belvarel.vitaly.zakonpolice.services.deleteNote
import belvarel.vitaly.zakonpolice.services.getAllNotes
import belvarel.vitaly.zakonpolice.services.getArticleTextNum
import belvarel.vitaly.zakonpolice.services.getSharedPrefBoolean
import belvarel.vitaly.zakonpolice.services.isAdsTime
import belvarel.vitaly.zakonpolice.services.setSharedPrefInt
import belvarel.vitaly.zakonpolice.widgets.NoteDialog

class NoteActivity : AppCompatActivity() {

    /**
     * Null until beginLoad finds at least one note; updateAdapter and the search watcher test it
     * before use.
     */
    private var adapter: NoteAdapter? = null
    /**
     * Captured in onCreateOptionsMenu; the search icon toggles depend on it, so they must not run
     * before the menu exists.
     */
    private var contentMenu: Menu? = null
    /**
     * Set when an active search is restored in onCreate, because the menu does not exist yet;
     * onCreateOptionsMenu reads it to hide the search icon.
     */
    private var initSearchIconOff: Boolean = false
    /**
     * Also set on restore; it makes checkSearchPanel open the panel even when the restored query
     * is an empty string.
     */
    private var initSearchPanelOpen: Boolean = false
    /**
     * Tap guard shared by the add button, note clicks, delete clicks and the font menu item; while
     * true, those handlers return without acting.
     */
    private var blockClick = false
    /**
     * Holds the latest confirmation or font dialog so onDestroy can dismiss it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Assigned inside a try in onCreate, so it can stay uninitialized; showAds checks
     * isInitialized before touching it.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    private fun blockClickable(block: Boolean = true) {
        blockClick = block
    }

    /**
     * Re-enables taps after the BLOCK_DEFAULT_DELAY integer resource, in milliseconds, via a
     * Handler on the current thread.
     */
    private fun unBlock() {
        Handler().postDelayed({ blockClickable(false) }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong())
    }

    /**
     * Listens for the update_font_receiver action so rows are redrawn when the font size changes
     * elsewhere.
     */
    private val updateFontReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFontView()
        }
    }

    /**
     * Reassigning the same adapter after notifyDataSetChanged makes the RecyclerView recreate its
     * rows rather than only rebind them, so the rows are rebuilt with the new font size.
     */
    private fun updateFontView() {
        val noteAdapter = adapter
        if (noteAdapter != null) {
            noteAdapter.notifyDataSetChanged()
            myNoteRecycler.adapter = noteAdapter
        }
    }

    /**
     * Listens for the update_note_receiver action so other screens can trigger a reload of this
     * list.
     */
    private val updateNoteReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateAdapter()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note)

        //реклама
        try {
            // Banner setup sits in a try with an empty catch, so any failure here leaves the
            // screen working without a banner.
            adViewNoteYandex.setAdUnitId(getString(R.string.advanced_yandex_banner))
            adViewNoteYandex.setAdSize(AdSize.inlineSize(640, 50))
            val adRequest = AdRequest.Builder().build()
            adViewNoteYandex.loadAd(adRequest)
        } catch (ex: Exception) {}

        //межстраничная реклама
        try {
            // If this throws, mInterstitialAd stays uninitialized, which showAds guards against.
            mInterstitialAd = InterstitialAd(this)
            mInterstitialAd.setAdUnitId(getString(R.string.advanced_yandex_fullscreen))
            // The listener only logs load success or failure; every other event is ignored.
            mInterstitialAd.setInterstitialAdEventListener(object : InterstitialAdEventListener {
                override fun onAdLoaded() {
                    Log.d("YANDEX", "Загружена реклама")
                }

                override fun onAdFailedToLoad(error: AdRequestError) {
                    Log.d("YANDEX", "Ошибка загрузки - $error")
                }

                override fun onImpression(data: ImpressionData?) {}
                override fun onAdShown() {}
                override fun onAdDismissed() {}
                override fun onAdClicked() {}
                override fun onLeftApplication() {}
                override fun onReturnedToApplication() {}
            })
            // This is the only load request for the interstitial in this activity; nothing
            // requests another after it is shown.
            requestNewInterstitial()
        } catch (e: Exception) {
        }


        //полноэкранный режим
        val fullscreenKey = getString(R.string.FULL_SCREEN_MODE)
        if (getSharedPrefBoolean(fullscreenKey, applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        //тулбар
        setSupportActionBar(search_toolbar)
        // The action bar is configured in a posted block that runs after setSupportActionBar has
        // installed the toolbar.
        search_toolbar.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle("Мои заметки")
        }

        //биндер ресиверов
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(updateFontReceiver, IntentFilter(applicationContext.getString(R.string.update_font_receiver)))
        // Both receivers are unregistered in onDestroy, pairing with the registration here.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateNoteReceiver,
            IntentFilter(applicationContext.getString(R.string.update_note_receiver)))

        //инициализация рикла
        myNoteRecycler.setHasFixedSize(true)
        myNoteRecycler.layoutManager = LinearLayoutManager(applicationContext)

        //логика поиска
        searchText.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Returns early while adapter is null, as when setText runs during restore before
            // beginLoad. A blank query calls filterLoad with its default empty filter; otherwise
            // the trimmed text is used, so typing "  bike " filters by "bike".
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                adapter?: return
                if (searchText.text.toString().trim().isBlank()){
                    filterLoad()
                }else{
                    val str = searchText.text.toString().trim()
                    filterLoad(str)
                }
            }

        })

        // Closing takes two steps. A tap on a non-empty field only empties it, and the watcher
        // then reloads all notes. A tap on an empty field hides the panel, closes the keyboard and
        // brings the search icon back.
        clearButton.setOnClickListener {
            if (!searchText.text.toString().isBlank()) {
                searchText.text.clear()
            } else {
                searchLayout.visibility = View.GONE
                searchText.text.clear()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchText.windowToken, 0)
                setSearchIconOn()
            }
        }

        //поведение кнопки добавления заметки
        setBehavior()
        // New notes are created with isGlobal set and edited in NoteDialog; its add listener
        // refreshes the list through updateAdapter.
        addFloatButton.setOnClickListener{
            if (blockClick) return@setOnClickListener
            blockClickable(true)
            val nc = NoteClass()
            nc.isGlobal = true
            val noteDialog = NoteDialog.newDialog(nc)
            noteDialog.show(supportFragmentManager, "ADD_NOTE_DIALOG_TAG")
            noteDialog.setOnNoteAddListener(object : OnEmptyListener{
                override fun onEmptyEvent() {
                    updateAdapter()
                }
            })
            unBlock()
        }

        //проверка на ресуем ли снова поиск и текст поиска
        var isSearching = false
        var search: String? = null
        // These keys exist only if onSaveInstanceState saw the search panel visible.
        if (savedInstanceState != null){
            search = savedInstanceState.getString(getString(R.string.SEARCH_TEXT))
            isSearching = savedInstanceState.getBoolean(getString(R.string.SEARCH_ENABLE), false)
        }
        // The text is set while adapter is still null, so the watcher does not filter here.
        if (isSearching && search != null){
            initSearchIconOff = true
            initSearchPanelOpen = true
            searchText.setText(search)
        }

        // beginLoad runs last, after the search text and flags are in place, so checkSearchPanel
        // inside it sees them.
        beginLoad()

    }

    private fun requestNewInterstitial() {
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * Shows the interstitial only when it was created, has finished loading and isAdsTime allows
     * it; otherwise it at most logs.
     */
    private fun showAds(){
        if (this::mInterstitialAd.isInitialized) {
            if (mInterstitialAd.isLoaded) {
                Log.d("YANDEX","Реклама загружена и проинициализирована")
                if (isAdsTime(applicationContext)) mInterstitialAd.show() else Log.d("YANDEX", "Время рекламы не пришло!")
            }
        }
    }

    /**
     * Refresh used by the dialogs, delete handlers and updateNoteReceiver. With no adapter yet,
     * beginLoad tries to build one; the adapter's data is then swapped for a fresh getAllNotes
     * result, filtered by the trimmed search text when that is non-blank. If storage is still
     * empty, the adapter stays null and the swaps are skipped.
     */
    fun updateAdapter(){

        if (adapter == null){
            beginLoad()
        }

        if (searchText.text.toString().isBlank()){
            adapter?.swap(getAllNotes(applicationContext))
        }else{
            adapter?.swapFilter(getAllNotes(applicationContext), searchText.text.toString().trim())
        }

        adapter?.let {
            checkNothingVisible(it.getItemCountNoEmpty())
        }

    }

    //логика floatButton'а
    private fun setBehavior(){
        (addFloatButton.layoutParams as CoordinatorLayout.LayoutParams).behavior =
            FloatingActionButtonBehavior(applicationContext, null)
        // requestLayout makes the CoordinatorLayout apply the newly set behavior.
        addFloatButton.requestLayout()
    }

    /**
     * With no notes, the recycler's adapter is removed and the empty view shown, while the adapter
     * field is left as it was. Otherwise a NoteAdapter is created with click and delete listeners
     * and attached. Both branches end in checkSearchPanel.
     */
    private fun beginLoad(){

        val notes = getAllNotes(applicationContext)

        if (notes.isEmpty()){
            //проверяем на случай, если заметку удалили, чтоб обнулить рекл
            myNoteRecycler.adapter = null
            checkNothingVisible(0)
        }else {
            //переходы в другие активити при клике на заметку их функции установка кликлистнера
            val onNoteClickListener = object: OnNoteClickListener{
                // HEAD notes open ArticleActivity for the note's guid; NOTE notes open an edit
                // dialog. Both end in unBlock, and onResume also clears the guard on return from
                // the article.
                override fun onClick(note: NoteClass) {
                    if (blockClick) return
                    blockClickable(true)
                    when(note.type){

                        NoteTypeEnum.HEAD -> {
                            startActivity(Intent(applicationContext, ArticleActivity::class.java)
                                .putExtra(ArticleActivity.ARTICLE_GUID, note.guid))
                        }
                        NoteTypeEnum.NOTE -> {

                            // textNum is looked up by guid before the dialog is built, so the
                            // dialog receives it with the note.
                            note.textNum = getArticleTextNum(applicationContext, note.guid)
                            val noteDialog = NoteDialog.newDialog(note)
                            noteDialog.show(supportFragmentManager, "NOTE_DIALOG_TAG")
                            noteDialog.setOnNoteUpdateListener(object : OnEmptyListener{
                                override fun onEmptyEvent() {
                                    updateAdapter()
                                }
                            })

                        }
                    }
                    unBlock()
                }
            }

            //тут recyclerView заполняем нашим адаптером
            adapter = NoteAdapter(onNoteClickListener, applicationContext, notes)
            //устанавливаем (для кнопки удаления) слушатель, через кот связываем диалог с адаптером
            adapter!!.setOnDeleteClickListener(object: OnNoteClickListener{
                // Only the positive button deletes, by note.id. Success refreshes through
                // updateAdapter; failure shows a toast and leaves the list unchanged. unBlock runs
                // right after the dialog is shown, not after the answer.
                override fun onClick(note: NoteClass) {
                    if (blockClick) return
                    blockClickable(true)
                    val builder = AlertDialog.Builder(this@NoteActivity, R.style.AppCompatAlertDialogStyle)
                    builder.setTitle("Удалить заметку?")
                    builder.setPositiveButton("Да") { _: DialogInterface, _: Int ->
                        if (deleteNote(applicationContext, note.id)){
                            updateAdapter()
                            Toast.makeText(this@NoteActivity, "Заметка удалена", Toast.LENGTH_SHORT).show()
                        }else{
                            Toast.makeText(this@NoteActivity, "Ошибка при удалении заметки!", Toast.LENGTH_SHORT).show()
                        }
                    }
                    builder.setNegativeButton("Нет", null)
                    dialog = builder.create()
                    dialog?.show()
                    unBlock()
                }
            })

            myNoteRecycler.adapter = adapter

            adapter?.let {
                checkNothingVisible(it.getItemCountNoEmpty())
            }
        }

        // Runs in both branches, so a restored or non-blank search opens the panel even when there
        // are no notes.
        checkSearchPanel()

    }

    /**
     * The watcher calls this with no argument for a blank query, passing an empty filter to
     * filterData.
     */
    private fun filterLoad(filter: String = ""){
        adapter!!.filterData(filter)
        adapter?.let {
            checkNothingVisible(it.getItemCountNoEmpty())
        }
    }

    /**
     * A count of 0 hides the list and shows myNothingNote; any other count does the reverse. A
     * search matching nothing passes 0 and shows the empty view even though notes exist.
     */
    private fun checkNothingVisible(adapterCount: Int){
        if (adapterCount == 0){
            myNoteRecycler.visibility = View.GONE
            myNothingNote.visibility = View.VISIBLE
        }else{
            myNothingNote.visibility = View.GONE
            myNoteRecycler.visibility = View.VISIBLE
        }

        //для начала анимации кнопки
        if (addFloatButton.visibility == View.INVISIBLE){
            addFloatButton.show()
        }
    }

    private fun checkSearchPanel(){
        // This only opens the panel and never closes it.
        if (initSearchPanelOpen || (searchText.text != null && !searchText.text.toString().isBlank())){
            searchLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Requires onCreateOptionsMenu to have run, since contentMenu is set there.
     */
    private fun setSearchIconOn(){
        contentMenu!!.findItem(R.id.action_search_note).isVisible = true
    }

    private fun setSearchIconOff(){
        contentMenu!!.findItem(R.id.action_search_note).isVisible = false
    }

    /**
     * Applies the restored hidden-icon state, which onCreate could not apply because the menu is
     * created later.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.note_menu, menu)
        contentMenu = menu
        if (initSearchIconOff) setSearchIconOff()
        return true
    }

    /**
     * The interstitial may appear before the activity finishes.
     */
    override fun onBackPressed() {
        showAds()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            // The up arrow acts like back: it may show the interstitial, then finishes the
            // activity.
            android.R.id.home -> {
                showAds()
                finish()
                true
            }

            R.id.action_search_note ->{
                setSearchIconOff()
                searchLayout.visibility = View.VISIBLE
                // The keyboard is requested only if searchText actually took focus.
                if (searchText.requestFocus()) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT)
                }
                true
            }

            R.id.action_delete_note -> {
                // Checks getOriginalItemCountNoEmpty, not the getItemCountNoEmpty used elsewhere.
                // A null adapter or a zero count only shows the no-notes toast.
                if (adapter != null && adapter!!.getOriginalItemCountNoEmpty() != 0){
                    val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    builder.setTitle("Удалить все заметки?")
                    builder.setPositiveButton("Да") { _: DialogInterface, _: Int ->
                        if (deleteAllNotes(applicationContext)){
                            updateAdapter()
                            Toast.makeText(this, "Заметки удалены", Toast.LENGTH_SHORT).show()
                        }else{
                            Toast.makeText(this, "Ошибка при удалении заметок!", Toast.LENGTH_SHORT).show()
                        }
                    }
                    builder.setNegativeButton("Нет", null)
                    dialog = builder.create()
                    dialog?.show()
                }else{
                    Toast.makeText(this, "Заметок нет", Toast.LENGTH_SHORT).show()
                }
                true
            }

            R.id.action_font_note -> {
                // Returning true still consumes the menu event while taps are blocked.
                if (blockClick) return true
                blockClickable(true)
                val array: Array<CharSequence> = arrayOf(
                    getString(R.string.small_font),
                    getString(R.string.medium_font),
                    getString(R.string.large_font))

                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                // The list position becomes a 1-based size: tapping the medium entry (which = 1)
                // stores 2 under FONT_SIZE_PREF. The range check drops any index outside the three
                // items.
                builder.setItems(array) { _, which ->
                    if (which >=0 && which < 3) {
                        val prefKey = getString(R.string.FONT_SIZE_PREF)
                        val selected = which + 1
                        setSharedPrefInt(prefKey, selected, applicationContext)
                        // Redraws this list directly rather than through the font broadcast.
                        updateFontView()
                    }
                }
                dialog = builder.create()
                dialog?.show()
                unBlock()

                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Saves only while the search panel is visible, storing the flag and the trimmed query for
     * onCreate. A closed panel saves nothing, so the recreated activity starts without search.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (searchLayout.visibility == View.VISIBLE){
            outState.putBoolean(getString(R.string.SEARCH_ENABLE), true)
            val query = searchText.text.toString().trim()
            outState.putString(getString(R.string.SEARCH_TEXT), query)
        }

    }

    /**
     * Unregisters both receivers from onCreate, dismisses any dialog still open so its window does
     * not outlive the activity, and hides the keyboard tied to searchText.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateNoteReceiver)
        dialog?.dismiss()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchText.windowToken, 0)
    }

    /**
     * Clears the tap guard on return, for example from ArticleActivity, even if unBlock's delay
     * has not yet passed.
     */
    override fun onResume() {
        super.onResume()
        blockClickable(false)
    }

}
