/*
 * Shows a dialog listing the USB devices attached at the moment its view is built, one row each by
 * device name. It passes row clicks to a listener that the caller supplies.
 */
package com.rennero.printer.rugtek.gofrugalrugtekprinter

import android.app.DialogFragment
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

/** Lists the attached USB devices by name; the adapter's items are the UsbDevice objects. */
class UsbDeviceChooseDialog : DialogFragment() {

    /**
     * Copied into the ListView only once, in onCreateView, so it must be set before the view is
     * built; a later call does not reach an existing list.
     */
    private var onItemClickListener: AdapterView.OnItemClickListener? = null

    fun setOnItemClickListener(listener: AdapterView.OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog.setTitle("Select USB port")
        val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
        // A snapshot: devices attached later are not listed, and the order follows the manager's
        // map, not the order of attachment.
        val devices = usbManager.deviceList.values.toList()
        val listView = ListView(activity)
        listView.adapter = object : ArrayAdapter<UsbDevice>(activity, android.R.layout.simple_list_item_1, devices) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // simple_list_item_1 is a single TextView whose default text would be the device's
                // toString, so it is replaced by the name.
                val row = super.getView(position, convertView, parent) as TextView
                row.text = getItem(position)?.deviceName
                return row
            }
        }
        // The listener gets the row position, and the adapter's item at that position is the
        // UsbDevice.
        listView.onItemClickListener = onItemClickListener
        return listView
    }
}
