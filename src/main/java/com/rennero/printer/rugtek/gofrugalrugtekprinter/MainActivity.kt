/*
 * Lets the user pick one of two printer types and try a sample print on it: an RP80 driven over
 * USB through the HsUsbPrintDriver singleton, and a TCR070 handled by TcrPrintHelper. The chosen
 * type is kept in default shared preferences, and the chosen USB port's name and id are kept in
 * AppPreferences. initLayout turns each header into a toggle that only opens when no other type is
 * chosen. For USB, the port chooser stores and connects the picked device, while the sample print
 * finds the stored port name among attached devices, connects, and prints a bundled image on a
 * background thread behind a progress dialog. When USB permission is missing, completionHandler is
 * set and usbReceiver registered before the request, so the permission broadcast can resume the
 * connect or the print; onDestroy unregisters the receiver.
 */
package com.rennero.printer.rugtek.gofrugalrugtekprinter

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.rennero.sellquick.atslibrary.CustomToast
import com.melritor.driver.HsUsbPrintDriver

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * Handles clicks on the RP80 container and the sample print button through its own onClick; every
 * other view gets its own listener object.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Last device picked in the chooser dialog, null until one is picked in this instance; the
     * sample print does not read it and finds its device by the stored name instead.
     */
    private var usbDevice: UsbDevice? = null
    /**
     * Decoded once from assets in initializeValues and sent to the printer by printWithFeed, so it
     * must be set before any print runs.
     */
    private lateinit var bitmap: Bitmap
    private var progressDialogFragment: ProgressDialogFragment? = null
    /**
     * Replaced on every USB permission request, before requestPermission is called, so the
     * receiver always resumes whichever request was made last: reconnecting in connectUsb or
     * reprinting in connectConfiguredPort.
     */
    private lateinit var completionHandler: CompletionHandler<Any>
    /**
     * Holds the view ids and the device name that initLayout reads for the TCR070 header;
     * rpViewBundle below does the same for the RP80.
     */
    private lateinit var tcrViewBundle: Bundle
    private lateinit var rpViewBundle: Bundle
    private lateinit var tcrPrintHelper: TcrPrintHelper

    lateinit var customToast: CustomToast
    /**
     * Ensures usbReceiver is registered at most once, however many permission requests are made,
     * and that onDestroy unregisters it only when it was registered.
     */
    private var usbReceiverRegistered = false

    /**
     * SELECTED_DEVICE is the preference key, RP_80 and TCR_070 are the only values stored under
     * it, and the request code goes to requestPermissions.
     */
    companion object {
        const val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123
        const val SELECTED_DEVICE = "selected_device"
        const val RP_80 = "RP80"
        const val TCR_070 = "TCR070"
    }

    /**
     * Values come before views because the click listeners use customToast and the bitmap;
     * checkPermission runs last and its result is not used here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initializeValues()
        initializeViews()
        checkPermission()
    }

    private fun initializeValues() {
        // use closes the asset stream once decoding is done; open throws if the asset is missing.
        bitmap = assets.open("sample_print.jpg").use { BitmapFactory.decodeStream(it) }
        customToast = CustomToast(this)
    }

    /**
     * Wires both sections, then expands the one whose type is stored, so the previous selection
     * reappears open after a restart. The 180° icon turn matches the turn initLayout makes on each
     * open or close; if the stored value is neither type, both sections stay as laid out.
     */
    private fun initializeViews() {
        initializeRp80()
        initializeTcr()
        if (selectedDevice == RP_80) {
            rp80_container.visibility = View.VISIBLE
            rp_status.text = "Status : Selected Device"
            dropdown_icon_rp.animate().rotationBy(180f)
        } else if (selectedDevice == TCR_070) {
            tcr070_container.visibility = View.VISIBLE
            tcr_status.text = "Status : Selected Device"
            dropdown_icon_tcr.animate().rotationBy(180f)
        }
    }

    private fun initializeRp80() {
        rpViewBundle = bundleOf("dropdown" to R.id.dropdown_icon_rp,
                "device" to RP_80, "status" to R.id.rp_status)
        initLayout(rp80_selector, rpViewBundle, rp80_container)

        // usb printer configuration
        sample_print.setOnClickListener(this)
        rp80_container.setOnClickListener(this)
        usb_id.text = AppPreferences(this).getString("USB_PORT_ID")
        usb_name.text = AppPreferences(this).getString("USB_PORT_NAME")

        // If the stored port name is empty, the fields are cleared and sample print stays disabled
        // until a port is picked in the chooser, which enables it again.
        val configuredPortName = AppPreferences(this).getString("USB_PORT_NAME")
        val configuredPortId = AppPreferences(this).getString("USB_PORT_ID")
        if (configuredPortName != "") {
            usb_id.text = configuredPortId
            usb_name.text = configuredPortName
        } else {
            usb_id.text = ""
            usb_name.text = ""
            sample_print.isEnabled = false
        }
    }

    private fun initializeTcr() {
        tcrViewBundle = bundleOf("dropdown" to R.id.dropdown_icon_tcr,
                "device" to TCR_070, "status" to R.id.tcr_status)
        initLayout(tcr070_selector, tcrViewBundle, tcr070_container)
        // Connecting and printing for the TCR070 go entirely through this helper, which gets the
        // activity as its context.
        tcrPrintHelper = TcrPrintHelper(this)

        //Connect to Printer
        connect_tcr070.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // connectToPrinter returns a Boolean that only chooses which toast is shown;
                // nothing else is kept about the connection here.
                if (tcrPrintHelper.connectToPrinter()) {
                    customToast.infoToast("Connection to Printer Successful")
                } else {
                    customToast.infoToast("Failed to connect to TCR070 printer")
                }
            }
        })
        //Printing
        tcr_sample_print.onClick {
            tcrPrintHelper.print()
        }
    }

    /**
     * Backed by default shared preferences instead of a field, so each read goes to preferences
     * and the value survives restarts. An empty value means no type is chosen; apply updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    private var selectedDevice: String
        get() {
            val deviceDefaultValue = ""
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            return prefs.getString(SELECTED_DEVICE, deviceDefaultValue)
        }
        set(selectedDevice) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            prefs.edit().putString(SELECTED_DEVICE, selectedDevice).apply()
        }

    /**
     * Returns true only when the API level is below M or the permission is already granted. When a
     * request or explanation dialog is started it returns false at once, and the user's answer is
     * not handled here.
     */
    fun checkPermission(): Boolean {
        var ifGranted = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(applicationContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    val alertBuilder = AlertDialog.Builder(this)
                    alertBuilder.setCancelable(true)
                    alertBuilder.setTitle("Permission necessary")
                    alertBuilder.setMessage("External storage permission is need for storing/reading print image")
                    // Only the positive button starts the request; the dialog is cancelable, and
                    // dismissing it requests nothing.
                    alertBuilder.setPositiveButton(android.R.string.yes
                    ) { dialog, which ->
                        ActivityCompat.requestPermissions(this,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
                    }

                    val alert = alertBuilder.create()
                    alert.show()

                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
                }
            } else {
                ifGranted = true
            }
        } else {
            ifGranted = true
        }

        return ifGranted
    }

    /**
     * A tap on the container opens the port chooser. A sample print runs only when
     * ViewUtils.shouldDebounce(3000L) returns false.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.rp80_container -> {
                displayUsbPortChooserDialog()
            }
            R.id.sample_print -> if (!ViewUtils.shouldDebounce(3000L)) {
                sampleBillPrint()
            }
        }
    }

    /**
     * When the user picks a device, it is saved, shown in the labels, and print is enabled. A
     * connect is then attempted, which may only start a permission request, and the dialog is
     * closed.
     */
    private fun displayUsbPortChooserDialog() {
        val usbPortChooseDialog = UsbDeviceChooseDialog()
        usbPortChooseDialog.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, itemId: Long) {
                // Adapter items are cast to UsbDevice, so an item of any other type throws
                // ClassCastException here.
                usbDevice = parent.adapter.getItem(position) as UsbDevice
                storeConfiguration(usbDevice)
                usb_id.text = usbDevice!!.deviceId.toString()
                usb_name.text = usbDevice!!.deviceName
                sample_print.isEnabled = true
                connectUsb(usbDevice)
                usbPortChooseDialog.dismiss()
            }

        })
        usbPortChooseDialog.show(fragmentManager, null)
    }

    /**
     * Throws on null. The name is the value connectConfiguredPort later matches against attached
     * devices; the id is stored only for display.
     */
    private fun storeConfiguration(usbDevice: UsbDevice?) {
        if (usbDevice == null) {
            throw NullPointerException()
        }
        val configurationPortName = usbDevice.deviceName
        val configurationPortId = usbDevice.deviceId.toString()


        AppPreferences(applicationContext).storeString("USB_PORT_NAME", configurationPortName)
        AppPreferences(applicationContext).storeString("USB_PORT_ID", configurationPortId)
    }

    /**
     * Always stops any existing driver connection first. Without permission it registers for the
     * broadcast, requests it and returns false; on grant the handler calls connectUsb again, which
     * then reaches the connect branch.
     */
    private fun connectUsb(usbDevice: UsbDevice?): Boolean {
        var connectState = false
        val mUsbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        //close existing connection
        HsUsbPrintDriver.getInstance().stop()
        if (usbDevice == null) {
            Toast.makeText(applicationContext, "Connection failed", Toast.LENGTH_LONG).show()
            return connectState
        }
        val mPermissionIntent = PendingIntent.getBroadcast(this, 0,
                Intent(applicationInfo.packageName), 0)
        // The stored name is the print_device string followed by the device id; for example, id
        // 1002 appends "1002".
        RTApplication.UsbDevName = getString(R.string.print_device) + usbDevice.deviceId
        if (!mUsbManager.hasPermission(usbDevice)) {
            completionHandler = object : CompletionHandler<Any> {
                override fun onSuccess(result: Any) {
                    connectUsb(usbDevice)
                }

                override fun onFailure(throwable: Throwable) {
                    Toast.makeText(this@MainActivity, "USB Device permission denied", Toast.LENGTH_LONG).show()
                }

            }
            // The same action string is used here, in the filter and in usbReceiver; all three
            // must match for the grant to be delivered.
            val permissionIntent = PendingIntent.getBroadcast(this, 0, Intent("com.hang.usb.action.USB_PERMISSION"), 0)
            val filter = IntentFilter("com.hang.usb.action.USB_PERMISSION")
            if (!usbReceiverRegistered) registerReceiver(usbReceiver, filter)
            usbReceiverRegistered = true
            mUsbManager.requestPermission(usbDevice, permissionIntent)
        } else {
            connectState = HsUsbPrintDriver.getInstance().connect(usbDevice, this, mPermissionIntent)
            if (connectState) {
                Toast.makeText(this, "USB Device connected successfully", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Connection failed", Toast.LENGTH_LONG).show()
            }
        }

        return connectState
    }

    /**
     * Proceeds only when connectConfiguredPort returns true. While permission is pending it
     * returns false, and the handler calls this method again after the grant. Driver setup runs on
     * the UI thread; the image and the cut run in doAsync, and the dialog is dismissed back on the
     * UI thread.
     */
    private fun sampleBillPrint() {
        if (connectConfiguredPort()) {
            val hsUsbPrintDriver = HsUsbPrintDriver.getInstance()
            hsUsbPrintDriver.Begin()
            hsUsbPrintDriver.SetDefaultSetting()
            val CENTER_ALIGN: Byte = 1
            hsUsbPrintDriver.SetAlignMode(CENTER_ALIGN)

            displayDialog()

            doAsync {
                printWithFeed(hsUsbPrintDriver)
                hsUsbPrintDriver.CutPaper()
                runOnUiThread { hideDialog() }
            }

        }
    }

    /**
     * printImageSync is called for the bitmap, then four LFCR calls advance the paper before the
     * caller cuts it.
     */
    private fun printWithFeed(hsUsbPrintDriver: HsUsbPrintDriver) {
        hsUsbPrintDriver.printImageSync(bitmap, 1)
        hsUsbPrintDriver.LFCR()
        hsUsbPrintDriver.LFCR()
        hsUsbPrintDriver.LFCR()
        hsUsbPrintDriver.LFCR()
    }

    /**
     * The title and summary go in as fragment arguments, under the keys ProgressDialogFragment is
     * given here; the reference is kept so hideDialog can dismiss it.
     */
    private fun displayDialog() {
        progressDialogFragment = ProgressDialogFragment()
        val bundle = Bundle()
        bundle.putString("dialogTitle", "Please wait")
        bundle.putString("dialogSummary", "Printing on progress..")
        progressDialogFragment?.arguments = bundle
        progressDialogFragment?.show(supportFragmentManager, " ")
    }

    private fun hideDialog() {
        progressDialogFragment?.dismiss()
    }

    /**
     * Stops any existing connection, then looks at the attached devices. With none, it shows a
     * toast and returns false. Otherwise the first device whose deviceName equals the stored port
     * name decides the result; for example, with two attached devices where only the second
     * matches, the second is connected. If none matches, the "Please configure" toast follows.
     */
    private fun connectConfiguredPort(): Boolean {
        val manager = getSystemService(Context.USB_SERVICE) as UsbManager
        //close existing connection
        HsUsbPrintDriver.getInstance().stop()
        val deviceList = manager.deviceList
        if (deviceList.size >= 1) {
            val connectedUsbPortName = AppPreferences(applicationContext).getString("USB_PORT_NAME")

            for (usbDevice in deviceList.values) {
                if (usbDevice.deviceName == connectedUsbPortName) {
                    RTApplication.UsbDevName = getString(R.string.print_device) + usbDevice.deviceId
                    if (!manager.hasPermission(usbDevice)) {
                        completionHandler = object : CompletionHandler<Any> {
                            override fun onSuccess(result: Any) {
                                sampleBillPrint()
                            }

                            override fun onFailure(throwable: Throwable) {
                                Toast.makeText(this@MainActivity, "USB Device permission denied", Toast.LENGTH_LONG).show()
                            }

                        }
                        val permissionIntent = PendingIntent.getBroadcast(this, 0, Intent("com.hang.usb.action.USB_PERMISSION"), 0)
                        val filter = IntentFilter("com.hang.usb.action.USB_PERMISSION")
                        if (!usbReceiverRegistered) registerReceiver(usbReceiver, filter)
                        usbReceiverRegistered = true
                        manager.requestPermission(usbDevice, permissionIntent)
                        // Returns false while the request is pending; after a grant, printing
                        // resumes only through the completionHandler set above.
                        return false
                    } else {
                        // Here the application context is passed to the driver, whereas connectUsb
                        // passes the activity.
                        val usbPortConnectionIntent = PendingIntent.getBroadcast(applicationContext, 0, Intent(applicationContext.applicationInfo.packageName), 0)
                        val isUsbPortConnected = HsUsbPrintDriver.getInstance().connect(usbDevice, applicationContext, usbPortConnectionIntent)
                        return if (isUsbPortConnected) {
                            true
                        } else {
                            Toast.makeText(applicationContext, "Connection failed!. Can't able to connect with printer.", Toast.LENGTH_LONG).show()
                            false
                        }
                    }
                }
            }
        } else {
            Toast.makeText(applicationContext, "There is no connection found with printer", Toast.LENGTH_LONG).show()
            return false
        }

        Toast.makeText(applicationContext, "Please configure the printer", Toast.LENGTH_LONG).show()
        return false
    }

    /**
     * Unregisters only when a permission request registered the receiver.
     */
    override fun onDestroy() {
        if (usbReceiverRegistered) unregisterReceiver(usbReceiver)
        super.onDestroy()
    }

    /**
     * Opening is allowed only when no type is chosen, and closing only for the chosen type; any
     * other tap shows an alert. For example, with nothing chosen, a tap on the TCR070 header
     * expands it and stores TCR070, and a later RP80 tap only shows the alert.
     */
    private fun initLayout(layout: LinearLayout, bundle: Bundle, childLayout: CardView) {
        val dropDownIcon = layout.findViewById<ImageView>(bundle["dropdown"] as Int)
        val status = layout.findViewById<TextView>(bundle["status"] as Int)
        val device = bundle["device"] as String
        layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (selectedDevice == "" || selectedDevice == device) {
                    // The header stays unclickable for the 500 ms fade and is re-enabled in
                    // onAnimationEnd, so a second tap cannot toggle mid-animation.
                    layout.isClickable = false
                    if (selectedDevice == device) {
                        childLayout.animate()
                                .setDuration(500)
                                .alpha(0f)
                                .setListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator?) {
                                        super.onAnimationEnd(animation)
                                        // GONE is set only after the fade so the collapse stays
                                        // visible.
                                        childLayout.visibility = View.GONE
                                        layout.isClickable = true
                                    }
                                })
                        dropDownIcon.animate().rotationBy(180f)
                        selectedDevice = ""
                        status.text = ""
                    } else {
                        // Alpha is set to 0 before VISIBLE so the fade-in starts from fully
                        // transparent.
                        childLayout.alpha = 0f
                        childLayout.visibility = View.VISIBLE
                        childLayout.animate()
                                .setDuration(500)
                                .alpha(1f)
                                .setListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator?) {
                                        super.onAnimationEnd(animation)
                                        layout.isClickable = true
                                    }
                                })
                        dropDownIcon.animate().rotationBy(180f)
                        selectedDevice = device
                        status.text = " -> Selected Device"
                    }
                } else {
                    customToast.alertToast("Please Close the current Active Printer to select $device")
                }
            }
        })
    }

    /**
     * Reacts only to the custom permission action. On a grant it checks hasPermission again,
     * returns if ViewUtils.shouldDebounce() says so, and otherwise resumes through
     * completionHandler. On a denial it calls onFailure with an exception whose message is empty;
     * the block locks on the receiver object.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if ("com.hang.usb.action.USB_PERMISSION" == action) {
                synchronized(this) {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) as UsbDevice
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
                        val permission = usbManager.hasPermission(device)
                        if (permission) {
                            if (ViewUtils.shouldDebounce()) {
                                return
                            }
                            completionHandler.onSuccess(Any())
                        }
                    } else {
                        completionHandler.onFailure(Exception(""))
                    }
                }
            }
        }
    }
}
