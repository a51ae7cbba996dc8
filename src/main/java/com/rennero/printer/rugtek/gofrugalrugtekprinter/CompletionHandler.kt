/*
 * Receives the outcome of some work: either its result of type T or the Throwable that stopped it.
 */
package com.rennero.printer.rugtek.gofrugalrugtekprinter

interface CompletionHandler<T> {
    fun onSuccess(result: T)

    fun onFailure(throwable: Throwable)
}
