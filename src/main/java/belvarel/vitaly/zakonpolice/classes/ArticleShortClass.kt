/*
 * Plain mutable holder of an article's id, chapter id, GUID, number text and name, with no
 * behaviour.
 */
package belvarel.vitaly.zakonpolice.classes

/**
 * Short form of an article. All fields start at zero or empty and are assigned after construction.
 */
class ArticleShortClass {
    var id : Int = 0
    var chapterId : Int = 0
    var guid : String = ""
    var textNum : String = ""
    var name : String = ""
}
