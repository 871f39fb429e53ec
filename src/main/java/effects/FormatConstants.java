package effects;

/**
 * Build switches and the .pac chunk layout. Chunk types are three-letter tags read big-endian
 * with a zero last byte, as PacLoader writes its tags; the XOR keys are 0, so fields are stored
 * plain.
 */
public final class FormatConstants {
	/** Whether BaseApplication creates the native engine. */
	public static final boolean ENABLED = true;
	/** First argument of the engine's constructor. */
	public static final int ENGINE_PATH = 0;
	/** Sound buffers hold raw PCM; false means each starts with a 44-byte WAV header. */
	public static final boolean rawSoundData = false;

	/** "png" */
	public static final int frameChunkType = 0x706E6700;
	/** "bin" */
	public static final int dataChunkType = 0x62696E00;

	/**
	 * Every key below is 0, so these fields are read as stored. Changing one changes how each
	 * stored field of that kind is read.
	 */
	public static final int chunkCountKey = 0;
	public static final int chunkOffsetKey = 0;
	public static final int chunkLengthKey = 0;
	public static final int chunkTypeKey = 0;
	public static final int frameWidthKey = 0;
	public static final int frameHeightKey = 0;
}
