/*
 * Print driver that opens a link through ComHelper, tracks a connection state and forwards print
 * commands to it as bytes. It is a lazily created singleton. Connection changes reach the UI as
 * flag-32 messages on the handler given to setHandler(), and they are dropped while no handler is
 * set, so setHandler() belongs before connect(). Every WriteCmd variant does nothing unless
 * comHelper is active, and it swallows encoding and write exceptions.
 */
package com.melritor.driver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

public class HsComPrintDriver extends BasePrintCmd implements Contants {
	private static HsComPrintDriver mHsComPrintDriver = null;
	private Handler mHandler;
	private ComHelper comHelper;
	private final String TAG = HsComPrintDriver.class.getSimpleName();

	public HsComPrintDriver() {
		mState = 0;
	}

	public static HsComPrintDriver getInstance() {
		if (mHsComPrintDriver == null) {
			mHsComPrintDriver = new HsComPrintDriver();
		}
		return mHsComPrintDriver;
	}

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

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
	 * Only states 1 and 0 post a message: 1 sends flag 32 with state 20, and 0 sends flag 32 with
	 * state 16. Any other value just updates mState.
	 */
	protected synchronized void setState(int state) {
		Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		switch (mState) {
		case 1:// 如果连接成功
			sendMessageToMainThread(32, 20);
			break;
		case 0:// 如果连接丢失或为连接上
			sendMessageToMainThread(32, 16);
			break;
		}
	}

	public synchronized int getState() {
		return mState;
	}

	public void setCharsetName(String name) {
		if (name != null) {
			mCharsetName = name;
		}
	}

	/**
	 * 连接
	 */
	public void connect() {
		// Any previous helper is closed before a new one replaces it. The finally block sets state
		// 1 only if the current helper reports active; if it is not active and nothing threw, the
		// state is left unchanged.
		try {
			if (comHelper != null)
				comHelper.closeSerial();
			comHelper = new ComHelper(mHandler);
		} catch (Exception e) {
			e.printStackTrace();
			setState(0);
		} finally {
			if (comHelper != null && comHelper.isActive()) {
				setState(1);
			}
		}
	}

	/**
	 * 断开连接
	 */
	public void disConnect() {
		if (comHelper != null && comHelper.isActive()) {
			comHelper.closeSerial();
			setState(0);
		}
	}

	/**
	 * 发送打印命令
	 */
	@Override
	public void WriteCmd(String sPrintData) {
		if (comHelper != null && comHelper.isActive()) {
			try {
				comHelper.write(sPrintData.getBytes(mCharsetName));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void WriteCmd(String sCmd, boolean bGBK) {
		if (comHelper != null && comHelper.isActive()) {
			try {
				// The bGBK flag chooses between GBK and UTF-8 and ignores the charset set by
				// setCharsetName().
				comHelper.write(sCmd.getBytes(bGBK?"GBK":"UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void WriteCmd(byte[] data) {
		if (comHelper != null && comHelper.isActive()) {
			try {
				comHelper.write(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Deprecated
	@Override
	public void WriteCmd(byte[] data, int len) {
		if (comHelper != null && comHelper.isActive()) {
			try {
				// Arrays.copyOf trims or zero-pads to len. With 5 bytes of data, len 3 sends 3
				// bytes and len 8 sends the 5 bytes plus 3 zeros. A negative len throws, the
				// exception is caught, and nothing is sent.
				comHelper.write(Arrays.copyOf(data, len));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
