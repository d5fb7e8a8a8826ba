// Stand-in for OpenCV's org.opencv.core.Mat: an image held in native memory by the opencv_java3
// stand-in (stubs/cpp/opencv_java3.c documents the struct getNativeObjAddr() points at).
package org.opencv.core;

public class Mat {
	public final long nativeObj;
	private final int rows;
	private final int cols;

	/** type is OpenCV's 8-bit type code ((channels - 1) << 3); data holds rows * cols * channels bytes. */
	public Mat(int rows, int cols, int type, byte[] data) {
		this.rows = rows;
		this.cols = cols;
		nativeObj = n_Mat(rows, cols, type, data);
	}

	public long getNativeObjAddr() {
		return nativeObj;
	}

	public int rows() {
		return rows;
	}

	public int cols() {
		return cols;
	}

	/** Copies bytes from pixel (row, col) on into data; returns how many were copied. */
	public int get(int row, int col, byte[] data) {
		// Unlike OpenCV, which throws UnsupportedOperationException for null data or a length not
		// a multiple of the channel count, this stub checks nothing first.
		return n_get(nativeObj, row, col, data);
	}

	@Override
	protected void finalize() throws Throwable {
		n_delete(nativeObj);
		super.finalize();
	}

	private static native long n_Mat(int rows, int cols, int type, byte[] data);
	private static native int n_get(long nativeObj, int row, int col, byte[] data);
	private static native void n_delete(long nativeObj);
}
