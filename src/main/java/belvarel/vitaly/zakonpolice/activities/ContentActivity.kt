/*
 * Shows a table-of-contents list that can be narrowed by search text and by one filter (chapter,
 * part or global part), and opens the article screen when an entry is tapped. onCreate builds the
 * adapter once through beginLoad. It then restores the search text and filter from the saved
 * bundle, or from preferences if the bundle has no filter. setFilter, removeFilter and the text
 * watcher all rerun the adapter's filterData with the current text, filter type and id. The
 * options menu is created after onCreate, so onCreate only sets flags that onCreateOptionsMenu
 * applies later.
 */
package belvarel.vitaly.zakonpolice.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_content.*

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.adapters.ContentAdapter
import belvarel.vitaly.zakonpolice.classes.ContentClass
import belvarel.vitaly.zakonpolice.classes.FilterClass
import belvarel.vitaly.zakonpolice.enums.ContentEnum
import belvarel.vitaly.zakonpolice.enums.ContentFilterEnum
import belvarel.vitaly.zakonpolice.listeners.OnContentClickListener
import belvarel.vitaly.zakonpolice.listeners.OnFilterClickListener
import belvarel.vitaly.zakonpolice.services.getContents
import belvarel.vitaly.zakonpolice.services.getFilterName
import belvarel.vitaly.zakonpolice.services.getSharedPrefBoolean
import belvarel.vitaly.zakonpolice.services.getSharedPrefInt
import belvarel.vitaly.zakonpolice.services.getTextSizeSetting
import belvarel.vitaly.zakonpolice.services.setSharedPrefInt
import belvarel.vitaly.zakonpolice.widgets.FilterDialog

