/*
 * Wraps a native object from the abc library. The constructor keeps the handle returned by n, and
 * every other method passes that handle to its matching native call.
 */
package effects;

import android.content.res.AssetManager;

import java.nio.ByteBuffer;

public class NativeBridge {
	private static native long n(int type, Object buffer, int offset, Object assets);

	private static native void w(long handle, int first, int second, byte[] data);

	private static native int l(long handle, int first, int second, int third, int fourth, int fifth, boolean flag);

	private static native boolean o(long handle, String key);

	private static native int d(long handle);

	static {
		// Runs once when the class is first initialized, so the natives are bound before any
		// constructor calls n.
		System.loadLibrary("abc");
	}

	public final long handle;

	public NativeBridge(int type, ByteBuffer buffer, int offset, AssetManager am) {
		handle = n(type, buffer, offset, am);
	}

	public final int query(int first, int second, int third, int fourth, int fifth, boolean flag) {
		return l(handle, first, second, third, fourth, fifth, flag);
	}

	public final void write(int first, int second, byte[] data) {
		w(handle, first, second, data);
	}

	public final boolean contains(String key) {
		return o(handle, key);
	}

	@Override
	protected void finalize() throws Throwable {
		// d receives the handle during finalization, before the superclass finalizer runs.
		d(handle);
		super.finalize();
	}
}
