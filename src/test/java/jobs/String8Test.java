/*
 * Checks String8, a byte string ended by a zero byte: constants from cs8, sized buffers from s8,
 * copying, printing, and C-style comparison in which a buffer's end counts as the terminator.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennotec.coot.String8;
import org.junit.jupiter.api.Test;

/** Job 4: C strings. */
class String8Test {

    @Test
    void cStringsJob() {
        String8 hello = String8.cs8("Hello");
        // cs8 returns one shared instance per text; size counts the terminator, giving 6 for
        // length 5.
        assertSame(hello, String8.cs8("Hello"));
        assertEquals(5, hello.length());
        assertEquals(6, hello.size());

        String8 buf = String8.s8(10, "Help");
        assertEquals(4, buf.length());
        // 'p' exceeds 'l' at index 3, so buf sorts after hello, while the first 3 bytes match.
        assertTrue(buf.compareTo(hello) > 0);
        assertTrue(buf.equals(hello, 3));
        assertFalse(buf.equals(hello));
        assertTrue(buf.equals("Help"));
        assertTrue(buf.equalsIgnoreCase("hELP"));
        assertTrue(buf.equalsIgnoreCase(String8.s8("HELLO"), 3));
        assertEquals("Hel", buf.toString(3));
        assertEquals("Help", buf.toString(true));
        // toString(false) prints all 10 bytes, including the terminator and unused zeros.
        assertEquals("[72, 101, 108, 112, 0, 0, 0, 0, 0, 0]", buf.toString(false));

        assertEquals("Hello", buf.copyFrom(hello).toString());
        assertEquals("Hi", buf.copyFrom("Hi").toString());
        byte[] out = new byte[4];
        buf.copyTo(out);
        // copyFrom writes the text and its terminator only, so the 'l' left from "Hello" stays at
        // index 3.
        assertArrayEquals(new byte[] {'H', 'i', 0, 'l'}, out);

        String8 unterminated = String8.fromData('a', 'b');
        // Without a terminator, the length stops at the buffer size.
        assertEquals(2, unterminated.length());
        assertEquals("ab", unterminated.toString());
        assertEquals("a", String8.fromData((byte) 'a', (byte) 0, (byte) 'b').toString());
    }

    @Test
    void constantsAreReadOnlyUntilMovedToNative() {
        String8 constant = String8.cs8("const");
        assertThrows(IllegalArgumentException.class, () -> constant.set(0, 'C'));
        // A view made by shift keeps the constant read-only.
        assertThrows(IllegalArgumentException.class, () -> constant.shift(1).set(0, 'O'));
    }

    @Test
    void comparisonRules() {
        // the end of a sized buffer reads as the terminator
        assertTrue(String8.fromData('a', 'b').compareTo(String8.s8("abc")) < 0);
        assertTrue(String8.s8("abc").compareTo("ab") > 0);
        // bytes compare unsigned
        assertTrue(String8.fromData((byte) 0xE9).compareTo("a") > 0);
        // n limits the comparison, the terminator ends it
        assertEquals(0, String8.s8("abc").compareTo(String8.s8("abd"), 2));
        // Equal text in buffers of 8 and 3 bytes compares equal, because both comparisons stop at
        // the terminator.
        assertEquals(0, String8.s8(8, "ab").compareTo(String8.s8(3, "ab")));
        // The result is the difference of the first unequal bytes, counted from the view's start.
        assertEquals('a' - 'b', String8.s8("xa").shift(1).compareTo("b"));
    }
}
