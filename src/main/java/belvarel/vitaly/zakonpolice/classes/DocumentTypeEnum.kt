/*
 * Two-value selector of the text source; no logic is attached to either value.
 */
package belvarel.vitaly.zakonpolice.classes

/**
 * Which table DocumentActivity reads its text from: DOCUMENT for useful documents, CHANGE for
 * recent changes. Enums are Serializable, so a value goes into an intent extra as it is.
 */
enum class DocumentTypeEnum {
    DOCUMENT,
    CHANGE
}
