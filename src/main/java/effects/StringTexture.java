/*
 * Renders lines of text into a 512 by 512 ARGB bitmap held in one OpenGL texture. drawText stacks
 * each line below the previous and returns its rectangle in bitmap pixels. uploadTexture, called
 * with the GL context, creates the texture on its first call. After that it re-uploads the bitmap
 * only when lines were drawn since the last upload. clear erases the bitmap, and releaseTexture
 * frees the texture and the bitmap.
 */
package effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

public class StringTexture {
	int[] textureId = null;
	Bitmap bitmap = null;
	Canvas canvas = null;
	Paint paint = null;
	int cursorY = 0;
	int lineCount = 0;
	boolean uploaded = false;

	public StringTexture() {
		textureId = new int[1];
		textureId[0] = 0;  
		allocate(512, 512);
	}

	public int getTextureId() { 			
		return textureId[0]; 
	}

	protected RectF drawText(String a_text, int a_textSize, int a_r, int a_g, int a_b, int a_a) {
		RectF v_result = new RectF();

		try {
			// Full once the cursor reaches 512 rows, whatever height was allocated; the caller
			// gets null.
			if (cursorY >= 512) 
			{
				v_result = null;
			} 
			else
			{ 				
				paint.setTextSize(a_textSize); 
				paint.setAntiAlias(true); 
				paint.setARGB(a_a, a_r, a_g, a_b); 
				paint.setStyle(Paint.Style.FILL); 
				Paint.FontMetrics v_fontMetrics = paint.getFontMetrics();
				float v_base = 0;
				// Font-metric top is negative, so the baseline sits |top| below the cursor. For
				// example, top -20 and bottom 5 draw at cursorY + 20 and advance the cursor by 25.
				int v_top = (int) Math.ceil(v_base + v_fontMetrics.top);
				int v_bottom = (int) Math.ceil(v_base + v_fontMetrics.bottom);
				canvas.drawText(a_text, 0, cursorY - v_top, paint);
				float v_length = 0.0f;
				float[] v_widths = new float[a_text.length()];
				paint.getTextWidths(a_text, v_widths);
				for (int i = 0; i < a_text.length(); i++) 
				{
					v_length += v_widths[i];
				}
				v_result.left = 0.0f;
				v_result.right = v_length;
				v_result.top = cursorY;
				v_result.bottom = cursorY + Math.abs(v_top) + Math.abs(v_bottom);
				cursorY += Math.abs(v_top) + Math.abs(v_bottom);
				lineCount++;
			}
		} catch (Exception ex) {
			Log.e("StringTexture", "148:" + ex);
			v_result = null;
		}
		return v_result;
	} 

	protected void clear() {
		if (bitmap != null) 
		{
			bitmap.eraseColor(0);
		} 
		cursorY = 0;
		lineCount = 0;
	}

	public void releaseTexture(GL10 a_gl) {
		try {
			if (textureId[0] != 0) 
			{
				a_gl.glDeleteTextures(1, textureId, 0);
			}
		} 
		catch (Exception ex) {
			Log.e("StringTexture", "96:" + ex);
		}
		textureId[0] = 0;
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	public boolean allocate(int a_width, int a_height) {
		boolean v_ok = false;

		try {
			if (bitmap != null) 
			{
				bitmap.recycle();
			}					
			// Any earlier bitmap is recycled first; cursorY and lineCount are not reset here.
			bitmap = Bitmap.createBitmap(a_width, a_height, Bitmap.Config.ARGB_8888);
			if (bitmap != null) {
				canvas = new Canvas(bitmap);
				paint = new Paint();
				v_ok = true;
			}
		} catch (Exception ex) {
			Log.e("StringTexture", "63:" + ex);
		}
		return v_ok;
	}

	public int getWidth() {
		return (bitmap == null) ? 0 : bitmap.getWidth();
	}

	protected void uploadTexture(GL10 a_gl) {
		if (bitmap == null) 
		{
			return;
		}
		// Later uploads replace the whole bitmap in place and reset lineCount, so an unchanged
		// bitmap is not sent again.
		if (uploaded == true) {
			if (bitmap != null) 
			{
				if (lineCount > 0) 
				{
					SpriteBatch.getInstance().bindTexture(a_gl, textureId[0]);
					GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
				}
			}
			lineCount = 0;
		}
		else {
			// The first upload erases the bitmap before creating the texture, so text drawn before
			// it is lost.
			clear();
			a_gl.glGenTextures(1, textureId, 0);
			a_gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);

			// Create a linear filtered texture
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0); 

			a_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			a_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

			// Modulate with the current color and clamp to the edges
			a_gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			a_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			a_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			uploaded = true;
		}
	}

	public int getHeight() {
		return (bitmap == null) ? 0 : bitmap.getHeight();
	}
}
