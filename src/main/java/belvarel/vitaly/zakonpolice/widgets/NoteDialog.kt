/*
 * Shows one NoteClass passed in through the arguments bundle and lets the user edit, dictate,
 * share and save its text. newDialog stores the note under CONTENT_SEND, and onCreateDialog reads
 * it back, fills the views and wires the buttons. The voice button starts a speech recognizer with
 * startActivityForResult, and onActivityResult writes the recognized text into the EditText kept
 * in noteDataLink. Saving calls saveGlobalNote, saveNote or updateNote depending on the note's id
 * and isGlobal flag. It fires the add or update listener and dismisses only when that call returns
 * true.
 */
package belvarel.vitaly.zakonpolice.widgets

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.text.appendLine

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.NoteClass
import belvarel.vitaly.zakonpolice.listeners.OnEmptyListener
import belvarel.vitaly.zakonpolice.services.saveGlobalNote
import belvarel.vitaly.zakonpolice.services.saveNote
import belvarel.vitaly.zakonpolice.services.updateNote

class NoteDialog : AppCompatDialogFragment() {

    /**
     * Called after a new note (id 0) is saved; noteUpdateListener is called after an existing note
     * is updated. If either is left null, nothing is notified.
     */
    private var noteAddListener: OnEmptyListener? = null
    private var noteUpdateListener: OnEmptyListener? = null
    /**
     * Holds the EditText created in onCreateDialog so that onActivityResult, which runs outside
     * that method, can put dictated text into it. It is null until the dialog has been built.
     */
    private var noteDataLink: EditText? = null

    fun setOnNoteUpdateListener(value: OnEmptyListener) {
        this.noteUpdateListener = value
    }

