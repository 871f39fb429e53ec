/*
 * Loads a .pac asset and splits it up by walking a table of 16-byte entries, each giving a block's
 * offset, size and 4-byte tag. dispatchChunk routes each block by its tag into one of several
 * places: a raw copy in one of four chunk slots, the offsets, sizes and delays tables built by
 * parseBinary, ChunkRecord frames built with state.gl, a nested SectionParser, or the images
 * array. load and parse both call clear first, and a failed table parse calls clear again, so a
 * failed parse leaves nothing loaded.
 */
package effects;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * PAC 资源加载器。
 * 从 APK assets 读取 .pac 文件，按条目表把各数据块分发到对应的缓冲区。
 */
public class PacLoader {

    /** 原始分组数据块 (4 个缓冲槽位) */
    protected final byte[][] chunks = new byte[4][];

    /** images 中已存入的数量 */
    protected int chunkCount = 0;

    /** 帧记录列表 */
    protected final ArrayList frames = new ArrayList();

    /** 解析表时的无符号字节副本 */
    public short[] rawBytes = null;

    /** 数据块偏移查表 */
    public int[] offsets = null;

    /** 数据块尺寸查表 */
    public int[] sizes = null;

    /** 帧延迟时间查表 */
    public int[] delays = null;

    /** 图像数据存储区 */
    protected final byte[][] images = new byte[20][];

    /** 嵌入式段落解析器 */
    protected SectionParser extra = null;

    /** 当前 PAC 名称 */
    protected String name;

