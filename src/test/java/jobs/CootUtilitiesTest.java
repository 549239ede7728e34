/*
 * Checks CootUtilities.cast across primitive wrappers, data objects and containers, along with the
 * concat, fillMultiArray and last helpers, and the AssertionError raised for casts that have no
 * rule. The expected numbers follow C conversion rules: floating values truncate toward zero,
 * integers wrap to the narrower width, and any nonzero value is true.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennotec.coot.AbstractData;
import com.fennotec.coot.Container;
import com.fennotec.coot.CootUtilities;
import com.fennotec.coot.IntContainer;
import com.fennotec.coot.String8;
import com.fennotec.coot.TypeInfo;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Job 11: conversions and helpers. */
class CootUtilitiesTest {

    @Test
    void conversionsAndHelpersJob() {
        // 3.9 truncates toward zero to 3, as a C double-to-int cast does.
        assertEquals(3, (int) CootUtilities.cast(3.9, new TypeInfo<Integer>() {}));
        // 65 as a char is 'A', and true becomes 1.0f.
        assertEquals('A', (char) CootUtilities.cast(65L, new TypeInfo<Character>() {}));
        assertEquals(1.0f, (float) CootUtilities.cast(true, new TypeInfo<Float>() {}));

        IntContainer ints = IntContainer.fromData(0x44434241, 0);
        // The int's bytes, lowest first, read as chars give "ABCD", and the trailing 0 ends the
        // string.
        assertEquals("ABCD", CootUtilities.cast(ints, new TypeInfo<String8>() {}).toString());
        // Casting to a supertype returns the same object; null stays null whatever the target.
        assertSame(ints, CootUtilities.cast(ints, new TypeInfo<AbstractData>() {}));
        assertNull(CootUtilities.cast(null, new TypeInfo<IntContainer>() {}));
        Container<String8> strings = Container.fromData(new TypeInfo<Container<String8>>() {}, String8.cs8("x"));
        // The slot holding the String8 is read as an IntContainer over the same bytes, so the low
        // byte of its first int is 'x'.
        Container<IntContainer> sameSlots = CootUtilities.cast(strings, new TypeInfo<Container<IntContainer>>() {});
        assertEquals('x', sameSlots.get(0).get() & 0xFF);

        assertArrayEquals(new byte[] {1, 2, 3}, CootUtilities.concat(new byte[] {1}, new byte[] {2, 3}));
        assertArrayEquals(new short[] {1, 2}, CootUtilities.concat(new short[] {1}, new short[] {2}));
        assertArrayEquals(new int[] {1, 2, 3}, CootUtilities.concat(new int[] {1, 2}, new int[] {3}));
        assertArrayEquals(new String[] {"a", "b", "c"}, CootUtilities.concat(new String[] {"a"}, new String[] {"b", "c"}));
        // With Number as the element type, concat keeps an Integer and a Double side by side.
        assertArrayEquals(new Number[] {1, 2.5}, CootUtilities.concat(new Number[] {1}, new Number[] {2.5}));
        // Every leaf of the 2-by-3 array is set from the supplier; row 1 is checked.
        Integer[][] grid = CootUtilities.fillMultiArray(new Integer[2][3], () -> 7);
        assertArrayEquals(new Integer[] {7, 7, 7}, grid[1]);
        // last returns its final argument.
        assertEquals(3, CootUtilities.last(1, 2, 3));
    }

    @Test
    void numberCastRules() {
        // NaN is nonzero, so it converts to true, while 0L converts to false.
        assertTrue(CootUtilities.cast(Double.NaN, new TypeInfo<Boolean>() {}));
        assertEquals(false, CootUtilities.cast(0L, new TypeInfo<Boolean>() {}));
        // 300 minus 256 is 44, the low byte; 65535 is 0xFFFF, which as a signed short is -1.
        assertEquals((byte) 44, (byte) CootUtilities.cast(300, new TypeInfo<Byte>() {}));
        assertEquals((short) -1, (short) CootUtilities.cast(65535, new TypeInfo<Short>() {}));
        // byte -1 becomes the char 0xFFFF, which as an int reads back as the unsigned value 65535.
        assertEquals(65535, (int) CootUtilities.cast(CootUtilities.cast((byte) -1, new TypeInfo<Character>() {}), new TypeInfo<Integer>() {}));
        // 16777217 needs 25 bits, more than a float's 24-bit significand, so it rounds to
        // 16777216.
        assertEquals(16777216.0f, (float) CootUtilities.cast(16777217L, new TypeInfo<Float>() {}));
        // -2.5 truncates toward zero to -2, not down to -3.
        assertEquals(-2L, (long) CootUtilities.cast(-2.5f, new TypeInfo<Long>() {}));
    }

    @Test
    void unknownCastTargetsFail() {
        // A String source has no numeric rule, so cast fails with a message starting "Missing
        // cast".
        AssertionError e = assertThrows(AssertionError.class, () -> CootUtilities.cast("7", new TypeInfo<Integer>() {}));
        assertTrue(e.getMessage().startsWith("Missing cast"));
        // Neither a number to a data type nor a container to a Java List has a rule.
        assertThrows(AssertionError.class, () -> CootUtilities.cast(5, new TypeInfo<IntContainer>() {}));
        assertThrows(AssertionError.class, () -> CootUtilities.cast(IntContainer.fromData(1), new TypeInfo<List<Integer>>() {}));
    }
}
