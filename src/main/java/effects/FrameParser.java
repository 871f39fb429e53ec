/*
 * Reads a chunk directory from a byte buffer into the parser's frame list and data slot. A 16-bit
 * little-endian chunk count is followed, at a_offset + 2, by one 16-byte entry per chunk with
 * offset, length and type, each XOR-ed with a FormatConstants key and the entry index. Frame
 * chunks become ChunkRecord objects, a data chunk is copied, and other types are skipped. Any
 * exception returns false.
 */
package effects;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FrameParser extends SectionParser {
	@Override
	public boolean parseBuffer(AppState a_appState, int a_offset, ByteBuffer a_buffer) {
		boolean v_ok = false;

		try {
			clear(a_appState);
			if (a_buffer == null) {
				return false;
			}
			int v_chunkCount = (0xFF & a_buffer.get()) | ((0xFF & a_buffer.get()) << 8);
			v_chunkCount ^= FormatConstants.chunkCountKey;

			for (int i = 0; i < v_chunkCount; i++) {
				((Buffer) a_buffer).position(a_offset + (i << 4) + 2);
				int v_payloadOffset = (0xFF & a_buffer.get()) | ((0xFF & a_buffer.get()) << 8) | ((0xFF & a_buffer.get()) << 16) | ((0xFF & a_buffer.get()) << 24);
				v_payloadOffset ^= i ^ FormatConstants.chunkOffsetKey;
				// Stored offsets count from the end of the directory: with 3 chunks the directory
				// spans 2 + 48 = 50 bytes, so a stored offset of 10 lands at a_offset + 60.
				v_payloadOffset = a_offset + ((v_chunkCount << 4) + 2) + v_payloadOffset;

				int v_payloadLength = (0xFF & a_buffer.get()) | ((0xFF & a_buffer.get()) << 8) | ((0xFF & a_buffer.get()) << 16) | ((0xFF & a_buffer.get()) << 24);
				v_payloadLength ^= i ^ FormatConstants.chunkLengthKey;

				int v_chunkType = ((0xFF & a_buffer.get()) << 24) | ((0xFF & a_buffer.get()) << 16) | ((0xFF & a_buffer.get()) << 8) | (0xFF & a_buffer.get());
				v_chunkType ^= i ^ FormatConstants.chunkTypeKey;

				((Buffer) a_buffer).position(v_payloadOffset);
				if (FormatConstants.frameChunkType == v_chunkType) {
					ChunkRecord v_frame = new ChunkRecord();
					int v_width = ((0xFF & a_buffer.get()) << 8) | (0xFF & a_buffer.get());
					v_width = v_width ^ (i ^ FormatConstants.frameWidthKey);
					int v_height = ((0xFF & a_buffer.get()) << 8) | (0xFF & a_buffer.get());
					v_height = v_height ^ (i ^ FormatConstants.frameHeightKey);
					// The first 4 payload bytes hold width and height, so the remaining bytes are
					// read from the backing array. A load failure returns false but keeps frames
					// already added.
					if (!v_frame.load(a_appState.gl, a_buffer.array(), a_buffer.arrayOffset() + a_buffer.position(), v_payloadLength - 4, true)) {
						return false;
					}
					this.frames.add(v_frame);
				} else if (FormatConstants.dataChunkType == v_chunkType) {
					if (v_payloadLength <= 0) {
						return false;
					}
					// Each data chunk replaces data[0], so only the last one is kept.
					this.data[0] = null;
					this.data[0] = new byte[v_payloadLength];
					a_buffer.get(this.data[0], 0, v_payloadLength);
				}
			}

			v_ok = true;
		} catch (Exception ex) {
			v_ok = false;
		}
		return v_ok;
	}
}
