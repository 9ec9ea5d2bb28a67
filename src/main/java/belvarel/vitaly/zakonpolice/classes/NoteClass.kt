/*
 * Plain mutable record shared by all notebook rows. NoteComparator reads only type, isGlobal and
 * num, so those three fields alone decide where a row is placed.
 */
package belvarel.vitaly.zakonpolice.classes

import belvarel.vitaly.zakonpolice.enums.NoteTypeEnum
import java.io.Serializable
import java.util.Date

/**
 * A note, an article header or the EMPTY row of the notebook. It is Serializable, so NoteDialog
 * can put it into its arguments. type stays NOTE unless set; the other fields start at zero or
 * empty, and dateAdd at null.
 */
class NoteClass : Serializable {
    var ids : Int = 0
    var id : Int = 0
    var guid : String = ""
    var data : String = ""
    var dateAdd : Date? = null
    var searchData : String = ""
    var isGlobal : Boolean = false
    var type : NoteTypeEnum = NoteTypeEnum.NOTE
    var num : Int = 0
    var textNum : String = ""
}
