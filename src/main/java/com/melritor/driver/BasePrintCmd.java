/*
 * Turns printer operations into ESC/POS byte sequences and passes each one to the abstract
 * WriteCmd(byte[]), which every subclass sends over its own link. The string overloads encode text
 * first. Fixed commands are built as literal arrays, and printImageSync packs a whole bitmap into
 * one raster command. mCharsetName is read here for text. mState is only held for the subclasses.
 */
package com.melritor.driver;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.UnsupportedEncodingException;

/**
 * Base of every driver: it builds the ESC/POS commands and sends them through the driver's
 * WriteCmd.
 */
public abstract class BasePrintCmd {
	protected int mState;
	protected String mCharsetName = "GBK";

	/**
	 * Sends the text in mCharsetName.
	 */
	public void WriteCmd(String sPrintData) {
		// An unsupported charset name sends nothing; the exception is only printed.
		try {
			WriteCmd(sPrintData.getBytes(mCharsetName));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the text in GBK, or in UTF-8 when bGBK is false.
	 */
	public void WriteCmd(String sCmd, boolean bGBK) {
		try {
			WriteCmd(sCmd.getBytes(bGBK ? "GBK" : "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public abstract void WriteCmd(byte[] data);

	public abstract void WriteCmd(byte[] data, int len);

	/**
	 * ESC @: resets the printer.
	 */
	public void Begin() {
		WriteCmd(new byte[] { 0x1B, 0x40 });
	}

	/**
	 * ESC 2 (default line spacing), then ESC ! 0 (default character mode).
	 */
	public void SetDefaultSetting() {
		WriteCmd(new byte[] { 0x1B, 0x32, 0x1B, 0x21, 0x00 });
	}

	/**
	 * ESC a n: 0 left, 1 centre, 2 right.
	 */
	public void SetAlignMode(byte n) {
		WriteCmd(new byte[] { 0x1B, 0x61, n });
	}

	public void LFCR() {
		WriteCmd(new byte[] { 0x0A, 0x0D });
	}

	/**
	 * GS V 1: partial cut.
	 */
	public void CutPaper() {
		WriteCmd(new byte[] { 0x1D, 0x56, 0x01 });
	}

	/**
	 * Prints the bitmap as one GS v 0 raster image; a dot prints where the pixel is opaque and
	 * darker than mid grey. Returns once the bytes are written.
	 */
	public void printImageSync(Bitmap bitmap, int mode) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Eight pixels go in a byte, rounded up: a width of 10 gives 2 bytes a row, and the last 6
		// bits of each row are padding.
		int rowBytes = (width + 7) / 8;
		byte[] data = new byte[8 + rowBytes * height];
		data[0] = 0x1D;
		data[1] = 0x76;
		data[2] = 0x30;
		// Both 16-bit sizes go little-endian, low byte first, and mode keeps only its low 8 bits.
		data[3] = (byte) mode;
		data[4] = (byte) rowBytes;
		data[5] = (byte) (rowBytes >> 8);
		data[6] = (byte) height;
		data[7] = (byte) (height >> 8);
		int[] pixels = new int[width];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				int p = pixels[x];
				int grey = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
				if (Color.alpha(p) >= 128 && grey < 128) {
					// The array starts zeroed, so only dark pixels set a bit, with the leftmost
					// pixel in the high bit: x = 9 sets 0x40 in byte 1 of its row.
					data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		WriteCmd(data);
	}
}
