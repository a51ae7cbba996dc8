package com.rennero.printer.rugtek.gofrugalrugtekprinter

interface CompletionHandler<T> {
    fun onSuccess(sku: T)

    fun onFailure(throwable: Throwable)
}
