package belvarel.vitaly.zakonpolice.enums

/**
 * Класс перечислений типов содержаний (оглавлений)
 */
enum class ContentEnum {
    /**
     * Levels run from widest to narrowest, and each one contains the next one down.
     */
    GLOBAL_PART,
    PART,
    CHAPTER,
    ARTICLE
}
