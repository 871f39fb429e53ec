package effects;

/**
 * The game's state as the store and the solver see it. What is owned lives in the save
 * (save.bin, copied from the assets on first use): byte 0 is the whole game, ITEMS + n item n,
 * DATA + n data n and RANKS + id rank id. Grants of the game and of items are stored at once;
 * ranks are stored by commit, and rollback drops what was not stored.
 */
public class Board {
	static final String SAVE = "save.bin";
	static final int ITEMS = 1;
	static final int DATA = 64;
	static final int RANKS = 128;

	/** Unit ids of the player's roster; a unit's slot is its index. */
	public int[] roster = new int[0];
	/** The unit table the solver reads. */
	public final UnitTable unitTable = new UnitTable();

	/**
	 * The whole save in memory. get and set work only on this copy, and only store and commit
	 * write it to the file.
	 */
	private byte[] save;

	/** Rows of 16-bit values: a row starts at offsets[i] + strides[i] * field. */
	public static final class UnitTable {
		public byte[] data = new byte[0];
		public int[] offsets = new int[260];
		public int[] strides = new int[260];
	}

	public Board(final AppState state) {
		// The save is loaded here, so a new Board starts from what was last stored.
		rollback(state);
	}

	/** The slot of unit id in the roster, or -1. */
	public int findSlot(final int[] units, final int id) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] == id) return i;
		}
		return -1;
	}

	/** Reloads the stored save, dropping every change that was not stored. */
	public void rollback(final AppState state) {
		save = AppContext.fileReadAsset(state.context, SAVE);
	}

	/** Save index of item n, or -1 when there is no item n. */
	private static int item(final int n) {
		// Items take bytes 1 to 63, so n runs from 0 to 62. For example, item 5 is byte 6, and
		// item 63 gives -1.
		return n >= 0 && n < DATA - ITEMS ? ITEMS + n : -1;
	}

	/** Save index of data n, or -1 when there is no data n. */
	private static int data(final int n) {
		// Data take bytes 64 to 127, so n runs from 0 to 63. For example, data 3 is byte 67.
		return n >= 0 && n < RANKS - DATA ? DATA + n : -1;
	}

	private int get(final int index) {
		// An index outside the save, including the -1 from item or data, reads as 0. Bytes are
		// signed, so a stored 200 reads back as -56.
		return index >= 0 && index < save.length ? save[index] : 0;
	}

	private boolean set(final int index, final int value) {
		// An index outside the save is ignored and gives false, so grant then stores nothing.
		if (index < 0 || index >= save.length) return false;
		save[index] = (byte) value;
		return true;
	}

	private void store(final int index) {
		AppContext.writeAt(SAVE, save, index, 1, index, true);
	}

	public int getStatus(final AppState state) {
		return get(0);
	}

	/** 0 when the whole game may be bought. */
	public int canPurchase(final AppState state) {
		return get(0);
	}

	public void grantFree(final AppState state) {
		set(0, 1);
		store(0);
	}

	public int getItemStatus(final AppState state, final int n) {
		return get(item(n));
	}

	/** 0 when item n exists and is not owned yet. */
	public int canAfford(final AppState state, final int n) {
		// A missing item reports 1, so it can never be bought. get alone would give 0 for it.
		return item(n) < 0 ? 1 : get(item(n));
	}

	public void grant(final AppState state, final int n) {
		if (set(item(n), 1)) store(item(n));
	}

	public boolean isGranted(final AppState state, final int n) {
		return get(item(n)) != 0;
	}

	public int getDataStatus(final AppState state, final int n) {
		return get(data(n));
	}

	/** 0 when data n exists and is not owned yet. */
	public int isRankAvailable(final AppState state, final int n) {
		return data(n) < 0 ? 1 : get(data(n));
	}

	/**
	 * Changes only the in-memory save. The value is lost on rollback unless a later commit writes
	 * the file.
	 */
	public void setRank(final AppState state, final int id, final int value) {
		set(id < 0 ? -1 : RANKS + id, value);
	}

	public boolean hasRank(final AppState state, final int id) {
		return id >= 0 && get(RANKS + id) != 0;
	}

	/** Marks data n owned and stores it with the ranks set since the last store. */
	public void commit(final AppState state, final int n) {
		set(data(n), 1);
		// The whole save is written, so ranks set since the last write reach the file with this
		// data flag. An n with no data slot still writes the ranks.
		AppContext.writeFile(state.context, SAVE, save, true);
	}

	public int getIndex(final AppState state) {
		return state.index;
	}

	public int getRetryCount(final AppState state) {
		return state.count;
	}

	public String getLabel(final AppState state) {
		return state.label;
	}
}
