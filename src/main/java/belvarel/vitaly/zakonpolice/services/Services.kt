package belvarel.vitaly.zakonpolice.services

import android.content.Context
import android.os.Build
import android.text.Html
import android.widget.TextView

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.HistoryClass
import belvarel.vitaly.zakonpolice.javasupport.JavaHistoryClass

/**
 * Moves history stored under SAVE_HISTORY as JavaHistoryClass items into HistoryClass items under
 * SAVE_HISTORY_MODERN, keeping only guid and dateView.
 */
internal fun checkOldHistory(applicationContext: Context)
{
    val preparedOldHistory = getSharedPrefString(applicationContext.getString(R.string.SAVE_HISTORY), applicationContext)

    if (preparedOldHistory !== null && !preparedOldHistory.isBlank())
    {
        try
        {
            val oldHistory: ArrayList<JavaHistoryClass> =
                    if (preparedOldHistory == null || preparedOldHistory.isBlank())
                    {
                        ArrayList()
                    }
                    else
                    {
                        // Malformed JSON throws here and is swallowed below, so the old entry is
                        // still cleared.
                        GsonBuilder().create().fromJson(preparedOldHistory, object : TypeToken<ArrayList<JavaHistoryClass>>() { }.type)
                    }

            // An empty old list writes nothing; a non-empty one replaces whatever is already under
            // SAVE_HISTORY_MODERN.
            if (oldHistory.any())
            {
                val preparedHistory: MutableList<HistoryClass> = ArrayList()
                oldHistory.forEach {
                    val hc = HistoryClass()
                    hc.guid = it.guid
                    hc.dateView = it.dateView
                    preparedHistory.add(hc)
                }
                setSharedPrefString(
                    applicationContext.getString(R.string.SAVE_HISTORY_MODERN),
                    GsonBuilder()
                        .setDateFormat(applicationContext.getString(R.string.standart_date_format))
                        .create()
                        .toJson(preparedHistory),
                    applicationContext)
            }
        }
        catch (ex: Exception) { }

        // Runs after success or failure alike, so a value that failed to parse is not tried again.
        setSharedPrefString(applicationContext.getString(R.string.SAVE_HISTORY), null, applicationContext)
    }
}

/**
 * Method (property) that checks the time of the last shown ads.
 * If no time is saved yet or more than 60 seconds have passed,
 * the current time is saved and true is returned, otherwise false.
 *
 * @param context Context of an application.
 * @return Need show ads or not.
 */
internal fun isAdsTime(context: Context): Boolean
{
    val saveValue = getSharedPrefLong(context.getString(R.string.SAVE_ADS_INTERVAL), context)
    // получаем текущее время в милисекундах, если нажали в первый раз, то принудительно показать рекламу.
    val currentTime = Date().time

    val timeDiff: Long = currentTime - saveValue

    val diffSeconds = TimeUnit.MILLISECONDS.toSeconds(timeDiff)

    // A missing saved time reads as 0, giving a huge difference and true. Example: saved 1000 ms,
    // now 31000 ms gives 30 s and false; now 62000 ms gives 61 s, true, and 62000 is saved. A
    // negative difference returns false.
    return if (diffSeconds <= 60)
    {
        false
    }
    else
    {
        setSharedPrefLong(context.getString(R.string.SAVE_ADS_INTERVAL), currentTime, context)
        true
    }
}

/**
 * Method (property) that return date that need convert into string format.
 * Date will return in format as yyyy-MM-dd HH:mm:ss.
 *
 * @param _date Date for converting.
 * @return String date in SQLite format.
 */
internal fun convertDateForSQLite(_date: Date?): String
{
    // Null yields the unquoted literal null; other dates are wrapped in single quotes for use in
    // SQL text.
    if (_date === null)
        return "null"
    return "'" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(_date) + "'"
}

/**
 * Method (property) that return date from an SQLite date string format.
 *
 * @param _value Date in string format as 'yyyy-MM-dd HH:mm:ss'.
 * @return Date.
 */
internal fun getDateFromSQLite(_value: String?): Date?
{
    if (_value === null || _value.trim() == "")
    {
        return null
    }
    // With a ParsePosition, a mismatch returns null instead of throwing. Text still wrapped in
    // quotes, as convertDateForSQLite returns it, gives null.
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(_value, ParsePosition(0))
}

