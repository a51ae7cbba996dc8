/*
 * Holds one shared USB driver that writes to a printer's bulk OUT endpoint. Without the user's
 * permission, connect only sends the request, and a later connect call is needed once the
 * PendingIntent reports the answer. With permission, it scans the interfaces in order and opens
 * the first bulk OUT endpoint it finds. open records connection, interface and endpoint together,
 * and stop clears them together. No Handler messages are posted; mState alone tells 1 for
 * connected and 0 otherwise.
 */
package com.melritor.driver;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * USB driver. Writes go to the device's bulk OUT endpoint while connected; otherwise they are
 * dropped without notice.
 */
public class HsUsbPrintDriver extends BasePrintCmd implements Contants {
	private static HsUsbPrintDriver mHsUsbPrintDriver = null;
	/**
	 * Milliseconds a bulk transfer may block before it gives up.
	 */
	private static final int TIMEOUT = 3000;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	private UsbEndpoint mEndpointOut;
	private final String TAG = HsUsbPrintDriver.class.getSimpleName();

	public HsUsbPrintDriver() {
		mState = 0;
	}

	public static HsUsbPrintDriver getInstance() {
		if (mHsUsbPrintDriver == null) {
			mHsUsbPrintDriver = new HsUsbPrintDriver();
		}
		return mHsUsbPrintDriver;
	}

	/**
	 * Without permission for the device it asks for it with the given intent and returns false;
	 * with permission it claims the interface that has a bulk OUT endpoint.
	 */
	public boolean connect(UsbDevice device, Context context, PendingIntent intent) {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (!usbManager.hasPermission(device)) {
			usbManager.requestPermission(device, intent);
			return false;
		}
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(j);
				if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
						&& endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
					// Returns on the first match even if opening it fails; later interfaces are
					// not tried.
					return open(usbManager, device, usbInterface, endpoint);
				}
			}
		}
		Log.d(TAG, "no bulk OUT endpoint on " + device.getDeviceName());
		return false;
	}

	private boolean open(UsbManager usbManager, UsbDevice device, UsbInterface usbInterface,
			UsbEndpoint endpoint) {
		UsbDeviceConnection connection = usbManager.openDevice(device);
		if (connection == null) {
			return false;
		}
		// Passing true forces the kernel driver off the interface. On failure the connection is
		// closed, so no handle stays open.
		if (!connection.claimInterface(usbInterface, true)) {
			connection.close();
			return false;
		}
		mConnection = connection;
		mInterface = usbInterface;
		mEndpointOut = endpoint;
		mState = 1;
		return true;
	}

	/**
	 * Releases the interface and closes the connection; does nothing when nothing is connected.
	 */
	public void stop() {
		if (mConnection != null) {
			// The interface is released before the connection that claimed it is closed.
			mConnection.releaseInterface(mInterface);
			mConnection.close();
		}
		mConnection = null;
		mInterface = null;
		mEndpointOut = null;
		mState = 0;
	}

	@Override
	public void WriteCmd(byte[] data) {
		WriteCmd(data, data.length);
	}

	@Override
	public void WriteCmd(byte[] data, int len) {
		if (mConnection != null) {
			// Sends the first len bytes of data. The transfer's result is not checked, so a failed
			// or short write goes unreported.
			mConnection.bulkTransfer(mEndpointOut, data, len, TIMEOUT);
		}
	}
}
