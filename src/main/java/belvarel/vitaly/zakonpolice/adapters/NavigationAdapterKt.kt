@file:JvmName("NavigationAdapterKt")

package belvarel.vitaly.zakonpolice.adapters

import belvarel.vitaly.zakonpolice.classes.NavigationClass
import belvarel.vitaly.zakonpolice.enums.NavigationEnum

/**
 * List order is the drawer order. Numbers 1 to 7 pick icons in NavigationAdapter, negative numbers
 * give text-only rows, and 0 is used for headers and dividers.
 */
fun getNavigationItems(): List<NavigationClass> {
    val list = mutableListOf<NavigationClass>()
    // инициализируем линию
    val lineItem: NavigationClass = NavigationClass(0, "", NavigationEnum.LINE)

    list.add(NavigationClass(0, "Основное",  NavigationEnum.HEAD))
    list.add(NavigationClass(1, "ОГЛАВЛЕНИЕ"))
    list.add(NavigationClass(2, "ИЗБРАННОЕ"))
    list.add(NavigationClass(3, "ИСТОРИЯ"))
    // The same lineItem instance is added twice, so both divider rows share one object.
    list.add(lineItem)
    list.add(NavigationClass(0, "Дополнительно", NavigationEnum.HEAD))
    list.add(NavigationClass(4, "ПОИСК"))
    list.add(NavigationClass(5, "ПОЛЕЗНЫЕ ДОКУМЕНТЫ"))
    list.add(NavigationClass(6, "МОИ ЗАМЕТКИ"))
    list.add(NavigationClass(7, "ПОСЛЕДНИЕ ИЗМЕНЕНИЯ"))
    list.add(lineItem)
    list.add(NavigationClass(-1, "Настройки"))
    list.add(NavigationClass(-2, "Оценить приложение"))

    return list
}
