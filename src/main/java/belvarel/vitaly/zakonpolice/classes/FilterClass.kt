/*
 * Plain mutable record of one filter row; doubleNum and isFavorite travel with the name fields,
 * and no logic lives here.
 */
package belvarel.vitaly.zakonpolice.classes

/**
 * One row of the filter dialog: a global part, part or chapter, or an article number in the
 * fast-article list (then smallName holds the article GUID). All fields start at zero or empty.
 */
class FilterClass {
    var ids : Int = 0
    var id : Int = 0
    var name : String = ""
    var searchName : String = ""
    var smallName : String = ""
    var doubleNum : Double = 0.0
    var isFavorite : Boolean = false
}
