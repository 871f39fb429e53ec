/*
 * Tracks up to ten touch points in parallel arrays indexed by slot, where keys holds each slot's
 * touch id and -1 marks a free slot. update finds the slot by id or takes the first free one, then
 * records the position, the motion since the last update and the offset from the press point.
 * release frees one slot, and reset frees them all.
 */
package effects;

/**
 * 10 个并发触摸槽位数据表。
 * 使用结构体数组布局，每个槽位记录该触点的坐标、状态和 ID。
 */
public class SlotTable {

    /** 按下时 X 坐标 */
    int[] startX;
    /** 按下时 Y 坐标 */
    int[] startY;

    /** 模式标记 */
    int[] active;

    /** 槽位对应的触摸 ID，-1 表示空闲 */
    int[] keys;

    /** 相对按下位置的位移 */
    int[] deltaX;
    int[] deltaY;

    /** 上次 X */
    int[] prevX;

    /** 上次 Y */
    int[] prevY;

    /** 是否触摸/活跃标记 */
    int[] touched;

    /** 相对上次的 dx */
    int[] dx;

    /** 相对上次的 dy */
    int[] dy;

    /** 当前坐标 */
    int[] x;
    int[] y;

    public SlotTable() {
        startX = new int[10];
        startY = new int[10];
        active = new int[10];
        keys = new int[10];
        deltaX = new int[10];
        deltaY = new int[10];
        prevX = new int[10];
        prevY = new int[10];
        touched = new int[10];
        dx = new int[10];
        dy = new int[10];
        x = new int[10];
        y = new int[10];
        reset();
    }

    /**
     * 查找首个空槽（keys == -1 表示空闲）。
     */
    int findFree() {
        // Returns the lowest free slot, or -1 when all ten are taken.
        int result = -1;
        int i = 0;
        while (true) {
            if (i >= 10) break;
            if (keys[i] == -1) {
                result = i;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * 按触摸 ID 查找槽位索引。
     */
    int findById(int id) {
        // An id of -1 matches the first free slot, because free slots store -1.
        int result = -1;
        int i = 0;
        while (true) {
            if (i >= 10) break;
            if (id == keys[i]) {
                result = i;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * 重置所有槽位为初始值。
     */
    void reset() {
        // Only positions, flags and keys are cleared here. Start positions keep their old values
        // until an update with a nonzero flag, and the previous and delta arrays keep theirs until
        // the next update.
        for (int i = 0; i < 10; i++) {
            x[i] = 0;
            y[i] = 0;
            touched[i] = 0;
            active[i] = 0;
            keys[i] = -1;
        }
    }

    /**
     * 释放指定触摸 ID 的槽位。
     */
    void release(int id) {
        int slot = findById(id);
        if (slot >= 0) {
            startX[slot] = 0;
            startY[slot] = 0;
            x[slot] = 0;
            y[slot] = 0;
            touched[slot] = 0;
            active[slot] = 0;
            keys[slot] = -1;
        }
    }

    /**
     * 更新触摸槽位数据。
     */
    void update(int px, int py, int flag, int id) {
        int slot = findById(id);
        if (slot < 0) {
            slot = findFree();
            // When all ten slots are in use, the update for a new id is dropped without any
            // signal.
            if (slot < 0) return;
        }
        // A nonzero flag starts a new press: start and previous both become the given point, so
        // dx, dy, deltaX and deltaY all come out 0.
        if (flag != 0) {
            startX[slot] = px;
            startY[slot] = py;
            prevX[slot] = startX[slot];
            prevY[slot] = startY[slot];
        } else {
            prevX[slot] = x[slot];
            prevY[slot] = y[slot];
        }
        x[slot] = px;
        y[slot] = py;
        // For example, a press at (100, 200) with flag 1 followed by an update to (110, 190) with
        // flag 0 gives dx and deltaX of 10, and dy and deltaY of -10.
        dx[slot] = x[slot] - prevX[slot];
        dy[slot] = y[slot] - prevY[slot];
        deltaX[slot] = x[slot] - startX[slot];
        deltaY[slot] = y[slot] - startY[slot];
        touched[slot] = 1;
        keys[slot] = id;
        // active copies the latest flag, so a later update with flag 0 clears it.
        active[slot] = flag;
    }

    /** 检查指定触摸 ID 的模式标记是否非零。 */
    boolean isActive(int id) {
        int idx = findById(id);
        return idx >= 0 && active[idx] != 0;
    }

    /** 获取指定触摸 ID 的 X 坐标。 */
    int getX(int id) {
        int slot = findById(id);
        // An unknown id reads as 0, the same value a released slot holds.
        return slot < 0 ? 0 : x[slot];
    }

    /**
     * 清除所有槽位的模式标记（仅将 active 归零）。
     */
    void clearModes() {
        for (int i = 0; i < 10; i++) {
            active[i] = 0;
        }
    }

    /** 获取指定触摸 ID 的 Y 坐标。 */
    int getY(int id) {
        int slot = findById(id);
        return slot < 0 ? 0 : y[slot];
    }
}