    /**
     * Parses a block as a table: a 2-byte count, then 8 bytes per entry holding a 4-byte offset, a
     * 2-byte size and a 2-byte delay, all little-endian. It returns false on any exception, such
     * as a count larger than the block can hold.
     */
    private boolean parseBinary(int channel, byte[] data, int offset, int size) {
        String chanName = channel == 1 ? "ACT" : channel == 2 ? "BIN" : channel == 3 ? "CNV" : "DAC";
        Log.e("BIN_CNV " + (name != null ? name : ""), chanName);

        // The previous table is dropped first, so only the table from the most recently parsed
        // block is kept.
        rawBytes = null;
        offsets = null;
        sizes = null;
        delays = null;
        try {
            // Bytes are widened to the range 0 to 255 so the shifts below build unsigned fields
            // instead of sign-extending.
            rawBytes = new short[size];
            for (int i = 0; i < size; i++) {
                rawBytes[i] = (short) (data[offset + i] & 255);
            }
            int entryCount = (rawBytes[1] << 8) | rawBytes[0];
            offsets = new int[entryCount];
            sizes = new int[entryCount];
            delays = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                // Entries start after the 2-byte count. For example, entry 1 has base 10, with its
                // offset in bytes 10 to 13, its size in bytes 14 and 15, and its delay in bytes 16
                // and 17.
                int base = 2 + i * 8;
                offsets[i] = (rawBytes[base + 3] << 24) | (rawBytes[base + 2] << 16)
                           | (rawBytes[base + 1] << 8)   |  rawBytes[base + 0];
                base += 4;
                sizes[i] = (rawBytes[base + 1] << 8) | rawBytes[base + 0];
                base += 2;
                delays[i] = (rawBytes[base + 1] << 8) | rawBytes[base + 0];
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For each tagged block, the matching bit in filter skips it entirely. When mode selects that
     * block's slot it is parsed as a table; otherwise its bytes are copied into the chunks slot.
     * Note that the third tag stores into chunks[0] and tests mode against 0.
     */
    private boolean dispatchChunk(AppState state, byte[] sourceData, int offset, int size, int tag, int mode, int filter) {
        // Each case tests its own filter bit first: 1 for frames, 2, 4, 8 and 16 for the chunk
        // slots, and 32 for the section. The images tag has no filter bit. Unknown tags are
        // ignored, and only a failed table parse returns false.
        switch (tag) {
            case 1633907712:
                if ((filter & 2) == 0) {
                    if (mode != 1) {
                        // The slot is replaced, so when a tag appears more than once only its last
                        // block is kept.
                        chunks[1] = null;
                        chunks[1] = new byte[size];
                        System.arraycopy(sourceData, offset, chunks[1], 0, size);
                    } else if (!parseBinary(1, sourceData, offset, size)) {
                        // A failed table parse wipes everything loaded so far, and returning false
                        // stops the loop in parse.
                        clear(state);
                        return false;
                    }
                }
                return true;
            case FormatConstants.dataChunkType:
                if ((filter & 4) == 0) {
                    if (mode != 2) {
                        chunks[2] = null;
                        chunks[2] = new byte[size];
                        System.arraycopy(sourceData, offset, chunks[2], 0, size);
                    } else if (!parseBinary(2, sourceData, offset, size)) {
                        clear(state);
                        return false;
                    }
                }
                return true;
            case 1668183552:
                if ((filter & 8) == 0) {
                    if (mode != 0) {
                        chunks[0] = null;
                        chunks[0] = new byte[size];
                        System.arraycopy(sourceData, offset, chunks[0], 0, size);
                    } else if (!parseBinary(3, sourceData, offset, size)) {
                        clear(state);
                        return false;
                    }
                }
                return true;
            case 1684103936:
                if ((filter & 16) == 0) {
                    if (mode != 3) {
                        chunks[3] = null;
                        chunks[3] = new byte[size];
                        System.arraycopy(sourceData, offset, chunks[3], 0, size);
                    } else if (!parseBinary(4, sourceData, offset, size)) {
                        clear(state);
                        return false;
                    }
                }
                return true;
            default:
                return true;
            case FormatConstants.frameChunkType:
                if ((filter & 1) == 0) {
                    ChunkRecord entry = new ChunkRecord();
                    // 无论解码是否成功都加入列表
                    entry.load(state.gl, sourceData, offset, size, true);
                    frames.add(entry);
                }
                return true;
            case 1936749056:
                if ((filter & 32) == 0) {
                    // Any earlier section is released before the new one is built, so its frame
                    // records are released through state.gl.
                    if (extra != null) {
                        extra.release(state);
                        extra = null;
                    }
                    // A zero-size block leaves extra null. The nested parser receives the whole
                    // buffer and the block offset, and reads its own entry table starting at that
                    // offset.
                    if (size > 0) {
                        extra = new SectionParser();
                        extra.parseBytes(state, offset, sourceData);
                    }
                }
                return true;
            case 2002875904:
                // Blocks with this tag fill images in order, and chunkCount counts them; clear
                // resets the count to 0.
                images[chunkCount] = null;
                images[chunkCount] = new byte[size];
                if (images[chunkCount] != null) {
                    System.arraycopy(sourceData, offset, images[chunkCount], 0, size);
                    chunkCount++;
                }
                return true;
        }
    }

    public int getChunkCount() { return chunkCount; }

    public int getFrameDelay(int idx) {
        int result = 0;
        if (idx >= 0 && idx < frames.size()) {
            ChunkRecord entry = (ChunkRecord) frames.get(idx);
            if (entry != null) result = entry.getDuration();
        }
        return result;
    }

    public SectionParser getSection() { return extra; }

    /**
     * Releases each frame record with state.gl, so state and its gl must still be usable when this
     * runs. name is left unchanged.
     */
    public void clear(AppState state) {
        rawBytes = null;
        offsets = null;
        sizes = null;
        delays = null;
        if (extra != null) {
            extra.release(state);
            extra = null;
        }
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = null;
        }
        for (int i = 0; i < frames.size(); i++) {
            ((ChunkRecord) frames.get(i)).release(state.gl);
        }
        frames.clear();
        chunkCount = 0;
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    /**
     * 从 assets 加载并解析指定 PAC 文件。
     */
    public boolean load(AppState state, String assetName, int mode, int filter) {
        // name is set before clear and clear does not touch it, so name holds the last requested
        // asset even when loading fails.
        name = assetName;
        // 以异常形式打印当前调用栈
        if (name != null && name.startsWith("back") && !name.contains("obj")) {
            try {
                throw new RuntimeException("BACK loaded " + name + " " + Constants.logTag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean result = false;
        clear(state);
        if (assetName != null && assetName.length() > 0) {
            try {
                // The asset is opened as assetName plus .pac, so back01 opens back01.pac. An
                // IOException leaves result false.
                InputStream in = state.context.getAssets().open(assetName + ".pac");
                byte[] buffer = AppContext.readAll(in);
                result = parse(state, buffer, mode, filter);
            } catch (IOException e) {
                // 读取失败，返回 false
            }
        }
        return result;
    }

    /**
     * 解析 PAC 二进制缓冲区。
     */
    public boolean parse(AppState state, byte[] buffer, int mode, int filter) {
        // Clearing here as well lets parse be called directly on a buffer without going through
        // load.
        clear(state);
        if (buffer == null) return false;

        // The header is a little-endian entry count, and each entry takes 16 bytes starting at
        // offset 2.
        int entryCount = (buffer[0] & 255) | ((buffer[1] & 255) << 8);
        for (int i = 0; i < entryCount; i++) {
            int entryOffset = 2 + (i << 4);
            int size = (buffer[entryOffset + 4] & 255) | ((buffer[entryOffset + 5] & 255) << 8)
                     | ((buffer[entryOffset + 6] & 255) << 16) | ((buffer[entryOffset + 7] & 255) << 24);
            // Block offsets are relative to the end of the table. With 3 entries the table ends at
            // 2 + 48 = 50, so a stored offset of 10 points to byte 60.
            int dataOffset = (entryCount << 4) + 2
                          + ((buffer[entryOffset + 0] & 255) | ((buffer[entryOffset + 1] & 255) << 8)
                           | ((buffer[entryOffset + 2] & 255) << 16) | ((buffer[entryOffset + 3] & 255) << 24));
            // The tag is read big-endian from entry bytes 8 to 11, unlike the little-endian offset
            // and size. Bytes 12 to 15 are never read.
            int typeHint = (buffer[entryOffset + 8] & 255) << 24 | (buffer[entryOffset + 9] & 255) << 16
                        | (buffer[entryOffset + 10] & 255) << 8 | buffer[entryOffset + 11] & 255;
            // Stops at the first failing block; dispatchChunk has already cleared everything
            // loaded before it.
            if (!dispatchChunk(state, buffer, dataOffset, size, typeHint, mode, filter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取加载的图像数据。
     */
    public byte[] getImage(int idx) { return images[idx]; }

    /**
     * 获取指定帧索引的渲染宽度，索引无效时返回 1。
     */
    public int getFrameWidth(int index) {
        int result = 1;
        if (index >= 0 && index < frames.size()) {
            ChunkRecord entry = (ChunkRecord) frames.get(index);
            if (entry != null) result = entry.getWidth();
        }
        return result;
    }

    /**
     * Unlike the frame getters, getChunk and getImage do not check the index, and a slot not
     * filled since the last clear returns null.
     */
    public byte[] getChunk(int i) { return chunks[i]; }

    /**
     * 获取指定帧索引的渲染高度，索引无效时返回 1。
     */
    public int getFrameHeight(int index) {
        int result = 1;
        if (index >= 0 && index < frames.size()) {
            ChunkRecord entry = (ChunkRecord) frames.get(index);
            if (entry != null) result = entry.getHeight();
        }
        return result;
    }
}
