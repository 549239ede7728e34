/*
 * Checks how NativeInformation reports byte addresses and element distances for IntContainer data,
 * both in Java arrays and after moving to native memory, and inside the fields of a NativeClass. A
 * distance counts int elements between two views of the same data, and unrelated data is rejected;
 * null reads as address 0.
 */
package jobs;

import static com.fennotec.coot.NativeInformation.dataAddress;
import static com.fennotec.coot.NativeInformation.dataDistance;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fennotec.coot.IntContainer;
import com.fennotec.coot.NativeClass;
import org.junit.jupiter.api.Test;

/** Job 10: pointer facts. */
class NativeInformationTest {

    /**
     * A native struct of one int followed by four ints; the last test finds values laid out right
     * after id.
     */
    public static class Record extends NativeClass {
        public final IntContainer id = new IntContainer(this, 1);
        public final IntContainer values = new IntContainer(this, 4);
    }

    @Test
    void pointerFactsJob() {
        IntContainer a = IntContainer.fromData(1, 2, 3, 4, 5);
        IntContainer p = a.shift(3);
        assertEquals(3, dataDistance(a, p));
        assertEquals(-3, dataDistance(p, a));

        a.toNative();
        IntContainer q = a.shift(4);
        // p was made before toNative yet still measures 3 from a, so existing views follow the
        // data to its new place.
        assertEquals(3, dataDistance(a, p));
        assertEquals(1, dataDistance(p, q));
        // Four ints at 4 bytes each give the 16-byte gap.
        assertEquals(dataAddress(a) + 16, dataAddress(q));

        assertEquals(0, dataAddress(null));
        assertEquals(0, dataDistance((IntContainer) null, null));
        // With null as address 0, the distance is a's address divided by the 4-byte int size.
        assertEquals(dataAddress(a) / 4, dataDistance(null, a));
    }

    @Test
    void distancesNeedRelatedData() {
        assertThrows(IllegalArgumentException.class, () -> dataDistance(IntContainer.fromData(1), IntContainer.fromData(1)));
        IntContainer nativeData = IntContainer.fromData(1);
        nativeData.toNative();
        assertThrows(IllegalArgumentException.class, () -> dataDistance(IntContainer.fromData(1), nativeData));
    }

    @Test
    void distanceInsideAStructField() {
        Record r = new Record();
        IntContainer third = r.values.shift(2);
        assertEquals(2, dataDistance(r.values, third));
        assertEquals(3, dataDistance(r.id, third));
    }
}
