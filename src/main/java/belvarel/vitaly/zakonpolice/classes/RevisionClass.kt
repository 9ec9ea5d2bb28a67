/*
 * Immutable record pairing a name and short name with two dates that may be null.
 */
package belvarel.vitaly.zakonpolice.classes

import java.util.Date

data class RevisionClass (val name: String, val shortName: String, val dateChange: Date?, val dateEnter: Date?)
