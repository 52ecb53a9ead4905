// Stand-in for Anko's startActivity<T>() (org.jetbrains.anko), which no registry serves.
package org.jetbrains.anko

import android.content.Context
import android.content.Intent

/**
 * Opens activity T from this context.
 */
inline fun <reified T : Any> Context.startActivity() = startActivity(Intent(this, T::class.java))
