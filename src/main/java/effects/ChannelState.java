/*
 * Holds one channel's counters and fixed-size int buffers, owned by a GestureTracker. The
 * constructor allocates the arrays once, and reset zeroes them in place so the object can be
 * reused.
 */
package effects;

/**
 * 通道状态：一组计数器与缓冲数组，reset() 将其全部归零。
 */
public class ChannelState {

    // ---- 标量字段 ----

    float level;
    int mode;
    int position;
    int length;
    int rate;
    int depth;
    int offset;
    int index;
    int flag;
    int counter;
    int total;

    // ---- 归属引用 ----

    /** 所属 GestureTracker */
    final GestureTracker source;

    // ---- 缓冲数组 (构造时分配) ----

    /** 长度 2 */
    int[] heads;
    /** 长度 2 */
    int[] tails;
    /** 长度 2 */
    int[] starts;
    /** 长度 2 */
    int[] ends;
    /** 长度 3 */
    int[] flags;
    /** 长度 3 */
    int[] values;
    /** 长度 6 */
    int[] buffer;
    /** 长度 2 */
    int[] steps;

    public ChannelState(GestureTracker tracker) {
        source = tracker;
        heads = new int[2];
        tails = new int[2];
        starts = new int[2];
        ends = new int[2];
        flags = new int[3];
        values = new int[3];
        buffer = new int[6];
        steps = new int[2];
        // reset writes into the arrays, so it must run after they are allocated; if it ran earlier
        // it would throw NullPointerException.
        reset();
    }

    /**
     * Clears every scalar and every array element but keeps the same arrays and the source
     * reference, so anything holding those arrays sees the zeros.
     */
    public void reset() {
        index = 0;
        length = 0;
        position = 0;
        int p;
        for (p = 0; p < 2; p++) { heads[p] = 0; tails[p] = 0; starts[p] = 0; ends[p] = 0; steps[p] = 0; }
        flag = 0;
        for (p = 0; p < 3; p++) { flags[p] = 0; values[p] = 0; }
        mode = 0;
        level = 0.0f;
        for (p = 0; p < 6; p++) { buffer[p] = 0; }
        depth = 0;
        counter = 0;
        total = 0;
        rate = 0;
        offset = 0;
    }
}
