package belvarel.vitaly.zakonpolice.services

import androidx.appcompat.app.AppCompatActivity

/**
 * Nullable shared activity references, so callers must null-check them before use.
 */
internal var articleActivityReference: AppCompatActivity? = null
internal var productActivityReference: AppCompatActivity? = null

/**
 * The accessors of the properties above already take the JVM names get…/set…, so these functions
 * get other JVM names; Kotlin callers use them by their declared names.
 */
@JvmName("readArticleActivityReference")
internal fun getArticleActivityReference(): AppCompatActivity? = articleActivityReference

@JvmName("writeArticleActivityReference")
internal fun setArticleActivityReference(activity: AppCompatActivity?) {
    articleActivityReference = activity
}

@JvmName("readProductActivityReference")
internal fun getProductActivityReference(): AppCompatActivity? = productActivityReference

@JvmName("writeProductActivityReference")
internal fun setProductActivityReference(activity: AppCompatActivity?) {
    productActivityReference = activity
}
