/*
 * Renders into a texture through the GL_OES_framebuffer_object extension and draws the result back
 * to the screen. setup must run first on the GL thread: it frees earlier objects, creates the
 * texture through initTexture and attaches it as the colour target of a new framebuffer object.
 * Between bindFramebuffer and unbindFramebuffer, drawing lands in that texture, and drawTexture
 * then draws the filled part through SpriteBatch. The supported flag gates the extension calls; a
 * failure clears it, and nothing here sets it back.
 */
package effects;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class OffscreenRenderer {
	
	/**
	 * Texture width, either 512 or 1024; setup always makes the height textureSize.
	 */
	private int maxSize;
	private Bitmap bitmap = null;
	private final IntBuffer pixelBuffer = null;
	private boolean supported = true;
	private final float[] texCoords = new float[12];
	private final int[] vertexCoords = new int[12];
	private final int[] renderBuffer = new int[1];
	private final int[] depthBuffer = new int[1];
	private final int[] frameBuffer = new int[1];
	private final int[] spareHandle = new int[1];
	private final int[] textureId = new int[1];
	private final int textureSize = 512;
	/**
	 * Size of the area actually rendered, which can be smaller than the texture.
	 */
	private int width, height;
	
	public OffscreenRenderer() {
		maxSize = 1024;
		frameBuffer[0] = 0;
		renderBuffer[0] = 0;
		depthBuffer[0] = 0;
		textureId[0] = 0;
		width = 0;
		height = 0;
	}
	
	private boolean hasExtension(final GL10 gl, final String extension) {
		// Padding both sides with spaces makes only whole names match, so a listed extension whose
		// name merely starts with the searched one is not mistaken for it.
		return (" " + gl.glGetString(GL10.GL_EXTENSIONS) + " ").contains(" " + extension + " ");
	}
	
	/**
	 * Setup's call makes the bitmap maxSize wide and 512 high.
	 * The empty bitmap only gives level 0 its size and format.
	 */
	private boolean initTexture(final GL10 gl, final int w, final int h) {
		try {
	        if (bitmap != null) {
	        	bitmap.recycle();
	        }
	        
			// The new bitmap stays alive until the next initTexture or release recycles it.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	        
	        gl.glEnable(GL10.GL_TEXTURE_2D);
	        gl.glGenTextures(1, textureId, 0);
	        SpriteBatch.getInstance().bindTexture(gl, textureId[0]);
	        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	        
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
	        // Clamping keeps linear sampling at the texture's edges from wrapping around to the
	        // opposite side.
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		} catch (final Exception e) {
			Log.e("offscreen", "233:" + e);
			return false;
		}
        return true;
	}
	
	public void bindFramebuffer(final GL10 gl) {
		if (supported) {
		((GL11ExtensionPack) gl).glBindFramebufferOES(
                GL11ExtensionPack.GL_FRAMEBUFFER_OES, frameBuffer[0]);
		}
	}

	
	public void drawTexture(final GL10 gl, final int x, final int y, final int w, final int h) {
		// Texture coordinates cover only the rendered part. For w 800 and h 480, maxSize is 1024
		// and the fractions are 800/1024 = 0.78125 and 480/512 = 0.9375.
		final float tileWidth = (float) width / maxSize;
		final float tileHeight = (float) height / textureSize;
		final float left = 0;
		final float top = 0;
		final float right = tileWidth;
		final float bottom = tileHeight;
		// Slots 0–5 and 8–9 of both arrays hold top-left, bottom-left, bottom-right and top-right
		// in that order; slots 6–7 and 10–11 are not written here.
		texCoords[0] = left;
		texCoords[1] = top;
		texCoords[2] = left;
		texCoords[3] = bottom;
		texCoords[4] = right;
        texCoords[5] = bottom;
        texCoords[8] = right;
        texCoords[9] = top;
        vertexCoords[0] = x;
        vertexCoords[1] = y;
        vertexCoords[2] = x;
        vertexCoords[3] = y + h;
        vertexCoords[4] = x + w;
        vertexCoords[5] = y + h;
        vertexCoords[8] = x + w;
        vertexCoords[9] = y;
		// The blend mode is switched for this one draw and set back to 0 afterward.
		SpriteBatch.getInstance().setBlend(gl, 3);
		SpriteBatch.getInstance().addTexIndexed(gl, textureId[0], vertexCoords, texCoords);
		SpriteBatch.getInstance().popTransforms(gl);
		SpriteBatch.getInstance().setBlend(gl, 0);
	}
	
	/**
	 * maxSize becomes 512 when w is at most 512, else 1024. The texture is maxSize by 512.
	 */
	public boolean setup(final GL10 gl, final int w, final int h) {
		if (w <= textureSize) {
			maxSize = textureSize;
		} else {
			maxSize = 1024;
		}
		// Objects from an earlier setup are freed first, so calling setup again after a size
		// change does not leak them.
		release(gl);
		if (!hasExtension(gl, "GL_OES_framebuffer_object")) {
			supported = false;
			return false;
		} else if (!initTexture(gl, maxSize, textureSize)) {
			return false;
		} else {
		
		boolean ok = true;
		final GL11ExtensionPack gl11ep = (GL11ExtensionPack) gl;
		// If can't create render buffers & frame buffer, return error
        try {
        	width = w;
        	height = h;
        	gl11ep.glGenFramebuffersOES(1, frameBuffer, 0);
        	gl11ep.glGenRenderbuffersOES(1, renderBuffer, 0);
        	gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, frameBuffer[0]);
        	gl11ep.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
    			GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES,
    			GL10.GL_TEXTURE_2D, textureId[0], 0);
			// An incomplete framebuffer releases everything, including the texture, and clears
			// supported, so later binds do nothing.
			final int checkStatus = gl11ep.glCheckFramebufferStatusOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES);
			if (checkStatus != GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES) {
				release(gl);
				supported = false;
				ok = false;
			}
		} catch (final Exception e) {
			Log.e("offscreen", "109:" + e);
			supported = false;
			ok = false;
		}
		// Back to the default framebuffer in every case
		gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
		return ok;
		}
	}
	
	
	public void unbindFramebuffer(final GL10 gl) {
		if (supported) {
		((GL11ExtensionPack) gl).glBindFramebufferOES(
                GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
		}
	}
	
	public void release(final GL10 gl) {
		// Framebuffer and renderbuffer handles are deleted only while supported is true, but the
		// texture and bitmap are freed either way. Zeroed handles make a second release a no-op.
		if (supported) {
        final GL11ExtensionPack gl11ep = (GL11ExtensionPack) gl;
        try {
            if (frameBuffer[0] != 0) {
                gl11ep.glDeleteFramebuffersOES(1, frameBuffer, 0);
                frameBuffer[0] = 0;
            }
        } catch (final Exception e) { }
        
        try {
	        if (renderBuffer[0] != 0) {
	            gl11ep.glDeleteRenderbuffersOES(1, renderBuffer, 0);
	            renderBuffer[0] = 0;
	        }
	    } catch (final Exception e) { }
        
        try {
	        if (depthBuffer[0] != 0) {
	            gl11ep.glDeleteRenderbuffersOES(1, depthBuffer, 0);
	            depthBuffer[0] = 0;
	        }
        } catch (final Exception e) { }
		}
        
        try {
	        if (textureId[0] != 0) {
	            gl.glDeleteTextures(1, textureId, 0);
	        }
        } catch (final Exception e) { }
        textureId[0] = 0;
        
	        if (bitmap != null) {
	            bitmap.recycle();
	            bitmap = null;
	        }
	}
}