class ContentActivity : AppCompatActivity() {
    /**
     * Holds the font-size dialog so onDestroy can dismiss it if it is still open.
     */
    private var dialog: AlertDialog? = null
    /**
     * Together with idFilter this is the active filter; id 0 with NO_FILTER means no filter, and
     * both are written to the instance-state bundle.
     */
    private var contentFilter = ContentFilterEnum.NO_FILTER
    private var idFilter = 0
    /**
     * Stays null when getContents returns an empty list, so every use either goes through ?.let or
     * is guarded first.
     */
    private var adapter: ContentAdapter? = null
    /**
     * Set while restoring state, before the menu exists; onCreateOptionsMenu reads it to hide the
     * search icon.
     */
    private var initSearchIconOff = false
    /**
     * Makes checkSearchPanel show the search panel even if the restored text is blank.
     */
    private var initSearchPanelOpen = false
    /**
     * Kept from onCreateOptionsMenu; setSearchIconOn and setSearchIconOff dereference it with !!,
     * so they must not run before the menu is created.
     */
    private var contentMenu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content)
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_MODE), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        setSupportActionBar(search_toolbar)
        // The action bar setup is posted to the toolbar's queue, so it runs after onCreate returns
        // rather than during it.
        search_toolbar.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Оглавление"
        }

        // Registered here and unregistered in onDestroy; the broadcast triggers updateFontView.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateFontReceiver,
            IntentFilter(applicationContext.getString(R.string.update_font_receiver)))
        val textSize = getTextSizeSetting(applicationContext)
        contentFilterText.textSize = textSize
        contentRecycler.setHasFixedSize(true)
        contentRecycler.layoutManager = LinearLayoutManager(applicationContext)
        searchText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // setText during restore (below) fires this watcher before beginLoad has created
                // the adapter; this guard skips that call instead of hitting the !! in filterLoad.
                if (adapter==null) return
                filterLoad(searchText.text.toString().trim())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        // The first tap on a non-blank field only clears it; a tap on a blank field closes the
        // panel, hides the keyboard and shows the search icon again.
        clearButton.setOnClickListener {
            if(!searchText.text.toString().isBlank()) searchText.text.clear()
            else {
                searchLayout.visibility = View.GONE
                searchText.text.clear()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchText.windowToken, 0)
                setSearchIconOn()
            }
        }
        removeFilterButton.setOnClickListener {
            removeFilter()
        }
        contentFilterPanel.setOnClickListener {
            openFilter(contentFilter)
        }
        var search: String? = null
        var searchEnable = false
        // The bundle is non-null only when the activity is recreated, and then it holds the keys
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            search = savedInstanceState.getString(getString(R.string.SEARCH_TEXT))
            searchEnable = savedInstanceState.getBoolean(getString(R.string.SEARCH_ENABLE), false)
            contentFilter = savedInstanceState.getSerializable(getString(R.string.FILTER_ENUM)) as ContentFilterEnum
            idFilter = savedInstanceState.getInt(getString(R.string.FILTER_ID))
        }
        // Search state is restored only if the panel was visible when the state was saved, because
        // onSaveInstanceState writes these keys only in that case.
        if (searchEnable && search != null) {
            initSearchIconOff = true
            initSearchPanelOpen = true
            searchText.setText(search)
        }
        beginLoad()
        // A filter from the bundle takes precedence over preferences; noSave is true because it is
        // already stored.
        if (idFilter != 0 && contentFilter != ContentFilterEnum.NO_FILTER) {
            setFilter(idFilter, contentFilter, getFilterName(applicationContext,idFilter,contentFilter),true)
        } else {
            // Restore the filter stored in preferences
            val savedIdFilter = getSharedPrefInt(getString(R.string.ID_FILTER_PREF), applicationContext)
            // -1 is what removeFilter writes, so a cleared filter is not restored.
            if (savedIdFilter != -1) {
                val filter = getSharedPrefInt(getString(R.string.CONTENT_FILTER_PREF), applicationContext)
                if (filter != -1) {
                    idFilter = savedIdFilter
                    // Maps the stored int back to a filter type, e.g. stored 2 with id 5 gives
                    // PART with id 5; any other number gives NO_FILTER while idFilter keeps the
                    // stored id.
                    contentFilter = when (filter) {
                        1 -> ContentFilterEnum.CHAPTER
                        2 -> ContentFilterEnum.PART
                        3 -> ContentFilterEnum.GLOBAL_PART
                        else -> ContentFilterEnum.NO_FILTER
                    }
                    setFilter(idFilter, contentFilter, getFilterName(applicationContext,idFilter,contentFilter),true)
                }
            }
        }
    }

    /**
     * The dialog's listener treats an item with id 0 as "remove filter"; any other item applies a
     * filter of the type the dialog was opened with.
     */
    private fun openFilter(filter: ContentFilterEnum) {
        val dialog = FilterDialog.newDialog(filter.getFilterTag(), filter)
        dialog.show(supportFragmentManager, "FILTER_TAG")
        dialog.setOnFilterClickListener(object : OnFilterClickListener {
            override fun onClick(filterClass: FilterClass) {
                if (filterClass.id == 0) removeFilter() else {
                    contentFilter = filter
                    setFilter(filterClass.id, contentFilter, filterClass.name)
                }
            }
        })
    }

    /**
     * Picks an article number and opens ArticleActivity, passing the chosen item's smallName as
     * the ARTICLE_GUID extra.
     */
    private fun fastArticle() {
        val dialog = FilterDialog.newDialog("Выберите номер статьи", ContentFilterEnum.NO_FILTER,true)
        dialog.show(supportFragmentManager, "FAST_ARTICLE_TAG")
        dialog.setOnFilterClickListener(object : OnFilterClickListener {
            override fun onClick(filterClass: FilterClass) {
                startActivity(
                    Intent(applicationContext, ArticleActivity::class.java)
                        .putExtra(ArticleActivity.ARTICLE_GUID, filterClass.smallName)
                )
            }
        })
    }

    /**
     * The fields update even when there is no adapter, so the filter is still saved; the label,
     * panel and list change only when an adapter exists.
     */
    private fun setFilter(ids: Int, type: ContentFilterEnum, filterName: String, noSave: Boolean = false) {
        contentFilter = type
        idFilter = ids
        adapter?.let {
            it.filterData(searchText.text.toString().trim(), contentFilter, idFilter)
            contentFilterText.text = filterName
            contentFilterPanel.visibility = View.VISIBLE
            checkNothingVisible(it.itemCount)
        }
        if (!noSave) saveFilter()
    }

    /**
     * Stores the enum tag and the id as ints; onCreate reads them back and maps the tag 1, 2 or 3
     * to a filter type.
     */
    private fun saveFilter() {
        setSharedPrefInt(getString(R.string.CONTENT_FILTER_PREF), contentFilter.getEnumTag(), applicationContext)
        setSharedPrefInt(getString(R.string.ID_FILTER_PREF), idFilter, applicationContext)
    }

    /**
     * Unlike setFilter, this writes -1 to both preferences, which onCreate reads as no saved
     * filter.
     */
    private fun removeFilter() {
        idFilter = 0
        contentFilter = ContentFilterEnum.NO_FILTER
        adapter?.let {
            it.filterData(searchText.text.toString().trim(), contentFilter, idFilter)
            contentFilterPanel.visibility = View.GONE
            checkNothingVisible(it.itemCount)
        }
        setSharedPrefInt(getString(R.string.CONTENT_FILTER_PREF), -1, applicationContext)
        setSharedPrefInt(getString(R.string.ID_FILTER_PREF), -1, applicationContext)
    }

    /**
     * An empty contents list leaves adapter null and shows the nothing panel. Otherwise a tapped
     * chapter entry narrows the list to that chapter and saves it as the filter, and any other
     * entry opens its article.
     */
    private fun beginLoad() {
        val adapterList = getContents(applicationContext)
        if (adapterList.isEmpty()) {
            contentRecycler.adapter = null
            checkNothingVisible(0)
        } else {
            adapter = ContentAdapter(object : OnContentClickListener {
                override fun onClick(contentClass: ContentClass) {
                    if (contentClass.type === ContentEnum.CHAPTER) {
                        setFilter(
                            contentClass.id,
                            ContentFilterEnum.CHAPTER,
                            getFilterName(applicationContext,contentClass.id,ContentFilterEnum.CHAPTER))
                    } else startActivity(
                        Intent(applicationContext, ArticleActivity::class.java).putExtra(
                            ArticleActivity.ARTICLE_GUID,
                            contentClass.guid))
                }
            }, applicationContext, adapterList.toMutableList())
            contentRecycler.adapter = adapter
            adapter?.let {
                checkNothingVisible(it.itemCount)
            }
        }
        // Runs after the adapter exists, so restored search text can reopen the panel.
        checkSearchPanel()
    }

    private fun checkSearchPanel() {
        // The panel opens if a restore asked for it or the field holds non-blank text.
        if (initSearchPanelOpen || (searchText.text != null && !searchText.text.toString().isBlank())) searchLayout.visibility = View.VISIBLE
    }

    private fun filterLoad(query: String = "") {
        // Uses !!, so callers must ensure the adapter exists, as the text watcher does.
        adapter!!.filterData(query, contentFilter, idFilter)
        adapter?.let {
            checkNothingVisible(it.itemCount)
        }

    }

    /**
     * Shows either the list or the nothing panel; a count of 0 hides the list.
     */
    private fun checkNothingVisible(size: Int) {
        if (size == 0) {
            contentRecycler.visibility = View.GONE
            nothingPanel.visibility = View.VISIBLE
        } else {
            nothingPanel.visibility = View.GONE
            contentRecycler.visibility = View.VISIBLE
        }
    }

    private fun setSearchIconOn() {
        contentMenu!!.findItem(R.id.action_search_content).isVisible = true
    }

    private fun setSearchIconOff() {
        contentMenu!!.findItem(R.id.action_search_content).isVisible = false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.content_menu, menu)
        contentMenu = menu
        // Applies the deferred flag from onCreate now that the menu item can be found.
        if (initSearchIconOff) setSearchIconOff()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_filter_global_parts -> {
                openFilter(ContentFilterEnum.GLOBAL_PART)
                return true
            }
            R.id.action_filter_parts -> {
                openFilter(ContentFilterEnum.PART)
                return true
            }
            R.id.action_filter_chapters -> {
                openFilter(ContentFilterEnum.CHAPTER)
                return true
            }
            R.id.action_fast_article -> {
                fastArticle()
                return true
            }
            R.id.action_font_content -> {
                val options = arrayOf(
                    getString(R.string.small_font), getString(R.string.medium_font), getString(
                        R.string.large_font))
                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                // List index 0..2 is stored as size 1..3, e.g. tapping the medium option (index 1)
                // stores 2.
                builder.setItems(options) { _, which ->
                    if (which in 0..2) {
                        setSharedPrefInt(getString(R.string.FONT_SIZE_PREF), 1 + which, applicationContext)
                        updateFontView()
                    }
                }
                dialog = builder.create()
                dialog?.show()
                return true
            }
            R.id.action_search_content -> {
                setSearchIconOff()
                searchLayout.visibility = View.VISIBLE
                if (searchText.requestFocus()) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT)
                }
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Search state is saved only while the panel is visible; the text is trimmed, so restored
        // text loses leading and trailing spaces.
        if (searchLayout.visibility == View.VISIBLE) {
            outState.putBoolean(getString(R.string.SEARCH_ENABLE), true)
            outState.putString(getString(R.string.SEARCH_TEXT),
                searchText.text.toString().trim())
        }
        // The filter is always saved, so a recreated activity restores it even without reading
        // preferences.
        outState.putInt(getString(R.string.FILTER_ID), idFilter)
        outState.putSerializable(getString(R.string.FILTER_ENUM), contentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate; the dialog is dismissed so it does not outlive the
        // activity's window.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
        dialog?.dismiss()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchText.windowToken, 0)
    }

    /**
     * Responds to the update_font_receiver local broadcast by redrawing with the current text
     * size.
     */
    private val updateFontReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFontView()
        }
    }

    /**
     * Called after the font dialog stores a size and on the broadcast. It redraws the list rows
     * and sets the filter label's size from getTextSizeSetting.
     */
    fun updateFontView() {
        adapter?.let {
            it.notifyDataSetChanged()
            contentRecycler.adapter = it
        }
        contentFilterText.textSize = getTextSizeSetting(applicationContext)
    }
}
