// Stands in for the Anko library (served by no registry reached here): bundleOf and doAsync, only
// as MainActivity calls them.
package org.jetbrains.anko

import android.os.Bundle
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val asyncExecutor = Executors.newSingleThreadExecutor()

fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle {
    val bundle = Bundle()
    for ((key, value) in pairs) {
        // Only Int and String values pass here; Anko's bundleOf also accepts null, Boolean, Long
        // and more.
        when (value) {
            is Int -> bundle.putInt(key, value)
            is String -> bundle.putString(key, value)
            else -> throw IllegalArgumentException("Unsupported bundle value for $key")
        }
    }
    return bundle
}

/** Runs the block on a background thread. */
fun <T> T.doAsync(task: T.() -> Unit): Future<Unit> = asyncExecutor.submit<Unit> { task() }
