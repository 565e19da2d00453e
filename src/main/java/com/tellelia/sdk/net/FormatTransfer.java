package com.tellelia.sdk.net;

/**
 * Byte helpers for building and reading frames.
 */
public class FormatTransfer {

	/** a followed by b. */
	public static byte[] byteMerger(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/** The two bytes of s, high byte first when bBigEnding, low byte first otherwise. */
	public static byte[] getBytes(short s, boolean bBigEnding) {
		return bBigEnding ? toHH(s) : toLH(s);
	}

	/** The two bytes of n, low byte first. */
	public static byte[] toLH(short n) {
		return new byte[] { (byte) (n & 0xFF), (byte) ((n >> 8) & 0xFF) };
	}

	/** The two bytes of n, high byte first. */
	public static byte[] toHH(short n) {
		return new byte[] { (byte) ((n >> 8) & 0xFF), (byte) (n & 0xFF) };
	}

	/** The int whose four bytes are b, low byte first. */
	public static int lBytesToInt(byte[] b) {
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}

	/** Whether a and b hold the same len bytes from index start on. */
	public static boolean bytesEqual(byte[] a, byte[] b, int start, int len) {
		for (int i = start; i < start + len; i++) {
			if (a[i] != b[i])
				return false;
		}
		return true;
	}
}
