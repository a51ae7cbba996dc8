/*
 * Gives the app two calls on the shared serial driver: connect and report success, then print a
 * fixed sample image.
 */
package com.rennero.printer.rugtek.gofrugalrugtekprinter

import android.content.Context
import android.graphics.BitmapFactory
import com.melritor.driver.HsComPrintDriver

/** Connects and prints on the TCR070 serial printer through HsComPrintDriver. */
class TcrPrintHelper(private val context: Context) {

    /** True only when the driver reports the connected state 1. */
    fun connectToPrinter(): Boolean {
        val driver = HsComPrintDriver.getInstance()
        driver.connect()
        // Any state but 1, including a failed open of the port, counts as not connected.
        return driver.state == 1
    }

    /** Prints the sample image as the RP80 sample bill does on USB. */
    fun print() {
        val driver = HsComPrintDriver.getInstance()
        // use closes the asset stream once the bitmap is decoded.
        val bitmap = context.assets.open("sample_print.jpg").use { BitmapFactory.decodeStream(it) }
        // This order produces the bytes the app test checks: reset, defaults, centre, the image in
        // mode 1, four LF CR and the cut.
        driver.Begin()
        driver.SetDefaultSetting()
        driver.SetAlignMode(1)
        driver.printImageSync(bitmap, 1)
        repeat(4) { driver.LFCR() }
        driver.CutPaper()
    }
}
