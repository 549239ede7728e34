/*
 * Checks that RuntimeUtilities, called inside @TranslatedMacro methods, reports the line, method
 * and file of the code using the macro. Macro frames are skipped, nested ones too, while a plain
 * method calling a macro becomes the reported caller. here() supplies the expected line from its
 * caller's stack frame.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.fennotec.coot.RuntimeUtilities;
import com.fennotec.coot.String8;
import com.fennotec.coot.TranslatedMacro;
import org.junit.jupiter.api.Test;

/** Job 12: source locations of macro uses. */
class RuntimeUtilitiesTest {

    @TranslatedMacro
    static int LINE() {
        return RuntimeUtilities.getLineNumber();
    }

    @TranslatedMacro
    static int CHECKED_LINE() {
        // Both macro frames are skipped, so the test's own line is still reported.
        return LINE();
    }

    @TranslatedMacro
    static String8 FUNCTION() {
        return RuntimeUtilities.getMethodName();
    }

    @TranslatedMacro
    static String8 FILE() {
        return RuntimeUtilities.getFileName();
    }

    @TranslatedMacro
    static int OVERLOADED(int x) {
        return RuntimeUtilities.getLineNumber();
    }

    @TranslatedMacro
    static int OVERLOADED(long x) {
        return RuntimeUtilities.getLineNumber();
    }

    /**
     * This plain overload sharing the name MIXED is what keeps MIXED(long) from being skipped, as
     * the second test shows.
     */
    static int MIXED(int x) {
        return x;
    }

    /** Returns how far the reported line is from this method's own line. */
    @TranslatedMacro
    static int MIXED(long x) {
        return RuntimeUtilities.getLineNumber() - new Throwable().getStackTrace()[0].getLineNumber();
    }

    static int PLAIN(int x) {
        // PLAIN is not a macro, so LINE reports this line and the difference is 0.
        return LINE() - new Throwable().getStackTrace()[0].getLineNumber();
    }

    static int PLAIN(long x) {
        return (int) x;
    }

    static class Located {
        /**
         * A field initializer counts as the caller too, so distance is 0.
         */
        final int distance = LINE() - new Throwable().getStackTrace()[0].getLineNumber();
    }

    static int here() {
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    @Test
    void sourceLocationJob() {
        assertEquals(here(), LINE());
        assertEquals(here(), CHECKED_LINE());
        assertEquals("sourceLocationJob", FUNCTION().toString());
        assertEquals("RuntimeUtilitiesTest.java", FILE().toString());
        assertEquals(0, PLAIN(1));
        assertEquals(0, new Located().distance);
    }

    @Test
    void overloadsAreSkippedOnlyWhenAllAreMacros() {
        assertEquals(here(), OVERLOADED(1L));
        // a macro overloaded with a plain method cannot be told apart: the macro's own frame is reported
        assertEquals(0, MIXED(1L));
        assertNotEquals(0, MIXED(1));
    }
}
