// Stands in for Anko's coroutine listeners (served by no registry reached here): onClick, only as
// MainActivity calls it.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View

fun View.onClick(handler: (v: View?) -> Unit) {
    // Calls handler directly, not inside a coroutine as Anko does.
    setOnClickListener { v -> handler(v) }
}