/**
 * Method (property) that return boolean data from an UserPreferences.
 *
 * @param _tag Preference key value.
 * @param _context Context of an application.
 * @return Data from UserPreferences.
 */
internal fun getSharedPrefBoolean(_tag: String, _context: Context): Boolean
{
    // All helpers share the "SharedPref" file, so one key must always be read with the type it was
    // written with.
    val preferences = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    return preferences.getBoolean(_tag, false)
}

/**
 * Same as getSharedPrefBoolean, but a missing key reads as true.
 */
internal fun getSharedPrefBooleanInvertDefault(_tag: String, _context: Context): Boolean
{
    val preferences = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    return preferences.getBoolean(_tag, true)
}

/**
 * Method (property) that return int data from an UserPreferences.
 *
 * @param _tag Preference key value.
 * @param _context Context of an application.
 * @return Data from UserPreferences.
 */
internal fun getSharedPrefInt(_tag: String, _context: Context): Int
{
    val preferences = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    // -1 marks a missing key; getTextSizeSetting treats it as medium.
    return preferences.getInt(_tag, -1)
}

/**
 * Method (property) that set a boolean value to an UserPreference.
 *
 * @param _tag Preference key value.
 * @param _value Needed to set data value.
 * @param _context Context of an application.
 */
internal fun setSharedPrefBoolean(_tag: String, _value: Boolean, _context: Context)
{
    val editor = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE).edit()
    editor.putBoolean(_tag, _value)
    // apply() updates memory at once and writes to disk in the background.
    editor.apply()
}

/**
 * Method (property) that set an int value to an UserPreference.
 *
 * @param _tag Preference key value.
 * @param _value Needed to set data value.
 * @param _context Context of an application.
 */
internal fun setSharedPrefInt(_tag: String, _value: Int, _context: Context)
{
    val editor = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE).edit()
    editor.putInt(_tag, _value)
    editor.apply()
}

/**
 * Method (property) that set a string value to an UserPreference.
 *
 * @param _tag Preference key value.
 * @param _value Needed to set data value.
 * @param _context Context of an application.
 */
internal fun setSharedPrefString(_tag: String, _value: String?, _context: Context)
{
    val editor = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE).edit()
    // A null value removes the key, which checkOldHistory uses to clear old history.
    editor.putString(_tag, _value)
    editor.apply()
}

/**
 * Method (property) that return string data from an UserPreferences.
 *
 * @param _tag Preference key value.
 * @param _context Context of an application.
 * @return Data from UserPreferences.
 */
internal fun getSharedPrefString(_tag: String, _context: Context): String?
{
    val preferences = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    return preferences.getString(_tag, null)
}

/**
 * Method (property) that return long data from an UserPreferences.
 *
 * @param _tag Preference key value.
 * @param _context Context of an application.
 * @return Data from UserPreferences.
 */
internal fun getSharedPrefLong(_tag: String, _context: Context): Long
{
    val preferences = _context.getSharedPreferences("SharedPref",Context.MODE_PRIVATE)
    // 0 marks a missing key, which makes the first isAdsTime call return true.
    return preferences.getLong(_tag, 0)
}

/**
 * Method (property) that set a long value to an UserPreference.
 *
 * @param _tag Preference key value.
 * @param _value Needed to set data value.
 * @param _context Context of an application.
 */
internal fun setSharedPrefLong(_tag: String, _value: Long, _context: Context)
{
    val editor = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE).edit()
    editor.putLong(_tag, _value)
    editor.apply()
}

/**
 * Method (property) that remove html tags from an string.
 *
 * @param html Строка с html текстом.
 * @return Нативная часть строки.
 */
internal fun stripHTML(html: String): String
{
    // FROM_HTML_MODE_LEGACY on API 24+ gives the same result as the single-argument call used
    // below API 24.
    return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    {
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    }
    else
    {
        @Suppress("DEPRECATION")
        Html.fromHtml(html)
    }).toString()
}

internal fun setTextViewHTML(text: TextView, html: String)
{
    val sequence: CharSequence = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    {
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    }
    else
    {
        @Suppress("DEPRECATION")
        Html.fromHtml(html)
    }

    text.setText(sequence)
}

/**
 * Wraps every occurrence of findText in text with a colored html font tag.
 */
