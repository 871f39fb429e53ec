/*
 * Tests the .pac reader, its section and frame parsers, and the sound manager, each against the
 * AppState of a Primary launched under Robolectric. The pac helper builds containers in memory so
 * a test picks each block's tag and bytes, and a pac passed as a block makes a nested container.
 * Textures are checked through RecordingGl and sound output through the AudioTrack shadow's data
 * listener.
 */
package effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldetro.apk.Primary;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
	private static final byte[] TABLE = {1, 0, 100, 0, 0, 0, 5, 0, 7, 0};
	private AppState state;
	private byte[] png;

	@Before
	public void launch() throws Exception {
		Robolectric.buildActivity(Primary.class).setup();
		state = AppContext.getState();
		// The stub store's image; frames and sections decoded from it are expected to be 24 pixels
		// wide.
		png = Files.readAllBytes(Paths.get("stubs/store/files/fighter.png"));
	}

	/** A .pac: the entry count, 16-byte entries (offset, size, tag) and the blocks. */
	static byte[] pac(final Object... tagsAndBlocks) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Arguments pair up as tag then block; the count goes out as its low byte followed by 0.
		final int count = tagsAndBlocks.length / 2;
		out.write(count);
		out.write(0);
		// Offsets count from the start of the block area: pac("act", TABLE, "bin", TABLE) gives
		// entries (0, 10) and (10, 10), with the blocks starting after 2 + 2 * 16 = 34 bytes.
		int offset = 0;
		for (int i = 0; i < count; i++) {
			final int size = ((byte[]) tagsAndBlocks[2 * i + 1]).length;
			out.writeBytes(ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(offset).putInt(size).array());
			// Offset, size, tag and 5 zero bytes add up to 16 bytes only for 3-character tags.
			out.writeBytes(((String) tagsAndBlocks[2 * i]).getBytes());
			out.writeBytes(new byte[5]);
			offset += size;
		}
		for (int i = 0; i < count; i++) out.writeBytes((byte[]) tagsAndBlocks[2 * i + 1]);
		return out.toByteArray();
	}

	@Test
	public void loadReadsAPacFromTheAssets() {
		final PacLoader loader = new PacLoader();
		// The failed load that follows leaves zero chunks, so a failure drops what an earlier load
		// held.
		assertTrue(loader.load(state, "test", 0, 0));
		assertEquals(2, loader.getFrameWidth(0));
		assertEquals(3, loader.getFrameHeight(0));
		assertEquals(1, loader.getChunkCount());
		assertEquals(10, loader.getImage(0).length);
		assertFalse(loader.load(state, "missing", 0, 0));
		assertEquals(0, loader.getChunkCount());
		assertFalse(loader.load(state, null, 0, 0));
	}

	@Test
	public void theModeSelectsWhichBlockIsATableAndTheFilterSkipsBlocks() {
		final byte[] data = pac("act", TABLE, "bin", TABLE, "cnv", TABLE, "dac", TABLE, "xyz", TABLE);
		final PacLoader loader = new PacLoader();
		// At mode 1, chunk 1 is taken as the table and stays empty while chunks 0, 2 and 3 keep
		// their bytes; at mode 0, chunk 0 is the empty one.
		assertTrue(loader.parse(state, data, 1, 0));
		assertArrayEquals(new int[] {100}, loader.offsets);
		assertArrayEquals(new int[] {5}, loader.sizes);
		assertArrayEquals(new int[] {7}, loader.delays);
		assertNull(loader.getChunk(1));
		assertArrayEquals(TABLE, loader.getChunk(0));
		assertArrayEquals(TABLE, loader.getChunk(2));
		assertArrayEquals(TABLE, loader.getChunk(3));

		assertTrue(loader.parse(state, data, 0, 0));
		assertArrayEquals("the cnv table is read at mode 0", TABLE, loader.getChunk(1));
		assertNull(loader.getChunk(0));

		assertTrue(loader.parse(state, data, 9, 2 | 4 | 8 | 16));
		for (int i = 0; i < 4; i++) assertNull(loader.getChunk(i));
	}

	@Test
	public void aTableThatFailsClearsWhatWasLoaded() {
		final PacLoader loader = new PacLoader();
		// A 2-byte "act" block fails as a table at mode 1, and the whole parse then returns false
		// and resets the chunks, images and table arrays.
		assertFalse(loader.parse(state, pac("wav", TABLE, "act", new byte[] {5, 0}), 1, 0));
		assertEquals(0, loader.getChunkCount());
		assertNull(loader.getImage(0));
		assertNull(loader.offsets);
		assertFalse(loader.parse(state, null, 0, 0));
	}

	@Test
	public void framesAndTheSprSectionDecodeTheirImagesIntoTextures() {
		final RecordingGl recorder = new RecordingGl();
		state.gl = recorder.gl();
		final byte[] bin = {1, 2, 3};
		final PacLoader loader = new PacLoader();
		// The "spr" block is itself a container holding an image and a "bin" block, so two images
		// are decoded and two textures made; clear deletes both.
		assertTrue(loader.parse(state, pac("png", png, "spr", pac("png", png, "bin", bin), "wav", new byte[50]), 0, 0));
		assertEquals(24, loader.getFrameWidth(0));
		assertEquals(1, loader.getFrameWidth(1));
		assertEquals(0, loader.getFrameDelay(0));
		assertEquals(24, loader.getSection().getHeight(0));
		assertArrayEquals(bin, loader.getSection().getData());
		assertEquals(2, recorder.named("glGenTextures").size());
		loader.clear(state);
		assertEquals(2, recorder.named("glDeleteTextures").size());
		assertNull(loader.getSection());

		assertTrue(loader.parse(state, pac("png", png), 0, 1));
		assertEquals("filter bit 1 skips frames", 1, loader.getFrameWidth(0));
	}

	@Test
	public void sectionAndFrameParsersReadTheirLayouts() {
		final byte[] section = pac("png", png, "bin", new byte[] {9});
		final byte[] shifted = new byte[section.length + 3];
		System.arraycopy(section, 0, shifted, 3, section.length);
		final SectionParser parser = new SectionParser();
		assertTrue(parser.parseBytes(state, 3, shifted));
		assertEquals(24, parser.getWidth(0));
		assertEquals(1, parser.getWidth(1));
		assertArrayEquals(new byte[] {9}, parser.getData());
		assertFalse(parser.parseBytes(state, 0, null));
		assertFalse(parser.parseBuffer(state, 0, ByteBuffer.wrap(section)));

		final ByteBuffer frame = ByteBuffer.allocate(4 + png.length).putShort((short) 24).putShort((short) 24).put(png);
		final byte[] frames = pac("png", frame.array(), "bin", new byte[] {4, 5});
		// FrameParser's header fields are masked with the chunk index.
		frames[2 + 16] ^= 1;
		frames[2 + 16 + 4] ^= 1;
		frames[2 + 16 + 11] ^= 1;
		final FrameParser frameParser = new FrameParser();
		assertTrue(frameParser.parseBuffer(state, 0, ByteBuffer.wrap(frames)));
		assertEquals(24, frameParser.getWidth(0));
		assertArrayEquals(new byte[] {4, 5}, frameParser.getData());
		assertFalse("an empty data chunk fails", frameParser.parseBuffer(state, 0, ByteBuffer.wrap(pac("bin", new byte[0]))));
	}

	@Test
	public void soundsPlayThroughThePoolAndTheTrackThreads() throws Exception {
		final SoundManager sound = SoundManager.getInstance();
		// "tone" loads into slot 0; the plays of slots 4 and -1 are expected to return without
		// throwing.
		assertEquals(0, sound.loadSound(state.context, "tone"));
		assertEquals(-1, sound.loadSound(state.context, "missing"));
		sound.playPoolSound(0, 1f);
		sound.playPoolSound(4, 1f);
		sound.playPoolSound(-1, 1f);

		final List<byte[]> written = new ArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> written.add(bytes));
		// A 44-byte header plus 6 sample bytes, the first marked 42 so the written data shows
		// where reading began.
		final byte[] wav = new byte[50];
		wav[44] = 42;
		assertEquals(1, sound.addSoundBuffer(state.context, wav));
		sound.playBuffer(3, 1f);
		sound.playBuffer(0, 0.5f);
		// Waits until data has been written and track 0 has cleared its busy flag, so the checks
		// see a finished playback.
		Screens.waitFor(() -> !written.isEmpty() && sound.trackBusy[0] == 0);
		assertEquals("the 44-byte header is skipped", 6, written.get(0).length);
		assertEquals(42, written.get(0)[0]);
		sound.release();
		assertNull(sound.tracks);
	}
}
