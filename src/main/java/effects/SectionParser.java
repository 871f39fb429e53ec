/*
 * Parses a nested block laid out like a PAC file: a 2-byte little-endian count, then 16-byte
 * entries whose offsets are relative to the end of the table. Entries carrying one 3-byte tag
 * become ChunkRecord frames decoded with appState.gl, entries carrying the other are copied into
 * data[0], and entries with any other tag are skipped. parseBytes clears earlier contents first,
 * and release clears and then drops both containers.
 */
package effects;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 嵌入式段落数据解析器。
 * 从 PAC 文件的原始字节流中提取关联的帧 / 元数据。
 */
public class SectionParser {

    /** 帧记录引用列表 */
    protected ArrayList frames = new ArrayList();

    /** 原始数据缓冲 */
    protected byte[][] data = new byte[1][];

    /**
     * 获取指定索引帧的时间持续值。
     * 索引超出范围时返回 0。
     */
    public int getDuration(int index) {
        int result = 0;
        if (index >= 0 && index < frames.size()) {
            ChunkRecord entry = (ChunkRecord) frames.get(index);
            if (entry != null) {
                result = entry.getDuration();
            }
        }
        return result;
    }

    /**
     * 清空所有已加载的段落数据。
     */
    public void clear(AppState appState) {
        // data is tested for null because release sets it to null.
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                data[i] = null;
            }
        }
        // Each frame record is released with appState.gl before the list is emptied.
        for (int i = 0; i < frames.size(); i++) {
            ((ChunkRecord) frames.get(i)).release(appState.gl);
        }
        frames.clear();
    }

    /**
     * 从 NIO 缓冲区解析段落数据。
     * 未实现，始终返回 false。
     */
    public boolean parseBuffer(AppState appState, int offset, ByteBuffer buffer) {
        return false;
    }

    /**
     * 从字节数组解析段落数据。
     * 内部逻辑：
     *  - 读取 PNG 类型标签 (0x70, 0x6E, 0x67) 创建 ChunkRecord
     *  - 读取 bin 类型标签 (0x62, 0x69, 0x6E) 存储原始字节数据
     */
    public boolean parseBytes(AppState appState, int offset, byte[] buffer) {
        try {
            boolean result = true;
            clear(appState);
            if (buffer == null) {
                result = false;
            } else {
                // offset is where this section's table starts inside the larger buffer, so every
                // position below adds it.
                int entryCount = ((buffer[offset] & 255) | ((buffer[1 + offset] & 255) << 8));
                int i = 0;
                while (true) {
                    if (i >= entryCount) {
                        break;
                    }
                    int entryOffset = offset + (i << 4) + 2;
                    int size = (buffer[entryOffset + 4] & 255) | ((buffer[entryOffset + 5] & 255) << 8)
                             | ((buffer[entryOffset + 6] & 255) << 16) | ((buffer[entryOffset + 7] & 255) << 24);
                    // For example, with offset 100 and 2 entries the table ends at 100 + 34 = 134,
                    // so a stored offset of 8 puts the data at 142.
                    int dataOffset = offset + ((entryCount << 4) + 2)
                                  + ((buffer[entryOffset + 0] & 255) | ((buffer[entryOffset + 1] & 255) << 8)
                                   | ((buffer[entryOffset + 2] & 255) << 16) | ((buffer[entryOffset + 3] & 255) << 24));
                    // Only tag bytes 8 to 10 are compared; byte 11 is ignored.
                    if (buffer[entryOffset + 8] == 112 && buffer[entryOffset + 9] == 110 && buffer[entryOffset + 10] == 103) {
                        // PNG 标签 — 创建帧记录并解码
                        ChunkRecord entry = new ChunkRecord();
                        // A failed decode stops the loop and returns false. The failing record is
                        // not added, but frames added earlier stay in the list.
                        if (!entry.load(appState.gl, buffer, dataOffset, size, true)) {
                            // 解码失败 — 返回 false
                            result = false;
                            break;
                        }
                        frames.add(entry);
                    } else if (buffer[entryOffset + 8] == 98 && buffer[entryOffset + 9] == 105 && buffer[entryOffset + 10] == 110) {
                        // bin 标签 — 存储原始字节
                        data[0] = new byte[size];
                        if (data[0] == null) {
                            result = false;
                            break;
                        }
                        // Each matching block replaces data[0], so only the last one is kept.
                        System.arraycopy(buffer, dataOffset, data[0], 0, size);
                    }
                    i++;
                }
            }
            return result;
        } catch (Exception e) {
            // Any exception, such as an entry pointing past the end of the buffer, makes the whole
            // parse return false and leaves any frames already added in place.
            return false;
        }
    }

    /**
     * 返回原始段落数据缓冲。
     */
    public byte[] getData() { return data[0]; }

    /**
     * 获取指定索引帧的渲染宽度。
     * 索引超出范围时返回 1。
     */
    public int getWidth(int index) {
        int result = 1;
        if (index >= 0 && index < frames.size()) {
            ChunkRecord entry = (ChunkRecord) frames.get(index);
            if (entry != null) {
                result = entry.getWidth();
            }
        }
        return result;
    }

    /**
     * 释放段落解析器资源。
     */
    public void release(AppState appState) {
        clear(appState);
        // After this, frames is null, so getDuration, getWidth, getHeight and clear would throw
        // NullPointerException. PacLoader drops its reference right after calling release.
        data = null;
        frames = null;
    }

    /**
     * 获取指定索引帧的渲染高度。
     * 索引超出范围时返回 1。
     */
    public int getHeight(int index) {
        int result = 1;
        if (index >= 0 && index < frames.size()) {
            ChunkRecord entry = (ChunkRecord) frames.get(index);
            if (entry != null) {
                result = entry.getHeight();
            }
        }
        return result;
    }
}
