/*
 * Mutable holder of two integers and four strings, all starting at zero or empty.
 */
package belvarel.vitaly.zakonpolice.classes

class SearchClass {
    var id : Int = 0
    var repeatCount : Int = 0
    var guid : String = ""
    var textNum : String = ""
    var head : String = ""
    var data : String = ""
}
