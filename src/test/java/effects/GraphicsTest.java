/*
 * Tests SpriteBatch, OffscreenRenderer and StringTexture against a RecordingGl by checking the GL
 * calls and vertex data each step produces. The batch is a shared instance, so each test resets it
 * onto this test's GL and releases it afterwards. In the expected call strings, 4 is GL_TRIANGLES,
 * 5121 is GL_UNSIGNED_BYTE and 3553 is GL_TEXTURE_2D.
 */
package effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {
	private final RecordingGl recorder = new RecordingGl();
	private final GL10 gl = recorder.gl();
	private SpriteBatch batch;

	@Before
	public void freshBatch() {
		batch = SpriteBatch.getInstance();
		batch.reset(gl);
	}

	@After
	public void releaseBatch() {
		batch.release();
	}

	@Test
	public void colourAndTexturedQuadsAreDrawnInOneCallPerBatch() {
		batch.setTint(gl, 255, 0, 0, 255);
		// Gives the corners (10,-10), (10,-40), (30,-40) and (30,-10): y is negated and the order
		// runs top-left, bottom-left, bottom-right, top-right.
		batch.addColorRect(gl, 10, 10, 20, 30);
		batch.addColorRect(gl, 0, 0, 5, 5);
		batch.addTexRect(gl, 7, 0, 0, 16, 16, 0f, 0f, 1f, 1f);
		// 12 indices are the two colour quads at six each.
		assertEquals("the colour batch is drawn before texture mode", Arrays.asList("glDrawElements(4,12,5121,*)"), recorder.named("glDrawElements"));
		assertArrayEquals(new short[] {10, -10, 10, -40, 30, -40, 30, -10}, Arrays.copyOf(recorder.vertices.get(0), 8));
		assertTrue(recorder.calls.contains("glBindTexture(3553,7)"));

		batch.addTexRect(gl, 8, 0, 0, 16, 16, 0f, 0f, 1f, 1f);
		batch.flush(gl);
		assertEquals("a new texture flushes the last one's quads", 3, recorder.named("glDrawElements").size());
		// Three flushes: the colour quads, texture 7's quad when texture 8 arrives, then texture
		// 8's quad.
		assertEquals(3, batch.flushCount);
		batch.flush(gl);
		assertEquals("an empty batch draws nothing", 3, recorder.named("glDrawElements").size());

		batch.reset(gl);
		recorder.calls.clear();
		batch.addColorRect(gl, 0, 0, 5, 5);
		// 32886 is GL_COLOR_ARRAY.
		assertTrue("after a reset colour rects turn the colour array on", recorder.calls.contains("glEnableClientState(32886)"));
		batch.bindTexture(gl, 9);
		recorder.calls.clear();
		batch.addColorRect(gl, 0, 0, 5, 5);
		assertTrue("a bound texture is turned off for colour rects", recorder.calls.contains("glDisable(3553)"));
	}

	@Test
	public void rotatedAndIndexedQuadsPlaceTheirCorners() {
		// A 10 by 20 quad at (100,100) turned 90 degrees spans x from 100 to 80 and y from -100 to
		// -110.
		batch.addTexRotated(gl, 1, 100, 100, 0, 0, 10, 20, 0f, 0f, 1f, 1f, 0, 90, 1f, 1f);
		// This quad has zero width; each flush draws six indices, so it adds nothing.
		batch.addTexRotated(gl, 1, 0, 0, 0, 0, 0, 20, 0f, 0f, 1f, 1f, 0, 0, 1f, 1f);
		batch.flush(gl);
		assertArrayEquals(new short[] {100, -100, 80, -100, 80, -110, 100, -110}, Arrays.copyOf(recorder.vertices.get(0), 8));

		// Two triangles over six points; the quad comes out as its four distinct corners, with y
		// not negated.
		batch.addTexIndexed(gl, 2, new int[] {0, 0, 0, 8, 8, 8, 0, 0, 8, 0, 0, 0}, new float[12]);
		batch.flush(gl);
		assertArrayEquals(new short[] {0, 0, 0, 8, 8, 8, 8, 0}, Arrays.copyOf(recorder.vertices.get(1), 8));
		assertEquals(Arrays.asList("glDrawElements(4,6,5121,*)", "glDrawElements(4,6,5121,*)"), recorder.named("glDrawElements"));
	}

	@Test
	public void blendsColoursAndTransformsChangeStateOnlyWhenTheyChange() {
		batch.setBlend(gl, 0);
		batch.setBlend(gl, 0);
		batch.setBlend(gl, 1);
		batch.setBlend(gl, 3);
		batch.setBlend(gl, 2);
		// 770 is GL_SRC_ALPHA, 771 is GL_ONE_MINUS_SRC_ALPHA and 1 is GL_ONE; the repeated mode 0
		// call and the mode 3 call issue no glBlendFunc.
		assertEquals(Arrays.asList("glBlendFunc(770,771)", "glBlendFunc(770,1)", "glBlendFunc(1,771)"), recorder.named("glBlendFunc"));
		batch.setColor(gl, 255, 0, 0, 255);
		batch.setColor(gl, 255, 0, 0, 255);
		assertEquals(Arrays.asList("glColor4f(1.0,0.0,0.0,1.0)"), recorder.named("glColor4f"));
		// The first three arguments are percentages, so 150 gives a 1.5 scale; the next two become
		// the translation.
		batch.setTransform(gl, 150, 100, 100, 5, 6, 0);
		batch.setTransform(gl, 150, 100, 100, 5, 6, 0);
		assertEquals(Arrays.asList("glScalef(1.5,1.0,1.0)"), recorder.named("glScalef"));
		assertTrue(recorder.calls.contains("glTranslatef(5.0,6.0,0.0)"));
		// A different transform pops the one before it; popTransforms pops the last one.
		batch.setTransform(gl, 100, 100, 100, 0, 0, 0);
		assertEquals("a new transform replaces the last", 1, recorder.named("glPopMatrix").size());
		batch.popTransforms(gl);
		assertEquals(2, recorder.named("glPopMatrix").size());
	}

	@Test
	public void offscreenRendererSetsUpDrawsAndReleasesItsFramebuffer() {
		final OffscreenRenderer renderer = new OffscreenRenderer();
		assertTrue(renderer.setup(gl, 400, 300));
		// 36160 is GL_FRAMEBUFFER_OES; id 2 means one glGen call ran before the framebuffer's.
		assertTrue(recorder.calls.contains("glBindFramebufferOES(36160,2)"));
		renderer.bindFramebuffer(gl);
		renderer.unbindFramebuffer(gl);
		renderer.drawTexture(gl, 0, 0, 400, 300);
		assertEquals(1, recorder.named("glDrawElements").size());
		renderer.release(gl);
		assertEquals(1, recorder.named("glDeleteFramebuffersOES").size());
		assertEquals(1, recorder.named("glDeleteTextures").size());
		assertTrue(renderer.setup(gl, 800, 480));
		renderer.drawTexture(gl, 0, 0, 800, 480);
		// Index 4 is the third vertex's u, and 0.78125 is 800 / 1024.
		assertEquals("a wider surface gets a wider texture", 0.78125f, recorder.texCoords.get(recorder.texCoords.size() - 1)[4], 0f);

		final RecordingGl plain = new RecordingGl();
		// Without the framebuffer object extension, setup fails and a later bind sends nothing.
		plain.extensions = "GL_OES_other";
		final OffscreenRenderer unsupported = new OffscreenRenderer();
		assertFalse(unsupported.setup(plain.gl(), 400, 300));
		unsupported.bindFramebuffer(plain.gl());
		assertTrue(plain.named("glBindFramebufferOES").isEmpty());
	}

	@Test
	public void stringTextureDrawsLinesAndUploadsThem() {
		final StringTexture text = new StringTexture();
		assertEquals(512, text.getWidth());
		text.uploadTexture(gl);
		assertEquals(1, text.getTextureId());
		final RectF first = text.drawText("Hello", 20, 255, 255, 255, 255);
		final RectF second = text.drawText("World", 20, 255, 255, 255, 255);
		assertNotNull(first);
		assertEquals(first.bottom, second.top, 0f);
		text.uploadTexture(gl);
		text.uploadTexture(gl);
		// Three uploads give two binds: one for the first upload, one after new lines were drawn,
		// and none when nothing is new.
		assertEquals("only new lines are uploaded again", 1, recorder.named("glBindTexture").size() - 1);
		// At 512 no line fits, so drawText returns null.
		text.cursorY = 512;
		assertNull(text.drawText("full", 20, 0, 0, 0, 255));
		text.releaseTexture(gl);
		assertEquals(0, text.getTextureId());
		assertEquals(0, text.getHeight());
	}
}
