/*
 * Plain mutable holder of a chapter's id, GUID, name and number text, with no behaviour.
 */
package belvarel.vitaly.zakonpolice.classes

/**
 * Short form of a chapter. All fields start at zero or empty and are assigned after construction.
 */
class ChapterShortClass {
    var id : Int = 0
    var guid : String = ""
    var name : String = ""
    var textNum : String = ""
}
