/*
 * Drives MainActivity under Robolectric through its two printer panels, the USB device dialog, the
 * permission broadcast and the sample print. It checks views, toasts and the exact bytes sent. USB
 * devices are added to the shadow UsbManager with or without permission. RecordingUsbManager keeps
 * the opened connection so its outgoing stream can be read. The serial printer is pointed at a
 * temp file through ComHelper.sPort.
 */
package com.rennero.printer.rugtek.gofrugalrugtekprinter

import android.Manifest
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.melritor.driver.ComHelper
import com.melritor.driver.hex
import com.melritor.driver.usbDevice
import com.melritor.driver.waitFor
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsbManager
import java.io.DataInputStream
import java.io.File
import java.time.Duration

/** Keeps the last connection that the USB manager opened, so that a test can read what it sent. */
@Implements(UsbManager::class)
class RecordingUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened = it }

    companion object {
        var opened: UsbDeviceConnection? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbManager::class])
class MainActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val usbManager = shadowOf(context.getSystemService(UsbManager::class.java))
    /**
     * Not attached until a test adds it to the manager.
     */
    private val printer = usbDevice("/dev/bus/usb/001/002")

    /** ESC @, the defaults, centre, the 96 x 48 image, four LF CR and the cut. */
    private val sampleStart = "1B40" + "1B321B2100" + "1B6101" + "1D7630010C003000"
    private val sampleEnd = "0A0D0A0D0A0D0A0D" + "1D5601"
    /**
     * 605 bytes: 10 for reset, defaults and alignment, the 8-byte raster header, 12 bytes for each
     * of 48 rows, 8 for four LF CR and 3 for the cut.
     */
    private val sampleLength = 10 + 8 + 12 * 48 + 8 + 3

    @Before
    fun setUp() {
        // The debounce record outlives a test: make the first tap of each one go through.
        ViewUtils.shouldDebounce(0)
        // Advancing the clock 5000 ms puts that record outside the 3000 ms window that the tap
        // test below measures.
        idleFor(5000)
    }

    /**
     * Runs main-looper tasks while advancing Robolectric's clock, which is the clock that
     * SystemClock.elapsedRealtime reads.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun storePort(name: String) {
        AppPreferences(context).storeString("USB_PORT_NAME", name)
        AppPreferences(context).storeString("USB_PORT_ID", "7")
    }

    /**
     * Checks the length and both ends; the raster bytes in between depend on the sample image and
     * are not compared.
     */
    private fun assertSample(bytes: ByteArray) {
        assertEquals(sampleLength, bytes.size)
        assertTrue(hex(bytes).startsWith(sampleStart))
        assertTrue(hex(bytes).endsWith(sampleEnd))
    }

    @Test
    fun startShowsBothHeadersAndAsksForStorage() {
        val activity = launch()
        assertEquals(View.VISIBLE, activity.rp80_selector.visibility)
        assertEquals(View.VISIBLE, activity.tcr070_selector.visibility)
        // Only the headers show at start, and sample print stays disabled until a port is stored,
        // as the next test shows.
        assertEquals(View.GONE, activity.rp80_container.visibility)
        assertFalse(activity.sample_print.isEnabled)
        // Launching alone asks for external storage.
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun startReopensTheSavedPanelAndShowsTheStoredPort() {
        storePort("/dev/bus/usb/001/002")
        // The chosen panel lives in the default preferences, apart from the "app_preferences" file
        // that holds the port.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("selected_device", "TCR070").apply()
        var activity = launch()
        assertEquals(View.VISIBLE, activity.tcr070_container.visibility)
        assertEquals("Status : Selected Device", activity.tcr_status.text.toString())
        assertEquals("7", activity.usb_id.text.toString())
        assertEquals("/dev/bus/usb/001/002", activity.usb_name.text.toString())
        assertTrue(activity.sample_print.isEnabled)

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("selected_device", "RP80").apply()
        activity = launch()
        assertEquals(View.VISIBLE, activity.rp80_container.visibility)
        assertEquals(View.GONE, activity.tcr070_container.visibility)
        assertEquals("Status : Selected Device", activity.rp_status.text.toString())
    }

    @Test
    fun headersOpenAndCloseOnePanelAtATime() {
        val activity = launch()
        activity.rp80_selector.performClick()
        // Panel visibility is checked only after 1000 ms of looper time, while the status text
        // changes at once.
        idleFor(1000)
        assertEquals(View.VISIBLE, activity.rp80_container.visibility)
        assertEquals(" -> Selected Device", activity.rp_status.text.toString())

        activity.tcr070_selector.performClick()
        // While the first panel is open, the other header is refused: a toast appears, and neither
        // its panel nor its status changes.
        assertEquals("Please Close the current Active Printer to select TCR070", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.tcr070_container.visibility)
        assertEquals("", activity.tcr_status.text.toString())

        // Clicking the open header again closes it: the status is cleared at once, and the panel
        // is gone after the delay.
        activity.rp80_selector.performClick()
        assertEquals("", activity.rp_status.text.toString())
        idleFor(1000)
        assertEquals(View.GONE, activity.rp80_container.visibility)
    }

    /** Opens the USB port dialog, clicks the row of the device and returns the names that it listed. */
    private fun chooseDevice(activity: MainActivity, device: UsbDevice): List<String> {
        // The dialog is a platform DialogFragment, so it is found through fragmentManager, not the
        // support manager.
        activity.rp80_container.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.fragmentManager.fragments.filterIsInstance<UsbDeviceChooseDialog>().single()
        val list = dialog.view as ListView
        // Each row is built with no convertView to read its text, and the click goes by name
        // because the list order follows the manager's map.
        val names = (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as TextView).text.toString() }
        list.performItemClick(null, names.indexOf(device.deviceName), 0)
        shadowOf(Looper.getMainLooper()).idle()
        return names
    }

    @Test
    fun choosingAUsbDeviceStoresAndConnectsIt() {
        val other = usbDevice("/dev/bus/usb/002/005")
        // This device has no permission, yet it still appears in the list.
        usbManager.addOrUpdateUsbDevice(other, false)
        usbManager.addOrUpdateUsbDevice(printer, true)
        val activity = launch()
        assertEquals(setOf(printer.deviceName, other.deviceName), chooseDevice(activity, printer).toSet())
        assertEquals(printer.deviceId.toString(), activity.usb_id.text.toString())
        assertEquals(printer.deviceName, activity.usb_name.text.toString())
        // The choice is stored under USB_PORT_NAME, the same key that storePort writes.
        assertEquals(printer.deviceName, AppPreferences(context).getString("USB_PORT_NAME"))
        assertTrue(activity.sample_print.isEnabled)
        assertEquals("USB Device connected successfully", ShadowToast.getTextOfLatestToast())
    }

    private fun permissionResult(device: UsbDevice, granted: Boolean) {
        // Sends the broadcast that a permission answer produces, with the device and the grant
        // flag as extras.
        context.sendBroadcast(Intent("com.hang.usb.action.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aUsbDeviceWithoutPermissionConnectsOnceItIsGranted() {
        usbManager.addOrUpdateUsbDevice(printer, false)
        val activity = launch()
        chooseDevice(activity, printer)
        assertTrue(shadowOf(context).registeredReceivers.any { it.intentFilter.hasAction("com.hang.usb.action.USB_PERMISSION") })
        // No toast appears before the answer, because choosing the device only asked for
        // permission.
        assertEquals(0, ShadowToast.shownToastCount())

        permissionResult(printer, false)
        assertEquals("USB Device permission denied", ShadowToast.getTextOfLatestToast())

        // The grant is set on the manager before the broadcast, because the driver checks
        // hasPermission again.
        usbManager.addOrUpdateUsbDevice(printer, true)
        permissionResult(printer, true)
        assertEquals("USB Device connected successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun samplePrintSendsTheSampleToTheConfiguredDevice() {
        usbManager.addOrUpdateUsbDevice(printer, true)
        storePort(printer.deviceName)
        val activity = launch()
        activity.sample_print.performClick()
        val sent = ByteArray(sampleLength)
        // readFully blocks until all 605 bytes have arrived, so the whole sample has been sent.
        DataInputStream(shadowOf(RecordingUsbManager.opened).outgoingDataStream).readFully(sent)
        assertSample(sent)
        // Ends once the progress fragment shown during the print has been removed.
        waitFor { activity.supportFragmentManager.fragments.isEmpty() }
    }

    @Test
    fun samplePrintNeedsAnAttachedAndConfiguredDevice() {
        storePort(printer.deviceName)
        val activity = launch()
        activity.sample_print.performClick()
        // With nothing attached, the stored port cannot be found.
        assertEquals("There is no connection found with printer", ShadowToast.getTextOfLatestToast())

        // Passes the 3000 ms tap guard, so the next click is handled.
        idleFor(3000)
        // An attached device whose name differs from the stored one counts as unconfigured.
        usbManager.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/002/005"), true)
        activity.sample_print.performClick()
        assertEquals("Please configure the printer", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun twoTapsWithinThreeSecondsStartOnePrint() {
        storePort(printer.deviceName)
        val activity = launch()
        activity.sample_print.performClick()
        // 2900 ms is inside the guard, so this tap shows no toast. 100 ms later the elapsed time
        // is exactly 3000, which is outside the range, and the tap goes through.
        idleFor(2900)
        activity.sample_print.performClick()
        assertEquals(1, ShadowToast.shownToastCount())
        idleFor(100)
        activity.sample_print.performClick()
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun tcr070PanelConnectsAndPrintsOnTheSerialPort() {
        val port = File.createTempFile("ttyS", null).apply { deleteOnExit() }
        // A path that does not exist, so the connect fails.
        ComHelper.sPort = port.path + ".missing"
        val activity = launch()
        activity.connect_tcr070.performClick()
        assertEquals("Failed to connect to TCR070 printer", ShadowToast.getTextOfLatestToast())

        ComHelper.sPort = port.path
        activity.connect_tcr070.performClick()
        assertEquals("Connection to Printer Successful", ShadowToast.getTextOfLatestToast())
        activity.tcr_sample_print.performClick()
        // The serial panel writes the same sample bytes as USB, here into the file.
        assertSample(port.readBytes())
    }
}
