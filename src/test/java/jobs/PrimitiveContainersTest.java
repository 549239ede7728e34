/*
 * Exercises the primitive containers: arrays of one or more dimensions, shift views that share
 * storage with their base, moving data to native memory, resizing, and viewing one container's
 * bytes as another type. Multi-dimensional data is stored flat in row-major order, so a flat index
 * and a set of indices reach the same element. The nnc helper lets the same calls run on a null
 * container.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennotec.coot.BooleanContainer;
import com.fennotec.coot.Container;
import com.fennotec.coot.DoubleContainer;
import com.fennotec.coot.FloatContainer;
import com.fennotec.coot.IntContainer;
import com.fennotec.coot.LongContainer;
import com.fennotec.coot.NativeInformation;
import com.fennotec.coot.ShortContainer;
import com.fennotec.coot.String8;
import com.sun.jna.Native;
import java.util.Comparator;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 3: primitive arrays, pointers into them and reinterpreted data. */
class PrimitiveContainersTest {

    @Test
    void intArrayJob() {
        // Size 5 with only the first three values given; the rest start at zero.
        IntContainer c = IntContainer.fromPartialData(5, 4, 2, 9);
        assertEquals("[4, 2, 9, 0, 0]", c.toString());
        c.set(3, 7);
        // fill covers index 4 up to but not including 5, so c becomes [4, 2, 9, 7, 1].
        c.fill(4, 5, 1);
        assertEquals("[1, 2, 4, 7, 9]", c.sort(0, 5).toString());
        // Sorting works in place, which is why the copy below takes 9, 7, 4.
        assertEquals("[9, 7, 4, 2, 1]", c.sort(0, 5, Comparator.reverseOrder()).toString());

        // The true flag makes the new container native-controlled from the start; copyFrom takes
        // the first 3 elements of c.
        IntContainer copy = new IntContainer(true, 3).copyFrom(c, 3);
        assertEquals("[9, 7, 4]", copy.toString());
        assertTrue(copy.isNativeControlled());

        IntContainer grid = IntContainer.fromPartialData(2, 3, new int[][] {{1}, {2, 3}});
        grid.set(1, 2, 5);
        assertEquals("[[1, 0, 0], [2, 3, 5]]", grid.toString());
        assertEquals(5, grid.get(1, 2));
        // Row-major flat index: row 1 times 3 columns plus column 2 gives 5.
        assertEquals(5, grid.get(5));
        assertArrayEquals(new int[] {2, 3}, grid.getDimensions());
        assertEquals("[[[0, 0], [0, 0]], [[0, 0], [0, 7]]]", IntContainer.fromPartialData(2, 2, 2,
                new int[][][] {{}, {{}, {0, 7}}}).toString());
    }

    @Test
    void otherPrimitiveArraysJob() {
        // Starts as [true, false, false]; fill(1, 2, true) then sets only index 1.
        BooleanContainer b = BooleanContainer.fromPartialData(3, true);
        b.fill(1, 2, true);
        assertEquals("[true, true, false]", b.toString());
        assertEquals("[[false], [true]]", BooleanContainer.fromPartialData(2, 1, new boolean[][] {{}, {true}}).toString());

        ShortContainer s = ShortContainer.fromData((short) 3, (short) -1, (short) 2);
        assertEquals("[-1, 2, 3]", s.sort(0, 3).toString());
        assertEquals("[3, 2, -1]", s.sort(0, 3, Comparator.reverseOrder()).toString());

        LongContainer l = new LongContainer(2, 2);
        l.set(0, 1, 1L << 40);
        assertEquals("[[0, 1099511627776], [0, 0]]", l.toString());
        // copyFrom takes the first two flat elements, which are row 0, and the reverse sort moves
        // the large value to the front.
        assertEquals("[1099511627776, 0, 0, 0]", new LongContainer(4).copyFrom(l, 2).sort(0, 4, Comparator.reverseOrder()).toString());

        FloatContainer f = FloatContainer.fromData(2.5f, -1f);
        assertEquals("[-1.0, 2.5]", f.sort(0, 2).toString());

        DoubleContainer d = DoubleContainer.fromPartialData(3, 0.5);
        d.fill(1, 3, 0.25);
        assertEquals("[0.25, 0.25, 0.5]", d.sort(0, 3).toString());
        // Two indices on a one-dimensional container are rejected.
        assertThrows(IllegalArgumentException.class, () -> d.get(0, 0));
    }

