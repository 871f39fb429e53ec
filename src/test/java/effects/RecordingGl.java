/*
 * Implements GL10 and GL11ExtensionPack through a dynamic proxy that records each call as text and
 * copies the vertex and texture coordinate buffers, so tests can check drawing without a device.
 * It also hands out ids for glGen calls and answers the few queries the drawing code makes.
 */
package effects;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/** A GL that records its calls, for code that draws on a device this machine lacks. */
final class RecordingGl implements InvocationHandler {
	final List<String> calls = new ArrayList<>();
	/** What each glVertexPointer call handed over. */
	final List<short[]> vertices = new ArrayList<>();
	/** What each glTexCoordPointer call handed over. */
	final List<float[]> texCoords = new ArrayList<>();
	String extensions = "GL_OES_framebuffer_object";
	private int nextId = 1;

	GL10 gl() {
		// All proxies made here share this handler, so calls through any of them land in the same
		// lists.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class, GL11ExtensionPack.class}, this);
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) {
		final String name = method.getName();
		final StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; args != null && i < args.length; i++) {
			// Numbers and booleans print as values and other arguments as *, as in
			// glDrawElements(4,6,5121,*).
			call.append(i > 0 ? "," : "").append(args[i] instanceof Number || args[i] instanceof Boolean ? args[i] : "*");
		}
		calls.add(call.append(')').toString());
		// Takes the (n, ids, offset) form and writes one id at the offset per call, counting from
		// 1.
		if (name.startsWith("glGen")) ((int[]) args[1])[(Integer) args[2]] = nextId++;
		if (name.equals("glVertexPointer")) {
			// Reading a duplicate leaves the caller's buffer position unchanged.
			final short[] copy = new short[((Buffer) args[3]).remaining()];
			((ShortBuffer) args[3]).duplicate().get(copy);
			vertices.add(copy);
		}
		if (name.equals("glTexCoordPointer")) {
			final float[] copy = new float[((Buffer) args[3]).remaining()];
			((FloatBuffer) args[3]).duplicate().get(copy);
			texCoords.add(copy);
		}
		// Every glGetString call gets the extension string, which a test can change.
		if (name.equals("glGetString")) return extensions;
		if (name.equals("glCheckFramebufferStatusOES")) return GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES;
		if (method.getReturnType() == int.class) return 0;
		if (method.getReturnType() == boolean.class) return false;
		return null;
	}

	/** The calls whose text starts with prefix, in order. */
	List<String> named(final String prefix) {
		final List<String> found = new ArrayList<>();
		for (final String call : calls) if (call.startsWith(prefix)) found.add(call);
		return found;
	}
}
