/*
 * Plain mutable record of a favourite article: its GUID, number text, data, creation date and
 * whether a note exists. It has no behaviour.
 */
package belvarel.vitaly.zakonpolice.classes

import java.util.Date

/**
 * One favourite article. All fields start at zero or empty and are assigned after construction;
 * dateCreate stays null until then.
 */
class FavoriteClass {
    var ids : Int = 0
    var id : Int = 0
    var guid : String = ""
    var textNum : String = ""
    var data : String = ""
    var dateCreate : Date? = null
    var isNoteExist : Boolean = false
}