    @Test
    void pointersIntoArraysJob() {
        IntContainer a = IntContainer.fromData(10, 20, 30, 40);
        // The view starts at a[2], and its size counts only the two remaining elements; negative
        // indices reach back into a.
        IntContainer p = a.shift(2);
        assertEquals(2, p.offset());
        assertEquals(2, p.size());
        assertEquals(10, p.get(-2));
        p.set(-1, 21);
        assertEquals(21, a.get(1));
        // Shifting back to offset 0 returns the base object itself, not a new view.
        assertSame(a, p.shift(-2));

        assertFalse(a.isNativeControlled());
        a.toNative();
        a.set(3, 41);
        // After toNative, the older view p still reads the moved data.
        assertEquals(41, p.get(1));
        IntContainer q = a.shift(1);
        assertEquals(1, q.offset());
        assertEquals(3, q.size());
        assertEquals(10, q.get(-1));
        // Index -2 from q would lie before the start of a, and this fails an assertion rather than
        // throwing IllegalArgumentException.
        assertThrows(AssertionError.class, () -> q.get(-2));

        // Growing pads with zeros, shrinking drops the tail, and size 0 gives null.
        assertEquals("[10, 21, 30, 41, 0, 0]", a.resize(6).toString());
        assertEquals("[10, 21]", a.resize(2).toString());
        assertNull(a.resize(0));

        p.setNativeControlled(true);
        // The flag set through the view p is seen on a as well.
        assertTrue(a.isNativeControlled());
    }

    @Test
    void reinterpretingDataJob() {
        // String8.from reads the int's bytes lowest first, so writing byte 0 changes only the
        // int's lowest byte, as the next assertions show.
        IntContainer word = IntContainer.fromData(0x00636261);
        String8 text = String8.from(word);
        assertEquals("abc", text.toString());
        text.set(0, 'z');
        assertEquals(0x0063627a, word.get());
        assertSame(word, IntContainer.from(word));

        // A container built from a raw address has no known size, so toString cannot list its
        // elements; address 0 gives null.
        IntContainer byAddress = IntContainer.from(NativeInformation.dataAddress(word));
        assertEquals(0x0063627a, byAddress.get(0));
        assertEquals("[Unknown Size]", byAddress.toString());
        assertNull(IntContainer.from(0));

        IntContainer none = null;
        assertNull(IntContainer.nnc(none).shift(0));
        // Shifting a null int container by 2 yields address 8, which is two 4-byte ints past
        // address 0.
        assertEquals(8, NativeInformation.dataAddress(IntContainer.nnc(none).shift(2)));
        assertEquals("[0, 0, 0]", IntContainer.nnc(none).resize(3).toString());
        IntContainer.nnc(none).setNativeControlled(true);
        assertSame(word, IntContainer.nnc(word));
        Container<DoubleContainer> noDoubles = null;
        // For a container of containers, resize fills the new slots with null.
        assertEquals("[null, null]", DoubleContainer.nnc(noDoubles).resize(2).toString());
        assertNull(DoubleContainer.nnc(noDoubles).shift(0));
    }

    @Test
    void resizeOfNativeDataKeepsWholeAndPartialElements() {
        // Six bytes hold one whole int, so size is 1, yet resize(3) keeps the two trailing bytes
        // as a partial second element, which reads as 2.
        IntContainer fromBytes = IntContainer.from(String8.fromData(new byte[] {1, 0, 0, 0, 2, 0}));
        assertEquals(1, fromBytes.size());
        assertEquals("[1, 2, 0]", fromBytes.resize(3).toString());

        // Memory from Native.malloc has no known size; resize(2) keeps the values already written.
        IntContainer malloced = IntContainer.from(Native.malloc(16));
        malloced.set(0, 5);
        malloced.set(1, 6);
        assertEquals("[5, 6]", malloced.resize(2).toString());
    }

    @Test
    void copyFromAnOverlappingViewReadsBeforeWriting() {
        IntContainer a = IntContainer.fromData(1, 2, 3, 4);
        // The source starts one ahead of the target here; below, the target starts one ahead, and
        // b still ends as the shifted original rather than repeated 1s.
        assertEquals("[2, 3, 4, 4]", a.copyFrom(a.shift(1), 3).toString());
        IntContainer b = IntContainer.fromData(1, 2, 3, 4);
        b.shift(1).copyFrom(b, 3);
        assertEquals("[1, 1, 2, 3]", b.toString());
    }

    @Test
    void multidimensionalShiftFlattensTheIndices() {
        IntContainer grid = new IntContainer(2, 3);
        grid.set(1, 2, 9);
        // shift(1, 0) flattens to offset 1 × 3 + 0 = 3, so row.get(2) is grid element (1, 2).
        IntContainer row = grid.shift(1, 0);
        assertEquals(3, row.offset());
        assertEquals(9, row.get(2));
        assertThrows(IllegalArgumentException.class, () -> IntContainer.fromData(1).set(new int[] {0, 0}, 1));
    }
}
