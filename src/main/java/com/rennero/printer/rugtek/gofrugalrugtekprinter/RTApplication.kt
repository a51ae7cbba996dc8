/*
 * Application subclass whose companion holds one process-wide USB device name, empty until some
 * code sets it.
 */
package com.rennero.printer.rugtek.gofrugalrugtekprinter

import android.app.Application

class RTApplication : Application() {

    companion object {
        /** The name of the USB printer device in use. */
        var UsbDevName: String = ""
    }
}
