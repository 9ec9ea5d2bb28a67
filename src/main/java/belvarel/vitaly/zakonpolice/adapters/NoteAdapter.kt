/*
 * Shows a list of notes grouped under headers, with optional search filtering and highlighting.
 * The adapter keeps two lists: originalNotesClasses holds every note, and notesClasses holds the
 * rows on screen. swap and swapFilter replace both lists, and filterData rebuilds the visible list
 * from the full one. Each row's type picks both its layout in onCreateViewHolder and how
 * onBindViewHolder fills it. Click and delete actions go to the listeners the adapter was given.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.NoteClass
import belvarel.vitaly.zakonpolice.enums.NoteTypeEnum
import belvarel.vitaly.zakonpolice.listeners.OnNoteClickListener
import belvarel.vitaly.zakonpolice.services.getTextSizeSetting
import belvarel.vitaly.zakonpolice.services.replaceSearchHTML
import belvarel.vitaly.zakonpolice.services.setTextViewHTML

/**
 * Positions, view types and ids are all read from notesClasses. deleteListener may stay null, and
 * then delete taps do nothing.
 */
class NoteAdapter(private var noteClickListener: OnNoteClickListener, private var context: Context,
                  private var notesClasses: MutableList<NoteClass> = mutableListOf(),
                  private var deleteListener: OnNoteClickListener? = null,
                  private var originalNotesClasses: MutableList<NoteClass> = mutableListOf()
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * getItemViewType returns these codes, and onCreateViewHolder switches on them to pick a
     * layout.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
        private const val TYPE_EMPTY = 2
        private const val TYPE_HEAD_GLOBAL = 3
    }

    /**
     * Seeds the full list from the starting notes. With stable ids, getItemId must give each
     * visible row a distinct id that does not change.
     */
    init {
        originalNotesClasses.addAll(notesClasses)
        this.setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when(viewType){
            TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.notes_header_item,parent,
                    false)
                HeaderNotesViewHolder(view)
            }
            // Both header kinds share HeaderNotesViewHolder, so the header cast in
            // onBindViewHolder holds for either layout.
            TYPE_HEAD_GLOBAL -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.notes_header_global,parent,
                    false)
                HeaderNotesViewHolder(view)
            }
            TYPE_EMPTY -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.empty_item,parent,
                    false)
                EmptyViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.notes_item,parent,
                    false)
                ItemNotesViewHolder(view)
            }
        }
    }
    fun setOnDeleteClickListener(value: OnNoteClickListener){
        deleteListener = value
    }
    override fun getItemViewType(position: Int): Int {
        return when{
            // The global check must come before the plain HEAD check, or a global header would
            // match the next branch and get the ordinary header layout.
            notesClasses[position].type == NoteTypeEnum.HEAD &&
                    notesClasses[position].isGlobal-> TYPE_HEAD_GLOBAL
            notesClasses[position].type == NoteTypeEnum.HEAD -> TYPE_HEADER
            notesClasses[position].type == NoteTypeEnum.EMPTY-> TYPE_EMPTY
            else -> {
                TYPE_ITEM
            }
        }
    }

    override fun getItemCount(): Int {
        return notesClasses.size
    }

    /**
     * Counts visible rows, leaving out EMPTY placeholders. getOriginalItemCountNoEmpty does the
     * same over the unfiltered list.
     */
    fun getItemCountNoEmpty(): Int {
        return notesClasses.asSequence().filter { it.type != NoteTypeEnum.EMPTY }.count()
    }

    fun getOriginalItemCountNoEmpty(): Int {
        return originalNotesClasses.asSequence().filter { it.type != NoteTypeEnum.EMPTY }.count()
    }

    override fun getItemId(position: Int): Long {
        return notesClasses[position].ids.toLong()
    }

    /**
     * Replaces both lists and shows every note, which drops any filter that was active.
     */
    fun swap(data: List<NoteClass>){
        notesClasses.clear()
        notesClasses.addAll(data)
        originalNotesClasses.clear()
        originalNotesClasses.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Replaces both lists and then reapplies query, so the new data appears already filtered.
     */
    fun swapFilter(data: List<NoteClass>, query: String){
        notesClasses.clear()
        notesClasses.addAll(data)
        originalNotesClasses.clear()
        originalNotesClasses.addAll(data)
        filterData(query)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val nc = notesClasses[position]
        // EMPTY rows only show their layout and need no data bound.
        if (nc.type == NoteTypeEnum.EMPTY) return
        val textSetting = getTextSizeSetting(context)
        if (nc.type == NoteTypeEnum.HEAD) {
            val headerViewHolder = holder as HeaderNotesViewHolder
            headerViewHolder.headerText.textSize = textSetting
            headerViewHolder.headerText.text = nc.data
            // Global headers are bound with a null listener, while other headers pass clicks to
            // noteClickListener.
            if (!nc.isGlobal){
                headerViewHolder.bind(nc, noteClickListener)
            }
            else {
                headerViewHolder.bind(nc, null)
            }
        }
        else {
            val itemNotesViewHolder = holder as ItemNotesViewHolder
            itemNotesViewHolder.line.visibility = View.VISIBLE
            itemNotesViewHolder.deleteImage.visibility = View.VISIBLE

            itemNotesViewHolder.bind(nc, noteClickListener)
            // filterData sets searchData equal to data when nothing is highlighted, so plain text
            // is enough. Otherwise searchData holds markup that must be rendered as HTML.
            if (nc.data == nc.searchData) {
                val text = "• ${nc.data}"
                itemNotesViewHolder.noteData.text = text
            } else setTextViewHTML(itemNotesViewHolder.noteData, "• ${nc.searchData}")
            itemNotesViewHolder.noteData.textSize = textSetting
            val dt = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(nc.dateAdd)
            itemNotesViewHolder.noteSmallText.text = dt

            // The listener is read when the tap happens, so one set later through
            // setOnDeleteClickListener still applies.
            itemNotesViewHolder.deleteImage.setOnClickListener {
                deleteListener?.onClick(nc)
            }

        }
    }
    /**
     * Rebuilds the visible list from the full list, matching without regard to case. Example: for
     * [HEAD A, "Arrest", "fine", HEAD B, "Bail", EMPTY] with query "AR", A is held and then added
     * just before "Arrest". "fine" does not match. B replaces A as the held header but never gets
     * a match, so it is dropped. EMPTY is kept, giving [HEAD A, "Arrest", EMPTY].
     */
    fun filterData(queryInit: String){
        val query = queryInit.lowercase()
        var currentHead: NoteClass? = null
        notesClasses.clear()
        // An empty query restores every row and resets searchData, which removes old highlighting.
        if (query.isEmpty()) {
            originalNotesClasses.forEach {
                it.searchData = it.data
            }
            notesClasses.addAll(originalNotesClasses)
        }
        else {
            originalNotesClasses
                .forEach {
                    if (it.type == NoteTypeEnum.HEAD) currentHead = it
                    else if (it.type == NoteTypeEnum.EMPTY) notesClasses.add(it)
                    else{
                        if (it.data.lowercase().contains(query)){
                            // a header is shown only once, before its first matching note
                            if (currentHead != null) {
                                notesClasses.add(currentHead!!)
                                currentHead = null
                            }
                            // Resets searchData to the raw text first, so highlighting starts from
                            // data rather than from an earlier marked-up result.
                            it.searchData = it.data
                            it.searchData =
                                replaceSearchHTML(query, it.searchData, true)
                            notesClasses.add(it)
                        }
                    }
                }
        }
        notifyDataSetChanged()
    }
}