internal fun replaceSearchHTML(findText: String, text: String, isCaseInsensitive: Boolean = true): String
{
    var newText: String
    var newFindText: String
    var newReplaceText: String
    var leftTextBefore: String
    var rightTextAfter: String


    newText = text
    newFindText = findText

    // An empty findText, or one longer than text, returns text unchanged.
    if (newFindText.isNotEmpty())
    {
        if (newFindText.length <= newText.length)
        {
            var i = 0

            while (i < newText.length)
            {
                var textFromIterator = newText.substring(i)

                if (textFromIterator.length < newFindText.length)
                    break;

                textFromIterator = newText.substring(i, i + newFindText.length)

                if (isCaseInsensitive)
                {
                    if (textFromIterator.equals(newFindText, true))
                    {
                        // The matched text keeps its original case even when matching ignores
                        // case.
                        newReplaceText = "<font color='#FFB300'>" + textFromIterator + "</font>"

                        leftTextBefore = newText.substring(0, i)
                        rightTextAfter = newText.substring(i + newFindText.length)
                        newText = leftTextBefore + newReplaceText + rightTextAfter

                        // Skips past the inserted tag so neither it nor the match is scanned
                        // again. Example: "ab" in "xaby" at i = 1 inserts 31 characters, so i
                        // becomes 32, pointing at "y".
                        i += newReplaceText.length
                        continue
                    }
                }
                else
                {
                    if (textFromIterator == newFindText)
                    {
                        newReplaceText = "<font color='#FFB300'>" + textFromIterator + "</font>"

                        leftTextBefore = newText.substring(0, i)
                        rightTextAfter = newText.substring(i + newFindText.length)
                        newText = leftTextBefore + newReplaceText + rightTextAfter

                        i += newReplaceText.length
                        continue
                    }
                }
                i++
            }
        }
    }

    return newText
}

/**
 * Shows text with highlighted search matches, cut to start 20 characters before the first match.
 */
internal fun setSearchText(textView: TextView, text: String, searchString: String)
{
    if (searchString.isBlank())
    {
        setTextViewHTML(textView, text)
    }
    else
    {
        val foundWithSearchString = text.indexOf(searchString, ignoreCase = true)

        // Example: a match at index 25 cuts the text from index 5 and prefixes an ellipsis; a
        // match at 19 or less, or none (-1), shows the full text.
        if (foundWithSearchString - 20 >= 0)
        {
            setTextViewHTML(textView, replaceSearchHTML(searchString, "…" + text.substring(foundWithSearchString - 20), true))
        }
        else
        {
            setTextViewHTML(textView, replaceSearchHTML(searchString, text, true))
        }
    }
}

/**
 * Same cut and highlight as setSearchText, but returns the HTML string; a blank search returns
 * text unchanged.
 */
internal fun setStripSearchText(text: String, searchString: String): String
{
    return if (searchString.isBlank())
    {
        text
    }
    else
    {
        val foundWithSearchString = text.indexOf(searchString, ignoreCase = true)

        if (foundWithSearchString - 20 >= 0)
        {
            replaceSearchHTML(searchString, "…" + text.substring(foundWithSearchString - 20), true)
        }
        else
        {
            replaceSearchHTML(searchString, text, true)
        }
    }
}

/**
 * Returns the text size for the font size saved by the user: 1 - small, 2 - medium, 3 - large.
 */
internal fun getTextSizeSetting(context: Context): Float
{
    var textSize = 0

    val codeStringResourceFontSizePreference = context.getString(R.string.FONT_SIZE_PREF)
    val userFontPreferenceSize = getSharedPrefInt(codeStringResourceFontSizePreference, context)

    // A missing preference (-1) or any value other than 1 to 3 falls back to medium.
    when (userFontPreferenceSize)
    {
        1 ->
        {
            textSize = context.resources.getInteger(R.integer.SMALL_TEXT_SIZE)
        }
        2 ->
        {
            textSize = context.resources.getInteger(R.integer.MEDIUM_TEXT_SIZE)

        }
        3 ->
        {
            textSize = context.resources.getInteger(R.integer.LARGE_TEXT_SIZE)
        }
        else ->
        {
            textSize = context.resources.getInteger(R.integer.MEDIUM_TEXT_SIZE)
        }
    }

    return textSize.toFloat()
}
