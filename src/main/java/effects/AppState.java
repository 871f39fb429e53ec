/*
 * Holds the shared runtime state passed through the effect code: GL and Android context handles,
 * display sizes, counters, flags, a SlotTable for touches and a privately held Board that is
 * reached through getBoard and setBoard. The constructor sets the defaults, runs resetFlags and
 * probes for a Bluetooth adapter. shutdown clears running and drops the slot table and the intent.
 */
package effects;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class AppState {

    public HashMap handlers;

    public HashMap cache;

    ResourceListLoader timer;

    public String label;

    public boolean ready;

    public boolean visible;

    public float alpha;

    public float scale;

    /** OpenGL 接口 */
    public GL10 gl;

    /** 当前上下文 */
    public Context context;

    public Intent intent;

    public NativeBridge engine;

    public int[] stats;

    private Board board;

    public boolean dirty;

    /** Bluetooth 支持 */
    public BluetoothAdapter bluetooth;
    public boolean hasBluetooth;

    public int level;

    public int count;

    public int width;

    public int height;

    public boolean looping;

    public int screenWidth;

    public int screenHeight;

    public int tick;

    public int mode;

    public int index;

    public boolean running;

    public int offset;

    public int padding;

    public int spacing;

    public int gap;

    public int frame;

    public NullDelegate fallback;

    public int lastId;

    public int mask;

    public SlotTable slots;

    public String text;

    public String tag;

    /**
     * Every reference field except the slot table and the Bluetooth adapter starts null or empty.
     * alpha and scale start at 1.0, and all counters start at 0.
     */
    public AppState() {
        handlers = new HashMap();
        cache = new HashMap();
        timer = null;
        label = "";
        stats = new int[6];
        fallback = null;
        alpha = 1.0f;
        scale = 1.0f;
        gl = null;
        spacing = 0;
        gap = 0;
        frame = 0;
        lastId = 0;
        mask = 0;
        slots = null;
        text = "";
        tag = "";
        board = null;

        resetFlags();
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        slots = null;
        slots = new SlotTable();
        // getDefaultAdapter returns null on hardware without Bluetooth, and hasBluetooth records
        // that result once so callers need not test the adapter themselves.
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        hasBluetooth = bluetooth != null;
    }

    /**
     * 获取 Board 引用。
     */
    public Board getBoard() { return board; }

    /**
     * 将所有状态标志重置为初始值。
     */
    public final void resetFlags() {
        dirty = false;
        looping = false;
        visible = false;
        ready = false;
        // running is the only flag set true here, so a freshly reset state counts as running.
        running = true;
    }

    /**
     * 设置 Board 引用。
     */
    public void setBoard(Board board) {
        this.board = board;
    }

    /**
     * 停止运行并释放槽位表与 Intent 引用。
     */
    public void shutdown() {
        // After shutdown, slots is null, so any code that reads slots must test for null unless
        // slots is assigned again.
        running = false;
        slots = null;
        intent = null;
    }
}
