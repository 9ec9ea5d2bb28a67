/*
 * A dialog fragment that shows a searchable list of filters and reports the one the user taps.
 * newDialog stores a header, a ContentFilterEnum and a flag in the fragment arguments, and
 * onCreateDialog reads them back to build the list, the search field and the clear button. Each
 * text change re-filters the adapter. A tap forwards the item to the listener given through
 * setOnFilterClickListener and then dismisses the dialog.
 */
package belvarel.vitaly.zakonpolice.widgets

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.adapters.FilterDialogAdapter
import belvarel.vitaly.zakonpolice.classes.FilterClass
import belvarel.vitaly.zakonpolice.enums.ContentFilterEnum
import belvarel.vitaly.zakonpolice.listeners.OnFilterClickListener
import belvarel.vitaly.zakonpolice.services.getContentFilter
import belvarel.vitaly.zakonpolice.services.getFastArticles

class FilterDialog: AppCompatDialogFragment() {

    companion object {
        private const val HEADER = "HEADER"
        private const val FILTER_TYPE = "FILTER_TYPE"
        private const val NO_TYPE = "NO_TYPE"
        /**
         * With emptyType left false the list comes from getContentFilter for filterType; when
         * true, the fast-article list is used, but filterType is still stored and read.
         */
        fun newDialog(header: String, filterType: ContentFilterEnum, emptyType: Boolean = false): FilterDialog {
            val bundle = Bundle()
            val dialog = FilterDialog()
            // Keeps this fragment instance across activity recreation, so chooseListener, which
            // lives outside the arguments, is not lost.
            dialog.retainInstance = true
            bundle.putString(HEADER, header)
            bundle.putSerializable(FILTER_TYPE, filterType)
            bundle.putBoolean(NO_TYPE, emptyType)
            dialog.arguments = bundle
            return dialog
        }
    }

    /**
     * If this is null, a tapped item only dismisses the dialog and nothing is reported.
     */
    private var chooseListener: OnFilterClickListener? = null
    fun setOnFilterClickListener(value: OnFilterClickListener) {
        this.chooseListener = value
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.filter_dialog, null)

        val noType = requireArguments().getBoolean(NO_TYPE)
        val header = requireArguments().getString(HEADER)
        // The cast expects FILTER_TYPE to be present, which holds only for dialogs built through
        // newDialog.
        val contentFilterEnum = requireArguments().getSerializable(FILTER_TYPE) as ContentFilterEnum

        val filterList = view.findViewById<RecyclerView>(R.id.filterList)!!
        val searchEdit = view.findViewById<EditText>(R.id.editDialogSearch)!!
        val clearBtn = view.findViewById<ImageButton>(R.id.clearDialog)!!

        filterList.setHasFixedSize(true)
        filterList.layoutManager = LinearLayoutManager(context)

        val filters = if (noType) getFastArticles(this.requireContext()) else getContentFilter(this.requireContext(),
            contentFilterEnum)
        // Wraps the external listener so the dialog always closes after a pick, whether or not a
        // listener is set.
        val listener = object: OnFilterClickListener {
            override fun onClick(filterClass: FilterClass) {
                this@FilterDialog.chooseListener?.onClick(filterClass)
                dismiss()
            }
        }
        // The adapter gets a new mutable copy of the loaded filters.
        val adapter = FilterDialogAdapter(filters.toMutableList(), listener, this.requireContext(), noType = noType)
        filterList.adapter = adapter
        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Reads the trimmed field text rather than charSequence, so "  12 " searches for
                // "12".
                adapter.filterData(searchEdit.text.toString().trim())
            }
            override fun afterTextChanged(editable: Editable) {}

        })

        // Clears the search text if present, otherwise closes the dialog
        clearBtn.setOnClickListener {
            // isBlank treats whitespace-only text as empty, so such text closes the dialog instead
            // of being cleared.
            if (!searchEdit.text.toString().isBlank()) {
                searchEdit.text.clear()
            } else {
                this.dismiss()
            }
        }

        builder.setView(view)
        builder.setTitle(header)
        // The null handler means this button just closes the dialog.
        builder.setPositiveButton("Закрыть", null)
        return builder.create()
    }

    override fun onPause() {
        super.onPause()
        // Closes the dialog whenever the host pauses, so it is not shown again when the screen
        // resumes.
        dismiss()
    }
}
