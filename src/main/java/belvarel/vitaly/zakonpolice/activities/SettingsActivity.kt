/*
 * Shows the app's settings screen: each control is filled from a stored preference when the
 * activity is created, and each change is written straight back under the same key. Switches save
 * on every toggle and show a short toast with the new state. The font size and history size
 * options open a list dialog; the history choice also trims the saved history list so it fits the
 * new limit. A shared blockClick flag keeps a double tap from opening two dialogs, and the dialog
 * field lets the activity close an open dialog when it is destroyed.
 */
package belvarel.vitaly.zakonpolice.activities

import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_settings.*
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.HistoryClass
import belvarel.vitaly.zakonpolice.services.getSharedPrefBoolean
import belvarel.vitaly.zakonpolice.services.getSharedPrefBooleanInvertDefault
import belvarel.vitaly.zakonpolice.services.getSharedPrefInt
import belvarel.vitaly.zakonpolice.services.getSharedPrefString
import belvarel.vitaly.zakonpolice.services.setSharedPrefBoolean
import belvarel.vitaly.zakonpolice.services.setSharedPrefInt
import belvarel.vitaly.zakonpolice.services.setSharedPrefString

class SettingsActivity : AppCompatActivity() {

    /**
     * Holds the most recently created dialog, so onDestroy can dismiss it if it is still showing
     * when the activity goes away.
     */
    private var dialog: AlertDialog? = null
    /**
     * Debounce flag read by both dialog-opening panels; while it is true their click handlers
     * return at once.
     */
    private var blockClick = false

