/*
 * Shows a list of links, either useful documents or recent changes, chosen by the IS_DOCUMENT_SEND
 * boolean extra read in onCreate. beginLoad fetches the matching list, wraps it in a LinksAdapter
 * and switches between the recycler and the empty-state scroll view. A local broadcast receiver is
 * registered in onCreate and unregistered in onDestroy; it rebinds the adapter when the font
 * changes. Tapping a link opens DocumentActivity with the link's guid and a document type that
 * follows the same flag.
 */
package belvarel.vitaly.zakonpolice.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.adapters.LinksAdapter
import belvarel.vitaly.zakonpolice.classes.DocumentTypeEnum
import belvarel.vitaly.zakonpolice.classes.LinkClass
import belvarel.vitaly.zakonpolice.listeners.OnLinkClickListener
import belvarel.vitaly.zakonpolice.services.getAllChanges
import belvarel.vitaly.zakonpolice.services.getAllGoodDocuments
import belvarel.vitaly.zakonpolice.services.getSharedPrefBoolean

class LinksActivity : AppCompatActivity() {

    /**
     * Set from the intent before beginLoad runs, so the list source and the DocumentTypeEnum sent
     * on click always match.
     */
    private var isDocumentSend = false
    /**
     * Null while the loaded list is empty, and updateFontView then does nothing.
     */
    private var adapter        : LinksAdapter?  = null

    companion object {
        const val IS_DOCUMENT_SEND = "IS_DOCUMENT_SEND"
    }

    /**
     * Receives the local broadcast whose action is the update_font_receiver string.
     */
    private val updateFontReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFontView()
        }
    }

    /**
     * Notifies the adapter and then sets the same adapter on the recycler again, so the visible
     * rows are bound again with the current font.
     */
    private fun updateFontView(){
        adapter?.let {
            it.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.linksRecycler).adapter = adapter
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_links)

        // Applied only when the full-screen preference is true; otherwise the window keeps its
        // normal flags.
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_MODE), applicationContext)){
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // With no extra this defaults to false, which means the recent-changes list.
        isDocumentSend = intent.getBooleanExtra(IS_DOCUMENT_SEND, false)
        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        // Runs on the toolbar's message queue after onCreate, when setSupportActionBar has already
        // run, so supportActionBar is not null here.
        findViewById<Toolbar>(R.id.main_toolbar).post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            if (isDocumentSend) supportActionBar!!.title = "Полезные документы"
            else                supportActionBar!!.title = "Последние изменения"
        }

        // Must stay paired with the unregister call in onDestroy, or the receiver outlives the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateFontReceiver, IntentFilter(applicationContext.getString(R.string.update_font_receiver)))
        findViewById<RecyclerView>(R.id.linksRecycler).layoutManager = LinearLayoutManager(applicationContext)
        beginLoad()
    }

    private fun beginLoad(){
        // Both lists are loaded synchronously on the main thread.
        val list = if (isDocumentSend) getAllGoodDocuments(applicationContext) else getAllChanges(applicationContext)
        // An empty list clears the adapter and shows the empty-state view in place of the
        // recycler.
        if (list.isEmpty()) {
            adapter = null
            findViewById<RecyclerView>(R.id.linksRecycler).adapter = adapter
            checkNothingVisible(0)
        } else {
            adapter = LinksAdapter(list, object : OnLinkClickListener{
                override fun onClick(linkClass: LinkClass) {
                    startActivity(Intent(applicationContext, DocumentActivity::class.java)
                        .putExtra(DocumentActivity.CONTENT_GUID, linkClass.guid)
                        .putExtra(DocumentActivity.DOCUMENT_TYPE, if(isDocumentSend) DocumentTypeEnum.DOCUMENT else DocumentTypeEnum.CHANGE))
                }
            }, applicationContext)
            findViewById<RecyclerView>(R.id.linksRecycler).adapter = adapter
            // Uses the adapter's own item count, so an adapter that reports 0 still brings up the
            // empty-state view.
            adapter?.let { checkNothingVisible(it.itemCount) }
        }
    }

    /**
     * A size of 0 hides the recycler and shows nothingLinks. Any other size does the reverse.
     */
    private fun checkNothingVisible(size : Int){
        if (size == 0){
            findViewById<RecyclerView>(R.id.linksRecycler).visibility = View.GONE
            findViewById<ScrollView>(R.id.nothingLinks).visibility  = View.VISIBLE
        }
        else{
            findViewById<ScrollView>(R.id.nothingLinks).visibility  = View.GONE
            findViewById<RecyclerView>(R.id.linksRecycler).visibility = View.VISIBLE
        }
    }

    /**
     * The toolbar's up arrow finishes this activity and does not navigate to a parent.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
    }
}
