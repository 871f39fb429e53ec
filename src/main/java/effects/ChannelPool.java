/*
 * Allocates ten ChannelState objects at construction, all bound to the same GestureTracker, with
 * cursor starting at slot 0.
 */
package effects;

/**
 * 固定容量 (10 个) 的 ChannelState 通道池，构造时一次性分配。
 */
public class ChannelPool {

    final GestureTracker source;

    /** 状态槽数组 */
    ChannelState[] states;

    /** 游标 */
    int cursor;

    public ChannelPool(GestureTracker tracker) {
        source = tracker;
        states = new ChannelState[10];
        for (int i = 0; i < 10; i++) {
            states[i] = new ChannelState(tracker);
        }
        cursor = 0;
    }
}
