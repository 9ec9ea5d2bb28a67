package belvarel.vitaly.zakonpolice.services

import belvarel.vitaly.zakonpolice.classes.NoteClass
import belvarel.vitaly.zakonpolice.enums.NoteTypeEnum

/**
* High order function.
* The signature of the lambda is: (NoteClass)->(Boolean),
* that means that we take in a NoteClass item and return is its property 'type' == NoteTypeEnum.NOTE.
*/
internal object NoteTypeFilter : (NoteClass) -> Boolean
{
    override fun invoke(param: NoteClass): Boolean
    {
        // Identity comparison is enough because each enum constant exists only once.
        return param.type === NoteTypeEnum.NOTE
    }
}
