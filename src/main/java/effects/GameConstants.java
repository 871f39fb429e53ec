package effects;

import java.nio.ByteBuffer;

/**
 * The buffer is direct, so native code can reach its 16 bytes.
 */
public final class GameConstants {
	/** Buffer handed to the engine; it holds no key material. */
	public static final ByteBuffer ENGINE_KEY = ByteBuffer.allocateDirect(16);
}