    fun setOnNoteAddListener(value: OnEmptyListener) {
        this.noteAddListener = value
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // get dialog's layout
        @SuppressLint("InflateParams") val view = requireActivity().layoutInflater.inflate(R.layout.note_dialog, null)
        // note for actions
        val nc: NoteClass = requireArguments().getSerializable(CONTENT_SEND) as NoteClass
        // get views
        val noteHead = view.findViewById<TextView>(R.id.noteAddHead)
        val noteAddName = view.findViewById<TextView>(R.id.noteAddName)
        val noteData = view.findViewById<EditText>(R.id.noteAddData)
        // Must be set before any speech result can arrive, otherwise onActivityResult silently
        // skips setting the text.
        noteDataLink = noteData
        val voiceButton = view.findViewById<ImageView>(R.id.voiceAddButton)
        val shareButton = view.findViewById<ImageView>(R.id.shareDialogButton)
        // set note's content
        noteData.setText(nc.data)
        // set note's head
        if (nc.id != 0) noteHead.text = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(nc.dateAdd) else noteHead.text = (if (nc.isGlobal) "Общая заметка" else "Статья " + nc.textNum)
        // set note's additional text
        if (nc.id == 0) {
            // An id of 0 marks an unsaved note. Its header already shows the title, so the
            // subtitle is hidden. A saved note's header shows the formatted dateAdd, so the title
            // moves to this line, for example "Статья 12".
            noteAddName.visibility = View.GONE
        } else if (nc.isGlobal) {
            noteAddName.text = "Общая заметка"
            noteAddName.visibility = View.VISIBLE
        } else {
            noteAddName.text = "Статья " + nc.textNum
            noteAddName.visibility = View.VISIBLE
        }
        // get voice imput
        voiceButton.setOnClickListener {
            // If no app can handle the recognize-speech intent, the launch throws. The catch turns
            // that into a toast instead of a crash.
            try {
                val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                startActivityForResult(speechIntent, SPEECH_REQUEST_MODE)
            } catch (ex: Exception) {
                Toast.makeText(requireActivity(), getString(R.string.speech_text), Toast.LENGTH_SHORT).show()
            }
        }
        // make share intent
        shareButton.setOnClickListener {
            // Reads the current field contents rather than nc.data, so unsaved edits are what gets
            // shared.
            val text: String = noteData.text.toString()
            if (text.isBlank()) {
                Toast.makeText(requireActivity(), "Текст заметки пуст", Toast.LENGTH_SHORT).show()
            } else {
                // Builds the shared text as app name, label line, note text, each ending in a
                // newline. For a note on article 12 this gives the app name, then "Заметка к
                // статье 12:", then the text.
                val shareDialog = StringBuilder()
                shareDialog.append(requireActivity().applicationContext.getString(R.string.app_name))
                shareDialog.appendLine()
                shareDialog.append(if (nc.isGlobal) "Общая заметка:" else "Заметка к статье " + nc.textNum + ":")
                shareDialog.appendLine()
                shareDialog.append(text)
                shareDialog.appendLine()
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                val shareBody = shareDialog.toString()
                val subject = requireActivity().applicationContext.getString(R.string.app_name)
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(Intent.createChooser(intent, requireActivity().applicationContext.getString(R.string.app_name)))
            }
        }
        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(view)
        // Both buttons get null listeners here. The neutral button's real handler is attached in
        // the show listener, which replaces AlertDialog's default click behaviour of closing the
        // dialog. This keeps the dialog open when the text is blank or saving fails.
        builder.setPositiveButton("Закрыть", null)
        builder.setNeutralButton("Сохранить", null)
        val dialog = builder.create()
        // close dialog and save note
        dialog.setOnShowListener {
            // getButton is only usable once the dialog is shown, which is why this wiring sits
            // inside setOnShowListener.
            val button: Button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            button.setOnClickListener {
                val data: String = noteData.text.toString()
                if (data.isBlank()) {
                    Toast.makeText(requireActivity(), "Текст заметки пуст", Toast.LENGTH_SHORT).show()
                } else {
                    // get current time from calendar
                    val now: Date = Calendar.getInstance().time
                    // The blank check above already rejects whitespace-only input. The stored text
                    // is trimmed, so "  note " is saved as "note".
                    val noteText: String = noteData.text.toString().trim()
                    // when note's id == 0, it's new note
                    if (nc.id == 0) {
                        // check if global note
                        if (nc.isGlobal) {
                            // A global note is saved without a guid. An article note below is
                            // saved with nc.guid to tie it to its article.
                            if (saveGlobalNote(requireActivity().applicationContext, noteText, now)) {
                                // Notify the caller before dismissing so it can refresh its list.
                                // On failure the dialog stays open and the edits are kept.
                                noteAddListener?.onEmptyEvent()
                                dismiss()
                                Toast.makeText(requireActivity(), "Заметка добавлена", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(requireActivity(), "Ошибка сохранения заметки!", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            // else save simple note
                            if (saveNote(requireActivity().applicationContext, noteText, nc.guid, now)) {
                                noteAddListener?.onEmptyEvent()
                                dismiss()
                                Toast.makeText(requireActivity(), "Заметка добавлена", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(requireActivity(), "Ошибка сохранения заметки!", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        // update exist note
                        if (updateNote(requireActivity().applicationContext, nc.id, noteText, now)) {
                            // Updates are keyed by nc.id, and the new time is passed to updateNote
                            // along with the text.
                            noteUpdateListener?.onEmptyEvent()
                            dismiss()
                            Toast.makeText(requireActivity(), "Заметка обновлена", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(requireActivity(), "Ошибка сохранения заметки!", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
        return dialog
    }

    // get voice from dialog
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code or a cancelled result falls straight through to the superclass.
        if (requestCode == SPEECH_REQUEST_MODE && resultCode == Activity.RESULT_OK) {
            try {
                // A null intent throws on the !!, and an empty result list throws on index 0. Both
                // land in the catch and show the error toast. A null list yields an empty string,
                // which clears the field.
                val result: ArrayList<String>? = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                val spokenText: String? = if (result == null) "" else result[0]
                if (spokenText != null) {
                    // Replaces the whole field with the first recognition result rather than
                    // appending to the existing text.
                    noteDataLink?.setText(spokenText)
                }
            } catch (ex: Exception) {
                Toast.makeText(requireActivity(), getString(R.string.speech_error), Toast.LENGTH_SHORT).show()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        // bundle key for the note
        private const val CONTENT_SEND = "CONTENT_SEND"

        // code for speech imput
        private const val SPEECH_REQUEST_MODE = 101
        /**
         * Creates the dialog with the note serialized into its arguments, where onCreateDialog
         * reads it back with getSerializable. retainInstance keeps this fragment object across
         * configuration changes, so listeners set through the setters, which are not in the
         * bundle, stay attached.
         */
        fun newDialog(contentSend: NoteClass): NoteDialog {
            // Аргументы диалога
            val args = Bundle()
            // Подготовка
            val dialog = NoteDialog()
            dialog.retainInstance = true
            args.putSerializable(CONTENT_SEND, contentSend)
            dialog.arguments = args
            return dialog
        }
    }
}
