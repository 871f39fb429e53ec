/*
 * Provides one shared do-nothing object whose methods give fixed answers: a zero count, always
 * ready, accepting nothing and an empty data array.
 */
package effects;

/**
 * 空操作代理单例，所有方法都返回固定值，不产生任何副作用。
 */
public final class NullDelegate {

    private static NullDelegate instance = null;

    public static NullDelegate getInstance() {
        // The instance is created on the first call, and the same instance is returned after that.
        if (instance == null) {
            instance = new NullDelegate();
        }
        return instance;
    }

    /** 始终返回零 */
    public int getCount() { return 0; }

    /** 空重置实现 */
    public void reset() {}

    /** 空模式设置 */
    public void setMode(int m) {}

    /** 永远就绪 */
    public boolean isReady() { return true; }

    /** 始终返回 false */
    public boolean accepts(String sid) { return false; }

    /** 空数据返回 */
    public byte[] getData() { return new byte[0]; }
}
