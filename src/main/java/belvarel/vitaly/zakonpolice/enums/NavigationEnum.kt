package belvarel.vitaly.zakonpolice.enums

/**
 * Класс перечислений положений в списке статьи
 */
enum class NavigationEnum {
    HEAD,
    REGULAR,
    LINE
}
