/*
 * Plain mutable record of a viewed GUID and its view time; dateView defaults to the moment the
 * object is built.
 */
package belvarel.vitaly.zakonpolice.classes

import java.util.Date

/**
 * One viewed article, or a day header row when head is true. Gson stores lists of it under
 * SAVE_HISTORY_MODERN, so the field names are part of the stored format.
 */
class HistoryClass {
    var guid : String = ""
    var dateView : Date = Date()
    var head : Boolean = false
}
