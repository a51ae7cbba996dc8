/*
 * Holds one shared Bluetooth driver. connect starts a ConnectThread for the device, and writes
 * reach the printer only through the ConnectedThread registered by setmConnectedThread. Changes of
 * state go through setState, which posts them to the caller's Handler as Bundles keyed "flag" and
 * "state". connect, disConnect and the state accessors are synchronized on the driver; the write
 * path is not.
 */
package com.melritor.driver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Bluetooth driver. A ConnectThread opens the socket and hands it to a ConnectedThread, which
 * registers itself here; writes go through it while one is registered, and are dropped otherwise.
 */
public class HsBluetoothPrintDriver extends BasePrintCmd implements Contants {
	private static HsBluetoothPrintDriver mHsBluetoothPrintDriver = null;
	public static BluetoothSocket pBluetoothSocket = null;
	private Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private final String TAG = HsBluetoothPrintDriver.class.getSimpleName();

	public HsBluetoothPrintDriver() {
		mState = 0;
	}

	/**
	 * Every caller shares this instance, and with it the handler and the connection.
	 */
	public static HsBluetoothPrintDriver getInstance() {
		if (mHsBluetoothPrintDriver == null) {
			mHsBluetoothPrintDriver = new HsBluetoothPrintDriver();
		}
		return mHsBluetoothPrintDriver;
	}

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	public Handler getmHandler() {
		return mHandler;
	}

	/**
	 * With no Handler set, the message is dropped. A receiver that reads "state" from the
	 * one-argument form gets 0, as the tests' 34 to 0 shows.
	 */
	protected void sendMessageToMainThread(int flag, int state) {
		if (mHandler != null) {
			Message message = mHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("flag", flag);
			bundle.putInt("state", state);
			message.setData(bundle);
			mHandler.sendMessage(message);
		}
	}

	protected void sendMessageToMainThread(int flag) {
		if (mHandler != null) {
			Message message = mHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("flag", flag);
			message.setData(bundle);
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Posts flag 32 with state 20 for 1 and state 16 for 0.
	 */
	protected synchronized void setState(int state) {
		Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		// Any state other than 0 and 1 is stored but posts nothing.
		switch (mState) {
		case 1:
			sendMessageToMainThread(32, 20);
			break;
		case 0:
			sendMessageToMainThread(32, 16);
			break;
		}
	}

	public synchronized int getState() {
		return mState;
	}

	protected synchronized void setmConnectedThread(ConnectedThread connectedThread) {
		mConnectedThread = connectedThread;
	}

	/**
	 * Ends any earlier connection and connects to the device on a ConnectThread.
	 */
	public synchronized void connect(BluetoothDevice device) {
		if (mConnectThread != null) {
			mConnectThread.cancel();
		}
		// The earlier connection is cancelled and forgotten before the new attempt starts, so
		// writes are dropped until a new ConnectedThread registers.
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
	}

	public synchronized void disConnect() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		// Posts flag 32 with state 16 even when nothing was connected.
		setState(0);
	}

	@Override
	public void WriteCmd(byte[] data) {
		WriteCmd(data, data.length);
	}

	@Override
	public void WriteCmd(byte[] data, int len) {
		// The field is read once into a local, so a disConnect on another thread between the null
		// check and the call cannot make the call land on null.
		ConnectedThread connectedThread = mConnectedThread;
		if (connectedThread != null) {
			connectedThread.write(data, len);
		}
	}
}
