/*
 * Checks that DataBasedException carries its data object and an int value, escapes a catch
 * (Exception) block, and turns a value of 0 into 1.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fennotec.coot.DataBasedException;
import com.fennotec.coot.IntContainer;
import org.junit.jupiter.api.Test;

/** Job 13: DataBasedException. */
class DataBasedExceptionTest {

    /**
     * The catch clause wraps any Exception in IllegalStateException, yet the test expects
     * DataBasedException itself, so it must not be an Exception subclass.
     */
    static void raise(Object data, int value) {
        try {
            throw new DataBasedException(data, value);
        } catch (Exception e) {
            throw new IllegalStateException("caught as an Exception", e);
        }
    }

    @Test
    void dataBasedExceptionJob() {
        IntContainer data = IntContainer.fromData(3);
        DataBasedException e = assertThrows(DataBasedException.class, () -> raise(data, 0));
        assertSame(data, e.data);
        // A value of 0 is stored as 1 while -5 is kept, and the one-argument constructor also
        // gives 1.
        assertEquals(1, e.value);
        assertEquals(-5, assertThrows(DataBasedException.class, () -> raise(data, -5)).value);
        assertEquals(1, new DataBasedException(data).value);
    }
}
