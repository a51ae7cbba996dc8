/*
 * Owns a connected Bluetooth socket. run() reads incoming data in chunks of up to 1024 bytes and
 * forwards each chunk as a flag-152 message to the driver's handler, while write(), cancelCMD()
 * and the read methods are called from other threads through the driver. Constructing it publishes
 * the socket to HsBluetoothPrintDriver. run() then posts 34, sets state 1 and registers this
 * thread with the driver; if a stream is missing, it posts 33 and closes instead. cancel() nulls
 * the fields, which ends the run() loop. read(imsg, handler) shares buf and awaitingReply with
 * run(), so a reply byte taken by the reader loop still reaches the caller.
 */
package com.melritor.driver;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

class ConnectedThread extends Thread { // 蓝牙接收数据线程
	private BluetoothSocket mmSocket;
	private InputStream mmInStream;
	private OutputStream mmOutStream;
	/**
	 * Checked before each byte in write(byte[], int), so setting it aborts a send midway. write
	 * never clears it, so it stays set until setStop(false).
	 */
	private boolean isStop = false;
	private boolean DEBUG = false;
	private final String TAG = "BLE-" + getClass().getSimpleName();

	protected ConnectedThread(BluetoothSocket socket) {
		if (DEBUG)
			Log.d(TAG, "create ConnectedThread");
		mmSocket = socket;
		HsBluetoothPrintDriver.pBluetoothSocket = socket;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
			if (DEBUG)
				Log.e(TAG, "temp sockets not created", e);
		}
		// If getting a stream throws, a field stays null and run() reports the failure.
		mmInStream = tmpIn;
		mmOutStream = tmpOut;
	}

	protected boolean isStop() {
		return isStop;
	}

	protected void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	/**
	 * Holds the last reply byte, written by either read method or by run() and reported by
	 * read(imsg, handler). A value of 0 also stands for no reply.
	 */
	private byte buf;
	// Set while read(imsg, handler) polls, so that run() hands it the reply that it reads first.
	private volatile boolean awaitingReply = false;

	public void run() {
		super.run();
		if (mmInStream == null || mmOutStream == null) {
			HsBluetoothPrintDriver.getInstance().sendMessageToMainThread(33);
			cancel();
			return;
		}

		HsBluetoothPrintDriver.getInstance().sendMessageToMainThread(34);
		HsBluetoothPrintDriver.getInstance().setState(1);
		HsBluetoothPrintDriver.getInstance().setmConnectedThread(this);
		// Loops until cancel() nulls mmSocket. Both exception branches call cancel(), so a read
		// failure or an interrupt ends the loop.
		while (mmSocket != null) {
			byte[] buff = new byte[1024];
			int len;
			try {
				System.out.println("waitting for instream");
				len = mmInStream.read(buff);

				if (len != -1) {
					if (awaitingReply && len > 0) {
						buf = buff[0];
						awaitingReply = false;
					}
					if (HsBluetoothPrintDriver.getInstance().getmHandler() != null) {
						Message message = HsBluetoothPrintDriver.getInstance()
								.getmHandler().obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putInt("flag", 152);
						// The chunk is trimmed to exactly len bytes by converting it to hex and
						// back, so the handler gets no unused buffer bytes. For example, a 3-byte
						// read yields a 3-byte array, not a 1024-byte one.
						message.obj = FuncUtils.HexToByteArr((FuncUtils
								.ByteArrToHex(buff, 0, len)));
						Log.e("Fuuu","ble receive:"+FuncUtils
								.ByteArrToHex(buff, 0, len));
						message.setData(bundle);
						HsBluetoothPrintDriver.getInstance().getmHandler()
								.sendMessage(message);
					}
				}
				// An interrupt during this pause lands in the InterruptedException branch, which
				// sets state 0 and closes the connection.
				Thread.sleep(200);
			} catch (IOException e) {
				e.printStackTrace();
				if (mmSocket != null) {
					HsBluetoothPrintDriver.getInstance().setState(0);
					cancel();
					// The closed thread no longer takes the driver's writes.
					HsBluetoothPrintDriver.getInstance().setmConnectedThread(null);
				}
			} catch (InterruptedException e) {
				HsBluetoothPrintDriver.getInstance().setState(0);
				cancel();
				e.printStackTrace();
			}
		}
	}

	protected void write(byte[] buffer) {
		write(buffer, buffer.length);
	}

	// 发送取消命令到远端
	protected void cancelCMD() {
		// Unlike write(), this ignores isStop and sends CANCEL at once. A failed write posts flag
		// 33 and sets state 0.
		try {
			mmOutStream.write("CANCEL\r\n".getBytes());
			Log.e("xxxx", "=======cancel cancel cancel");
		} catch (IOException e) {
			if (DEBUG)
				Log.e(TAG, "Exception during write", e);
			HsBluetoothPrintDriver.getInstance().sendMessageToMainThread(33);
			HsBluetoothPrintDriver.getInstance().setState(0);
		}
	}

	protected void write(byte[] buffer, int len) {
		try {
			// Only the first len bytes are sent, one char per byte, so other bytes pass unchanged.
			String cmdStr = new String(buffer, 0, len, StandardCharsets.ISO_8859_1);
			byte[] pqBuffer;
			// len becomes the rewritten length. For example, "^PQ1" is 4 bytes and becomes
			// "^RTPQ1", 6 bytes.
			if(cmdStr.contains("^PQ")){
				pqBuffer = cmdStr.replace("^PQ", "^RTPQ").getBytes(StandardCharsets.ISO_8859_1);
				len = pqBuffer.length;
				buffer = pqBuffer;
			}
			
			for (int index = 0; index < len; index++) {
				// Stop is rechecked for every byte, so a send already underway ends at the next
				// byte, and CANCEL\r\n is written in place of the remaining bytes.
				if (isStop()) {
					mmOutStream.write("CANCEL\r\n".getBytes());
					Log.e("xxx", "----已经停止了----" + index);
					break;
				}
				mmOutStream.write(buffer[index]);
			}

		} catch (IOException e) {
			if (DEBUG)
				Log.e(TAG, "Exception during write", e);
			// A write failure posts flag 33 and sets state 0 but leaves the streams open, because
			// cancel() is not called here.
			HsBluetoothPrintDriver.getInstance().sendMessageToMainThread(33);
			HsBluetoothPrintDriver.getInstance().setState(0);
		}
	}

	/**
	 * Waits up to 120 polls of 50 ms, about 6 s, for one byte and stores it in buf without
	 * reporting it. buf stays 0 on timeout or error. Unlike read(imsg, handler), this does not set
	 * awaitingReply, so run() never hands it a byte.
	 */
	protected void read() {
		if (DEBUG) {
			Log.i(TAG, "BEGIN mConnectedThread");
		}
		try {
			buf = 0;
			for (int i = 0; i < 120; i++) {
				Log.e("cur", "cur=" + i);
				sleep(50);
				if (mmInStream.available() != 0) {
					buf = (byte) mmInStream.read();
					Log.e("buf", "buf=" + buf);
					break;
				}
			}
			Log.e("buf", "buf111=" + buf);
		} catch (IOException e) {
			if (DEBUG) {
				Log.e(TAG, "disconnected", e);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	protected void read(int imsg, Handler mhandler) {
		if (DEBUG) {
			Log.i(TAG, "BEGIN mConnectedThread");
		}
		// A copy: cancel() mid-poll nulls the field, while the closed stream throws IOException.
		InputStream inStream = mmInStream;
		try {
			buf = 0;
			awaitingReply = true;
			// Polls up to 200 times at 50 ms, about 10 s. "state" gets the byte sign-extended, so
			// 0xFF arrives as -1. A timeout, a lost connection and a 0 reply all give 0.
			for (int i = 0; i < 200; i++) {
				Log.e("buf", "buf=" + i);
				sleep(50);
				// run() cleared the flag after storing the first byte of a chunk in buf, so that
				// byte is taken as the reply.
				if (!awaitingReply) {
					break;
				}
				if (inStream.available() != 0) {
					buf = (byte) inStream.read();
					Log.e("buf", "buf=" + buf);
					break;
				}
			}
		} catch (IOException e) {
			if (DEBUG) {
				Log.e(TAG, "disconnected", e);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Cleared even after a timeout or an exception, so that run() stops diverting bytes into
		// buf once this call returns.
		awaitingReply = false;
		Bundle bundle = new Bundle();
		bundle.putInt("flag", imsg);
		bundle.putInt("state", buf);
		Message message = new Message();
		message.setData(bundle);
		mhandler.sendMessage(message);
	}

	/**
	 * Closes the input stream, then the output stream, then the socket through nested finally
	 * blocks, so a failure closing one still closes the rest. Each field is nulled only after its
	 * close succeeds, and fields that are already null are skipped on a second call.
	 */
	protected void cancel() {
		try {
			if (mmInStream != null) {
				mmInStream.close();
				mmInStream = null;
			}
		} catch (IOException e) {
			if (DEBUG)
				Log.e(TAG, "close() of connect mmInStream failed", e);
		} catch (Exception e) {

		} finally {
			try {
				if (mmOutStream != null) {
					mmOutStream.close();
					mmOutStream = null;
				}
			} catch (IOException e) {
				if (DEBUG)
					Log.e(TAG, "close() of connect mmOutStream failed", e);
			} catch (Exception e) {
			} finally {
				try {
					if (mmSocket != null) {
						mmSocket.close();
						mmSocket = null;

					}
				} catch (IOException e) {
					if (DEBUG)
						Log.e(TAG, "close() of connect mmSocket failed", e);
				} catch (Exception e) {
				}
			}
		}

	}
}
