package effects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * One frame of a .pac: its image decoded to a bitmap and, when a GL is there, to a texture.
 */
public class ChunkRecord {
	private final int[] texture = new int[1];
	private int width = 0;
	private int height = 0;

	/**
	 * Decodes size bytes at offset. Returns false when the bytes are no image.
	 */
	public boolean load(final GL10 gl, final byte[] data, final int offset, final int size, final boolean keep) {
		final Bitmap decoded = BitmapFactory.decodeByteArray(data, offset, size);
		// When decoding fails, width, height and texture keep their earlier values.
		if (decoded == null) return false;
		width = decoded.getWidth();
		height = decoded.getHeight();
		// Without a GL only the size is taken, and the texture stays 0.
		if (gl != null) {
			gl.glGenTextures(1, texture, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, decoded, 0);
		}
		return true;
	}

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	/** The frame's display time; a frame carries none of its own. */
	public int getDuration() { return 0; }

	/** Frees the texture. */
	public void release(final GL10 gl) {
		if (gl != null && texture[0] != 0) gl.glDeleteTextures(1, texture, 0);
		// Reset to 0 so a second release does not delete the texture again.
		texture[0] = 0;
	}
}
