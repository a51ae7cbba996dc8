/*
 * Opens an RFCOMM connection to one Bluetooth device on its own thread and, once connected, hands
 * the socket to a new ConnectedThread that takes over reading and writing. The constructor creates
 * the socket and run() connects it. If either step fails, flag 33 is posted through the
 * HsBluetoothPrintDriver singleton. cancel() lets another thread close the socket, including while
 * connect() is blocking.
 */
package com.melritor.driver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

class ConnectThread extends Thread {
	private final BluetoothDevice mmDevice;
	private final BluetoothSocket mmSocket;
	private boolean DEBUG = false;
	private final String TAG = "BLE-" + getClass().getSimpleName();
	private final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public ConnectThread(BluetoothDevice device) {
		mmDevice = device;
		BluetoothSocket tmp = null;
		try {
			tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
		} catch (Exception e) {
			if (DEBUG)
				Log.e(TAG, "create() failed", e);
			HsBluetoothPrintDriver.getInstance().sendMessageToMainThread(33);
		}
		mmSocket = tmp;
	}

	public void run() {
		// No socket could be created; the constructor has already posted 33.
		if (mmSocket == null)
			return;
		if (DEBUG)
			Log.i(TAG, "BEGIN mConnectThread");
		setName(mmDevice.getAddress());
		// Discovery is cancelled before connect(), because an ongoing scan slows down or disturbs
		// a Bluetooth connection attempt.
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		try {
			mmSocket.connect();
		} catch (IOException e) { // 建立连接失败的过程
			try {
				mmSocket.close();
			} catch (IOException e2) {
				if (DEBUG)
					Log.e(TAG, "unable to close() socket during connection failure",
							e2);
			}
			HsBluetoothPrintDriver.getInstance().sendMessageToMainThread(33);
			return;
		}
		// This is reached only after connect() returned. Ownership of the socket passes to the
		// ConnectedThread, and this thread keeps no reference to that thread.
		connected(mmSocket, mmDevice);
	}

	// 与远端建立连接后启动接收数据线程
	private void connected(BluetoothSocket socket, BluetoothDevice device) {
		ConnectedThread mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.setName(device.getAddress());
		mConnectedThread.start();
	}

	public void cancel() {
		try {
			if (mmSocket != null)
				mmSocket.close();
		} catch (IOException e) {
			if (DEBUG)
				Log.e(TAG, "close() of connect socket failed", e);
		}
	}
}
