/*
 * Opens the serial device node named by sPort for writing and sends raw bytes to it, flushing
 * after each write. closeSerial ends the stream, and isActive reports whether it is still open.
 */
package com.melritor.driver;

import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The serial port behind HsComPrintDriver, opened as its device node. sPort names the node; a
 * node that does not exist is an error and is never created.
 */
public class ComHelper {
	public static String sPort = "/dev/ttyS1";
	private OutputStream mOutputStream;

	public ComHelper(Handler handler) throws IOException {
		File port = new File(sPort);
		// FileOutputStream would create a missing file, so the path is checked first.
		if (!port.exists()) {
			throw new FileNotFoundException(sPort);
		}
		// Append mode: new bytes go after whatever the node or file already holds.
		mOutputStream = new FileOutputStream(port, true);
	}

	public boolean isActive() {
		return mOutputStream != null;
	}

	public void write(byte[] data) throws IOException {
		mOutputStream.write(data);
		mOutputStream.flush();
	}

	public void closeSerial() {
		if (mOutputStream == null) {
			return;
		}
		try {
			mOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mOutputStream = null;
	}
}
