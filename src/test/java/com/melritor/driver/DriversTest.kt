/*
 * Tests the three printer drivers under Robolectric. The serial driver writes into a temp file
 * named by ComHelper.sPort, so every ESC/POS command can be read back and compared as hex. The
 * Bluetooth tests connect to shadow devices, feed bytes into the socket and read back what the
 * driver sent, while the handler records every posted message. Drivers are singletons, so handler
 * and port are set again before each test, and a changed charset is put back.
 */
package com.melritor.driver

import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.io.File
import java.util.UUID

/**
 * Uppercase, two digits a byte, so byte arrays compare as readable strings; the app test imports
 * it too.
 */
fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }

/** A printer with one interface whose only endpoint is bulk, OUT or IN. */
fun usbDevice(name: String, bulkOut: Boolean = true): UsbDevice {
    val usbInterface = UsbInterface(0, 0, "printer", 7, 1, 2)
    // Endpoint number 1 with the direction bit: USB_DIR_OUT adds 0 and USB_DIR_IN adds 0x80.
    val address = if (bulkOut) UsbConstants.USB_DIR_OUT or 1 else UsbConstants.USB_DIR_IN or 1
    usbInterface.setEndpoints(arrayOf(UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
    val configuration = UsbConfiguration(1, "default", 0, 50)
    configuration.setInterfaces(arrayOf(usbInterface))
    // The name comes back as deviceName, which the app tests use to find a device's row.
    return UsbDevice.Builder(name, 0x0483, 0x5720, 0, 0, 0, "Rongta", "RP80", "1.0", arrayOf(configuration),
            "1", false, false, false, false, false).build(IUsbSerialReader.Default())
}

/** Idles the main looper until the condition holds, for five seconds unless told. */
fun waitFor(seconds: Int = 5, condition: () -> Boolean) {
    // The deadline is on the wall clock. Each pass delivers the main-looper messages that the
    // driver threads posted through the handler, then sleeps 10 ms to let those threads run.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class DriversTest {

    /**
     * Each message's data is copied because a Message is recycled once it is handled; obj carries
     * received bytes.
     */
    private val messages = mutableListOf<Pair<Bundle, Any?>>()
    private val handler = Handler(Looper.getMainLooper()) { messages.add(Bundle(it.data) to it.obj); true }
    private val port = File.createTempFile("ttyS", null).apply { deleteOnExit() }
    /**
     * A singleton, so its connection and handler carry from one test to the next.
     */
    private val com = HsComPrintDriver.getInstance()

    /**
     * A message without "state" reads as 0, so flag-only messages appear as (flag, 0).
     */
    private fun flags() = messages.map { it.first.getInt("flag") to it.first.getInt("state") }

    @Before
    fun setUp() {
        // Reset before every test, because one test points it at a missing file.
        ComHelper.sPort = port.path
        com.setHandler(handler)
    }

    @Test
    fun serialDriverWritesToThePortWhileConnected() {
        com.connect()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, com.state)
        assertTrue(flags().contains(32 to 20))

        // Expected file bytes: the first string in UTF-8 from the charset set here, and the second
        // in GBK because bGBK overrides the charset. 01 02 follows. 03 is written after disConnect
        // and is dropped.
        com.setCharsetName("UTF-8")
        com.WriteCmd("打印")
        com.WriteCmd("打印", true)
        com.WriteCmd(byteArrayOf(1, 2))
        // Put back because the singleton keeps the charset for later tests.
        com.setCharsetName("GBK")
        com.disConnect()
        com.WriteCmd(byteArrayOf(3))
        assertEquals(hex("打印".toByteArray(Charsets.UTF_8)) + hex("打印".toByteArray(charset("GBK"))) + "0102",
                hex(port.readBytes()))
    }

    @Test
    fun serialDriverReportsAPortThatCannotBeOpened() {
        ComHelper.sPort = File(port.parentFile, "no-such-tty").path
        com.connect()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, com.state)
        assertTrue(flags().contains(32 to 16))
        // The failed open leaves no file behind.
        assertFalse(File(ComHelper.sPort).exists())
    }

    @Test
    fun escPosCommands() {
        com.connect()
        // 10 x 2 pixels give 2 bytes a row. Row 0 has black at x 0 (0x80) and dark grey at x 9
        // (0x40 of byte 1). Light grey is too bright and transparent is too faint to print. Row 1
        // has black at x 8 (0x80 of byte 1).
        val bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        bitmap.setPixel(0, 0, Color.BLACK)
        bitmap.setPixel(1, 0, Color.LTGRAY)
        bitmap.setPixel(2, 0, Color.TRANSPARENT)
        bitmap.setPixel(9, 0, Color.DKGRAY)
        bitmap.setPixel(8, 1, Color.BLACK)
        com.Begin()
        com.SetDefaultSetting()
        com.SetAlignMode(2)
        com.LFCR()
        com.CutPaper()
        com.printImageSync(bitmap, 0)
        com.disConnect()
        // The image is header 1D 76 30, mode 00, width 02 00 in bytes and height 02 00, then rows
        // 80 40 and 00 80.
        assertEquals("1B40" + "1B321B2100" + "1B6102" + "0A0D" + "1D5601" + "1D763000020002008040" + "0080",
                hex(port.readBytes()))
    }

    @Test
    fun bluetoothDriverConnectsWritesAndReceives() {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val driver = HsBluetoothPrintDriver.getInstance()
        driver.setHandler(handler)
        driver.connect(device)
        // Bytes fed into this socket reach the driver, and the driver's writes land in its sink,
        // as the steps below check.
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
        waitFor { flags().contains(32 to 20) }
        // Flag 34 arrives first, with no state, then the connected state.
        assertEquals(listOf(34 to 0, 32 to 20), flags())
        assertEquals(1, driver.state)

        // Fed bytes come back as a flag 152 message that carries them in obj.
        socket.inputStreamFeeder.write(byteArrayOf(0x10, 0x04, 0x12))
        waitFor { messages.any { it.first.getInt("flag") == 152 } }
        assertArrayEquals(byteArrayOf(0x10, 0x04, 0x12), messages.last().second as ByteArray)

        // "^PQ" reaches the socket as "^RTPQ", in GBK. With a length of 4, only "^PQ2" of the
        // array is sent, and it arrives as "^RTPQ2".
        driver.WriteCmd("打印^PQ1")
        driver.WriteCmd("^PQ2^PQ3".toByteArray(), 4)
        val expected = "打印^RTPQ1".toByteArray(charset("GBK")) + "^RTPQ2".toByteArray()
        val sent = ByteArray(expected.size)
        DataInputStream(socket.outputStreamSink).readFully(sent)
        assertEquals(hex(expected), hex(sent))
        // Nothing beyond the expected bytes was sent.
        assertEquals(0, socket.outputStreamSink.available())

        // The link drops once the thread that fed it has ended: later writes are dropped.
        Thread { socket.inputStreamFeeder.write(0) }.apply { start(); join() }
        waitFor { flags().contains(32 to 16) }
        // Gives the dropped link time to take effect before the write that must be discarded.
        Thread.sleep(100)
        driver.WriteCmd("^PQ1")
        assertEquals(0, socket.outputStreamSink.available())
        driver.disConnect()
        assertEquals(0, driver.state)
    }

    @Test
    fun bluetoothStatusPollGetsTheReplyAndAlwaysAnswers() {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77")
        val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        val driver = HsBluetoothPrintDriver.getInstance()
        driver.setHandler(handler)
        // Started directly on the socket, without connect, the thread still posts the connected
        // state.
        val thread = ConnectedThread(socket)
        thread.start()
        waitFor { flags().contains(32 to 20) }

        // The poll blocks, so it runs on its own thread; the reply byte arrives as the state of
        // flag 7.
        Thread { thread.read(7, handler) }.start()
        Thread.sleep(100)
        // flush() wakes the blocked read loop, as data arriving on a real socket does.
        shadowOf(socket).inputStreamFeeder.apply { write(0x12); flush() }
        waitFor { flags().any { it.first == 7 } }
        assertTrue(flags().contains(7 to 0x12))

        // A poll that is waiting when the connection is closed still answers, after its timeout.
        Thread { thread.read(8, handler) }.start()
        Thread.sleep(100)
        driver.disConnect()
        // Fifteen seconds, because the answer waits for the poll's own timeout.
        waitFor(15) { flags().any { it.first == 8 } }
        assertTrue(flags().contains(8 to 0))
    }

    @Test
    fun bluetoothConnectionThatFailsStartsNoConnectedThread() {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")
        // Closing the socket first makes the driver's attempt fail: one 33 message and no
        // connected state.
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close()
        val driver = HsBluetoothPrintDriver.getInstance()
        driver.setHandler(handler)
        driver.connect(device)
        waitFor { messages.isNotEmpty() }
        // Waiting and idling again shows that no later message follows.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(33 to 0), flags())

        // A socket that cannot even be created fails the same way, and a new attempt can follow.
        shadowOf(device).setShouldThrowSecurityExceptions(true)
        // run() on the test thread fails at once and posts its own 33.
        ConnectThread(device).run()
        driver.connect(device)
        driver.connect(device)
        shadowOf(Looper.getMainLooper()).idle()
        // Four 33 messages come from the closed socket, the direct run and the two connects, so
        // the cancelled attempt still reports.
        assertEquals(List(4) { 33 to 0 }, flags())
    }

    @Test
    fun usbConnectNeedsABulkOutEndpoint() {
        val context = RuntimeEnvironment.getApplication()
        val device = usbDevice("/dev/bus/usb/001/003", bulkOut = false)
        // Permission is granted, so connect reaches the endpoint search and the null intent is
        // never used.
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        // The only endpoint is bulk IN, so no interface qualifies and connect returns false.
        assertFalse(HsUsbPrintDriver.getInstance().connect(device, context, null))
    }
}