    private fun blockClickable(block: Boolean = true) { this.blockClick = block }
    /**
     * Clears the flag only after BLOCK_DEFAULT_DELAY milliseconds, so taps arriving just after a
     * dialog opens are still ignored.
     */
    private fun unBlock() { Handler().postDelayed({ blockClickable(false) }, resources.getInteger(R.integer.BLOCK_DEFAULT_DELAY).toLong()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(main_toolbar)
        // The action bar is configured in a posted block that runs after onCreate returns;
        // setSupportActionBar has already run, so supportActionBar is expected to be non-null
        // here, and the !! would throw if it were not.
        main_toolbar.post {
            this.supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            this.supportActionBar!!.setTitle("Настройки")
        }

        //обработчики настроек

        //размер шрифта
        when (getSharedPrefInt(this.applicationContext.getString(R.string.FONT_SIZE_PREF), this.applicationContext)) {
            1 -> { fontSettingsText.text = this.applicationContext.getString(R.string.small_font) }
            2 -> { fontSettingsText.text = this.applicationContext.getString(R.string.medium_font) }
            3 -> { fontSettingsText.text = this.applicationContext.getString(R.string.large_font) }
            else -> { fontSettingsText.text = this.applicationContext.getString(R.string.medium_font) }
        }
        fontPanelSettings.setOnClickListener {
            // A second tap inside the block window does nothing, so only one dialog opens; the
            // flag is then set before the dialog is built.
            if (blockClick) return@setOnClickListener
            blockClickable()
            val items = arrayOf<CharSequence>(
                this.applicationContext.getString(R.string.small_font),
                this.applicationContext.getString(R.string.medium_font),
                this.applicationContext.getString(R.string.large_font))
            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setTitle("Выберите размер")
            // The dialog passes a zero-based item index, but the stored code is the index plus
            // one. For example, choosing "large" (which = 2) stores 3, the same value the when
            // block above maps back to the large label.
            builder.setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        setSharedPrefInt(this.applicationContext.getString(R.string.FONT_SIZE_PREF), 1, this.applicationContext)
                        fontSettingsText.text = this.applicationContext.getString(R.string.small_font)
                    }
                    1 -> {
                        setSharedPrefInt(this.applicationContext.getString(R.string.FONT_SIZE_PREF), 2, this.applicationContext)
                        fontSettingsText.text = this.applicationContext.getString(R.string.medium_font)
                    }
                    2 -> {
                        setSharedPrefInt(this.applicationContext.getString(R.string.FONT_SIZE_PREF), 3, this.applicationContext)
                        fontSettingsText.text = this.applicationContext.getString(R.string.large_font)
                    }
                }
            }
            dialog = builder.create()
            dialog?.show()
            // Clearing is only scheduled here; the click is not released until the delay passes or
            // onResume runs.
            unBlock()
        }

        //полноэкранный режим
        fullScreenSwitch.isChecked = getSharedPrefBoolean(this.applicationContext.getString(R.string.FULL_SCREEN_MODE), this.applicationContext)
        // Every toggle saves the new state immediately; there is no separate save step.
        fullScreenSwitch.setOnCheckedChangeListener { _, isChecked ->
            setSharedPrefBoolean(this.applicationContext.getString(R.string.FULL_SCREEN_MODE), isChecked, this.applicationContext)
            if (isChecked) {
                val toast = Toast.makeText(
                    this,
                    "Полноэкранный режим включен",
                    Toast.LENGTH_SHORT
                )
                toast.show()
            } else {
                val toast = Toast.makeText(
                    this,
                    "Полноэкранный режим выключен",
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }
        }

        //обработчики переключения на предыдущую статью
        articleBackSwitch.isChecked = getSharedPrefBoolean(this.applicationContext.getString(R.string.BACK_VIEW_MODE), this.applicationContext)
        articleBackSwitch.setOnCheckedChangeListener { _, isChecked ->
            setSharedPrefBoolean(this.applicationContext.getString(R.string.BACK_VIEW_MODE), isChecked, this.applicationContext)
            if (isChecked) {
                val toast = Toast.makeText(
                    this,
                    "Переход на предыдущую статью включен",
                    Toast.LENGTH_SHORT
                )
                toast.show()
            } else {
                val toast = Toast.makeText(
                    this,
                    "Переход на предыдущую статью выключен",
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }
        }

        //обработчики выхода
        exitSwitch.isChecked = getSharedPrefBoolean(this.applicationContext.getString(R.string.EXIT_PREF), this.applicationContext)
        exitSwitch.setOnCheckedChangeListener { _, isChecked ->
            setSharedPrefBoolean(this.applicationContext.getString(R.string.EXIT_PREF), isChecked, this.applicationContext)
            if (isChecked) {
                val toast = Toast.makeText(
                    this,
                    "Выход по двойному нажатию включен",
                    Toast.LENGTH_SHORT
                )
                toast.show()
            } else {
                val toast = Toast.makeText(
                    this,
                    "Выход по двойному нажатию выключен",
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }
        }

        //обработчики настройки упрощенного поиска
        easySearchSwitch.isChecked = getSharedPrefBoolean(this.applicationContext.getString(R.string.EASY_SEARCH_PREF), this.applicationContext)
        easySearchSwitch.setOnCheckedChangeListener { _, isChecked ->
            setSharedPrefBoolean(this.applicationContext.getString(R.string.EASY_SEARCH_PREF), isChecked, this.applicationContext)
            if (isChecked) {
                val toast = Toast.makeText(this, "Упрощенный режим поиска включен", Toast.LENGTH_SHORT)
                toast.show()
            } else {
                val toast = Toast.makeText(this, "Упрощенный режим поиска выключен", Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        //обработчики настройки скрытия ссылок
        easyLinkSwitch.isChecked = getSharedPrefBooleanInvertDefault(this.applicationContext.getString(R.string.LINK_VIEW_PREF), this.applicationContext)
        easyLinkSwitch.setOnCheckedChangeListener { _, isChecked ->
            setSharedPrefBoolean(this.applicationContext.getString(R.string.LINK_VIEW_PREF), isChecked, this.applicationContext)
            if (isChecked) {
                val toast = Toast.makeText(this, "Отображение ссылок включено", Toast.LENGTH_SHORT)
                toast.show()
            } else {
                val toast = Toast.makeText(this, "Отображение ссылок выключено", Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        //обработчики настройки отбражения результата поиска
        easyViewSearchSwitch.isChecked = getSharedPrefBooleanInvertDefault(this.applicationContext.getString(R.string.SEARCH_RESULT_PREF), this.applicationContext)
        easyViewSearchSwitch.setOnCheckedChangeListener { _, isChecked ->
            setSharedPrefBoolean(this.applicationContext.getString(R.string.SEARCH_RESULT_PREF), isChecked, this.applicationContext)
            if (isChecked) {
                val toast = Toast.makeText(this, "Отображение результата поиска включено", Toast.LENGTH_SHORT)
                toast.show()
            } else {
                val toast = Toast.makeText(this, "Отображение результата поиска выключено", Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        //обработчики настройки выделения избранного
        favoriteTopSwitch.isChecked = getSharedPrefBooleanInvertDefault(this.applicationContext.getString(R.string.TOP_FAST_FAVORITE), this.applicationContext)
        favoriteTopSwitch.setOnCheckedChangeListener { _, isChecked ->
            setSharedPrefBoolean(this.applicationContext.getString(R.string.TOP_FAST_FAVORITE), isChecked, this.applicationContext)
            if (isChecked) {
                val toast = Toast.makeText(
                    this,
                    "Выделение избранного включено",
                    Toast.LENGTH_SHORT
                )
                toast.show()
            } else {
                val toast = Toast.makeText(
                    this,
                    "Выделение избранного выключено",
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }
        }

        //обработчики количества хранимых статей в истории
        val historySize = getSharedPrefInt(this.applicationContext.getString(R.string.HISTORY_SIZE_PREF), this.applicationContext)
        if (historySize == -1)
            historySettingsText.text = "100 статей"
        else
            historySettingsText.text = historySize.toString()+" статей"
        historySettingsPanel.setOnClickListener {
            if (blockClick) return@setOnClickListener
            blockClickable()
            // These strings are only the labels in the list. The number that is actually stored
            // comes from the HISTORY_SMALL, HISTORY_MEDIUM and HISTORY_LARGE integer resources,
            // chosen by item index.
            val items = arrayOf<CharSequence>("100", "200", "300")
            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setTitle("Количество статей в истории")
            builder.setItems(items) { _, which ->
                var size = this.applicationContext.resources.getInteger(R.integer.HISTORY_SMALL)
                when (which) {
                    0 -> {
                        size = this.applicationContext.resources.getInteger(R.integer.HISTORY_SMALL)
                        setSharedPrefInt(this.applicationContext.getString(R.string.HISTORY_SIZE_PREF), size, this.applicationContext)
                        checkHistoryArray(size)
                    }
                    1 -> {
                        size = this.applicationContext.resources.getInteger(R.integer.HISTORY_MEDIUM)
                        setSharedPrefInt(this.applicationContext.getString(R.string.HISTORY_SIZE_PREF), size, this.applicationContext)
                        checkHistoryArray(size)
                    }
                    2 -> {
                        size = this.applicationContext.resources.getInteger(R.integer.HISTORY_LARGE)
                        setSharedPrefInt(this.applicationContext.getString(R.string.HISTORY_SIZE_PREF), size, this.applicationContext)
                        checkHistoryArray(size)
                    }
                }
                // The label shows the resource value that was saved, not the list text the user
                // tapped.
                historySettingsText.text = size.toString() + " статей"
            }
            dialog = builder.create()
            dialog?.show()
            unBlock()
        }
    }

    //функция проверки массива истории и его подрезки
    private fun checkHistoryArray(maxSize: Int){
        val historyKey = this.applicationContext.getString(R.string.SAVE_HISTORY_MODERN)
        val saveString = getSharedPrefString(historyKey, this.applicationContext)
        var saveList = arrayListOf<HistoryClass>()
        if (!saveString.isNullOrBlank()) {
            val gson = GsonBuilder().setDateFormat(this.getString(R.string.standart_date_format)).create()
            // A TypeToken subclass keeps the generic List<HistoryClass> type, which Gson needs to
            // build HistoryClass elements rather than untyped maps.
            val collectionType = object : TypeToken<List<HistoryClass>>() {}.type
            saveList = gson.fromJson(saveString, collectionType)
        }
        if (saveList.size > maxSize) {
            if (saveList.size > 1)
                // Sorting ascending by dateView puts the oldest entries at index 0, which is where
                // the loop below removes from.
                saveList.sortBy {
                    it.dateView
                }
            // Removes size minus maxSize items from the front. For example, with 250 entries and
            // maxSize 200, the loop runs 50 times and drops the 50 earliest entries, leaving 200.
            // The range is never empty here, because size is greater than maxSize.
            for (i in 1..(saveList.size - maxSize)) {
                saveList.removeAt(0)
            }
            val gson = GsonBuilder().setDateFormat(this.getString(R.string.standart_date_format)).create()
            val json = gson.toJson(saveList)
            // The trimmed list replaces the old one under the same SAVE_HISTORY_MODERN key it was
            // read from.
            setSharedPrefString(this.applicationContext.getString(R.string.SAVE_HISTORY_MODERN), json, this.applicationContext)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow set in onCreate just closes this screen; every change has already been
            // saved by the time it is tapped.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses a dialog that may still be open, so it does not outlive its activity; the call
        // does nothing when no dialog was ever created.
        dialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Releases the click block when the screen comes back, in case the activity was paused
        // before the delayed unBlock ran.
        blockClickable(false)
    }
}
