package belvarel.vitaly.zakonpolice.classes

/**
 * One row of the author's apps: a header when isHead is true, else an app with its store link.
 */
data class ProductClass (val id: Int, val name: String, val smallName: String, val link: String, val isHead: Boolean)
