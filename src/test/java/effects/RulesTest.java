/*
 * Tests the Board's roster solver, DateRange, the AppContext save and asset file helpers, and its
 * padding and table offset helpers. Solver tests fill a unit table by hand and wait for each run
 * to finish.
 */
package effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veldetro.apk.Primary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private AppState state;
	private Context context;

	@Before
	public void launch() {
		Robolectric.buildActivity(Primary.class).setup();
		state = AppContext.getState();
		context = state.context;
	}

	/** Field rows of the unit table: one 16-bit value per roster slot. */
	private static void field(final Board board, final int field, final int... values) {
		for (int slot = 0; slot < values.length; slot++) {
			// Each row is 8 bytes, four slots of two little-endian bytes: field(board, 48, 3, 4,
			// 5, 6) writes bytes 384 to 391 as 3,0,4,0,5,0,6,0.
			board.unitTable.data[field * 8 + slot * 2] = (byte) values[slot];
			board.unitTable.data[field * 8 + slot * 2 + 1] = (byte) (values[slot] >> 8);
		}
	}

	private static int[] solve(final Board board, final int mode) throws Exception {
		final Solver solver = new Solver(board);
		solver.start(0, 9, mode);
		Screens.waitFor(solver::isDone);
		assertEquals(0, solver.getError());
		final int[] best = new int[8];
		// getBest yields roster values, with 0 in unused places.
		for (int i = 0; i < 8; i++) best[i] = solver.getBest(i);
		return best;
	}

	@Test
	public void theSolverPicksTheBestSetWithinTheCostForEachMode() throws Exception {
		final Board board = state.getBoard();
		board.roster = new int[] {5, 9, 12, 20};
		// 53 rows of 8 bytes reach field 52, the highest one written.
		board.unitTable.data = new byte[8 * 53];
		Arrays.fill(board.unitTable.strides, 8);
		field(board, 48, 3, 4, 5, 6);
		field(board, 50, 10, 1, 1, 1);
		field(board, 52, 1, 10, 1, 1);
		field(board, 6, 0, 0, 3, 0);
		field(board, 12, 0, 0, 0, 2);
		assertArrayEquals(new int[] {5, 12, 0, 0, 0, 0, 0, 0}, solve(board, 1));
		assertArrayEquals(new int[] {5, 20, 0, 0, 0, 0, 0, 0}, solve(board, 2));
		assertArrayEquals(new int[] {5, 12, 0, 0, 0, 0, 0, 0}, solve(board, 0));

		// Offsets of all zeros make the solver report error 1.
		board.unitTable.offsets = new int[10];
		final Solver broken = new Solver(board);
		broken.start(0, 9, 0);
		Screens.waitFor(broken::isDone);
		assertEquals(1, broken.getError());
	}

	@Test
	public void dateRangesAreActiveBetweenTheirDates() {
		// Fields are name, start, end and description, with yyyy/MM/dd dates; a missing, empty or
		// 0 field, or an unreadable end, counts as open, but an unreadable start makes the range
		// inactive.
		assertTrue(new DateRange("open,,x").isActive(0));
		assertTrue(new DateRange("open").isActive(0));
		assertTrue(new DateRange("no end,2000/01/01,").isActive(0));
		assertFalse(new DateRange("unreadable,someday,2999/12/31").isActive(0));
		assertTrue(new DateRange("open,0,x").isActive(1));
		assertTrue(new DateRange("current,2000/01/01,2999/12/31,d").isActive(0));
		assertTrue(new DateRange("no end,2000/01/01,0").isActive(0));
		assertFalse(new DateRange("past,2000/01/01,2001/01/01").isActive(0));
		assertFalse(new DateRange("future,2998/01/01,2999/01/01").isActive(0));
		assertEquals("d", new DateRange("current,2000/01/01,2999/12/31,d").getDescription());
	}

	@Test
	public void theSaveIsCopiedOnFirstUseAndWrittenInPlace() throws Exception {
		final File save = new File(context.getFilesDir(), "save.bin");
		assertTrue("the Board's first read copied it", save.exists());
		// Copies from source index 1 to file position 10, so 8 and 9 land at positions 10 and 11
		// and the file keeps its 256 bytes.
		assertTrue(AppContext.writeAt("save.bin", new byte[] {7, 8, 9}, 1, 5, 10, true));
		final byte[] read = AppContext.fileReadAsset(context, "save.bin");
		assertEquals(256, read.length);
		assertEquals(8, read[10]);
		assertEquals(9, read[11]);
		// A source offset at the array's end is refused.
		assertFalse(AppContext.writeAt("save.bin", new byte[] {1}, 1, 1, 0, true));

		// writeFile replaces the whole file.
		assertTrue(AppContext.writeFile(context, "save.bin", new byte[] {4}, true));
		assertArrayEquals(new byte[] {4}, AppContext.fileReadAssetBytes(context, "save.bin"));
		assertEquals(117, AppContext.fileReadAsset(context, "test.pac").length);
		assertNull(AppContext.fileReadAsset(context, "missing"));
		assertTrue(AppContext.fileAssetExists(context, "test.pac"));
		assertFalse(AppContext.fileAssetExists(context, "missing"));
		assertTrue(AppContext.deleteFileQuietly(context, "save.bin"));
		assertFalse(AppContext.deleteFileQuietly(context, "save.bin"));
		assertArrayEquals(new byte[3000], AppContext.readAll(new ByteArrayInputStream(new byte[3000])));
	}

	@Test
	public void paddingAndTableOffsets() {
		// Numbers are zero-filled to the width, and longer ones keep their last digits, so 123 at
		// width 2 gives 23.
		assertEquals("0007", AppContext.padLeft(4, 7));
		assertEquals("23", AppContext.padLeft(2, 123));
		final byte[] table = new byte[40];
		table[10] = 3;
		table[10 + 2 + 8] = 100;
		// Byte 10 holds 3 and entry 1's first byte, at 10 + 2 + 8, holds 100; 136 is 100 plus 36,
		// and 36 is 10 + 2 + 3 * 8.
		assertEquals(136, AppContext.readOffset(table, 1, 10));
	}
}
