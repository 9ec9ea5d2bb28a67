/*
 * Keeps two module-wide activity references, both null until some code assigns them.
 */
package belvarel.vitaly.zakonpolice.services

import androidx.appcompat.app.AppCompatActivity

internal var articleActivityReference: AppCompatActivity? = null
internal var productActivityReference: AppCompatActivity? = null
