package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennotec.coot.String8;
import org.junit.jupiter.api.Test;

class String8Test {
    @Test
    void cStringsJob() {
        String8 s = String8.cs8("hello");
        assertEquals(5, s.length());
        assertEquals("hello", s.toString());
    }
}
