/*
 * Plain mutable record of a document or change: its id, GUID, doubleNum, name and text.
 */
package belvarel.vitaly.zakonpolice.classes

/**
 * One useful document or recent change. data (the HTML text) is loaded only for a single item.
 */
class LinkClass {
    var id : Int = 0
    var guid : String = ""
    var doubleNum : Double = 0.0
    var name : String = ""
    var data : String = ""
}
