package belvarel.vitaly.zakonpolice.enums

import java.io.Serializable

/**
 * Класс перечислений фильтров типов оглавлений
 */
enum class ContentFilterEnum: Serializable {
    /**
     * CHAPTER, PART and GLOBAL_PART give tags 1, 2 and 3. NO_FILTER gives -1, the same as the
     * fallback branch, and empty text from every title function. The small-name titles name the
     * level below: a CHAPTER lists articles, and a PART lists chapters.
     */
    NO_FILTER,
    CHAPTER,
    PART,
    GLOBAL_PART;

    /**
     * Функция возвращает целочисленные идентификаторы типа
     */
    fun getEnumTag() = when (name) {
        "NO_FILTER" -> -1
        "CHAPTER" -> 1
        "PART" -> 2
        "GLOBAL_PART" -> 3
        else -> -1
    }

    /**
     * Функция возвращает текстовое заглавие для списка
     */
    fun getFirstPositionTag() = when (name) {
        "CHAPTER" -> "Все главы"
        "PART" -> "Все разделы"
        "GLOBAL_PART" -> "Все части"
        else -> ""
    }

    /**
     * Функция возвращает текстовые заглавие фильтра
     */
    fun getFilterTag() = when (name) {
        "CHAPTER" -> "Фильтр глав"
        "PART" -> "Фильтр разделов"
        "GLOBAL_PART" -> "Фильтр частей"
        else -> ""
    }

    /**
     * Функция возвращает текстовые заглавие содержания
     */
    fun getSmallNameTag() = when (name) {
        "CHAPTER" -> "Статьи"
        "PART" -> "Главы"
        "GLOBAL_PART" -> "Разделы"
        else -> ""
    }

    /**
     * Функция возвращает текстовые заглавие одного элемента
     */
    fun getSmallOneNameTag() = when (name) {
        "CHAPTER" -> "Статья"
        "PART" -> "Глава"
        "GLOBAL_PART" -> "Раздел"
        else -> ""
    }
}
