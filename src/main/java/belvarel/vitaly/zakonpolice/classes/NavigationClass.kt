package belvarel.vitaly.zakonpolice.classes

import belvarel.vitaly.zakonpolice.enums.NavigationEnum

/**
 * One drawer row. number picks the action and icon; headers and dividers use 0.
 */
data class NavigationClass (val number: Int, val name: String, val navigationEnum: NavigationEnum = NavigationEnum.REGULAR)
