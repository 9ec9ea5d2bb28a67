package belvarel.vitaly.zakonpolice.services

import belvarel.vitaly.zakonpolice.classes.NoteClass

/**
 * High order function.
 * The signature of the lambda is: (NoteClass)->String. That is, we pass the value of the NoteClass and get out of it a String.
 * In this case, the property of the NoteClass 'guid'.
 */
internal object NoteGuidMapper : (NoteClass) -> String
{
    override fun invoke(param: NoteClass): String
    {
        // Returns the note's guid unchanged; empty values are not checked here.
        return param.guid
    }
}
