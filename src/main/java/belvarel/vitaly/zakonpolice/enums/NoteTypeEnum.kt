package belvarel.vitaly.zakonpolice.enums

import java.io.Serializable

/**
 * Класс перечислений типов моделей данных в списке заметок
 */
enum class NoteTypeEnum: Serializable {
    /**
     * This is Serializable, so a value can be put into a Bundle or Intent extra with
     * putSerializable.
     */
    HEAD,
    NOTE,
    EMPTY
}
