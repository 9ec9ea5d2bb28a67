/*
 * Plain mutable record of one contents row, with no behaviour. Besides the name and number text it
 * carries searchName, doubleNum, smallText and the ids of the row's chapter, part and global part.
 */
package belvarel.vitaly.zakonpolice.classes

import belvarel.vitaly.zakonpolice.enums.ContentEnum

/**
 * One row of the contents: an article, or a chapter header when type is CHAPTER. All fields start
 * at zero or empty and are assigned after construction; type stays ARTICLE unless set.
 */
class ContentClass {
    var ids : Int = 0
    var id : Int = 0
    var guid : String = ""
    var name : String = ""
    var textNum : String = ""
    var searchName : String = ""
    var doubleNum : Double = 0.0
    var chapterId : Int = 0
    var partId : Int = 0
    var globalPartId : Int = 0
    var type : ContentEnum = ContentEnum.ARTICLE
    var smallText : String = ""
}
