/*
 * Tests MethodRef and VoidMethodRef objects made from Java method references. It covers direct
 * calls and eval, and casts to other signatures that convert arguments and results as C would. It
 * also checks that a cast back to a reference's own signature returns the original, and that
 * references survive a round trip through native memory. A lambda or an overloaded method
 * reference is rejected when a native address is requested.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fennotec.coot.AbstractData;
import com.fennotec.coot.Container;
import com.fennotec.coot.CootUtilities;
import com.fennotec.coot.IntContainer;
import com.fennotec.coot.MethodRef0;
import com.fennotec.coot.MethodRef1;
import com.fennotec.coot.MethodRef11;
import com.fennotec.coot.MethodRef2;
import com.fennotec.coot.NativeInformation;
import com.fennotec.coot.String8;
import com.fennotec.coot.TypeInfo;
import com.fennotec.coot.VoidMethodRef0;
import com.fennotec.coot.VoidMethodRef2;
import org.junit.jupiter.api.Test;

/** Job 7: function pointers made from Java method references. */
class MethodRefTest {
    /**
     * Counter shared by count and touch; each check resets it first so earlier calls don't leak
     * into the expected value.
     */
    static int calls;

    static int add(int a, int b) {
        return a + b;
    }

    static int first(IntContainer c) {
        return c.get();
    }

    static void count() {
        calls++;
    }

    /**
     * Eleven parameters of mixed width; the arguments 1 through 11 sum to 66.
     */
    static long sum(long a, int b, short c, byte d, int e, int f, int g, int h, int i, int j, int k) {
        return a + b + c + d + e + f + g + h + i + j + k;
    }

    static int answer() {
        return 42;
    }

    static Void touch(Integer times) {
        calls += times;
        return null;
    }

    @Test
    void javaFunctionPointersJob() {
        MethodRef2<Integer, Integer, Integer> plus = MethodRefTest::add;
        assertEquals(5, (int) plus.call(2, 3));
        // eval takes the arguments first and the reference last.
        assertEquals(7, (int) MethodRef2.eval(3, 4, plus));
        assertEquals(42, (int) MethodRef0.eval(MethodRefTest::answer));
        MethodRef11<Long, Long, Integer, Short, Byte, Integer, Integer, Integer, Integer, Integer, Integer, Integer> many = MethodRefTest::sum;
        assertEquals(66L, (long) many.call(1L, 2, (short) 3, (byte) 4, 5, 6, 7, 8, 9, 10, 11));

        // int (*)(long, long) = (int (*)(long, long)) plus: the arguments are cast for the call
        MethodRef2<Integer, Long, Double> widened = MethodRef2.from(new TypeInfo<MethodRef2<Integer, Long, Double>>() {}, plus);
        // 4.9 is truncated to 4 before add runs, giving 3 + 4 = 7.
        assertEquals(7, (int) widened.call(3L, 4.9));
        // long (*)(int, int) = (long (*)(int, int)) plus: the result is cast as well
        MethodRef2<Long, Integer, Integer> longResult = MethodRef2.from(new TypeInfo<MethodRef2<Long, Integer, Integer>>() {}, plus);
        assertEquals(5L, (long) longResult.call(2, 3));
        // A result whose type the cast keeps, here Void, is returned as it is
        calls = 0;
        // The Long 5 is cast to Integer for touch, which adds it to calls; its Void result stays
        // null.
        MethodRef1<Void, Long> touched = MethodRef1.from(new TypeInfo<MethodRef1<Void, Long>>() {},
                MethodRefTest.<Void, Integer>reference(MethodRefTest::touch));
        assertNull(touched.call(5L));
        assertEquals(5, calls);
        // int (*)(char *) = (int (*)(char *)) first: the string's bytes are read as an int
        MethodRef1<Integer, String8> onBytes = CootUtilities.cast(MethodRefTest.<Integer, IntContainer>reference(MethodRefTest::first),
                new TypeInfo<MethodRef1<Integer, String8>>() {});
        // "abc" plus its terminating zero fills four bytes, read as the int 0x00636261 with the
        // first byte lowest.
        assertEquals(0x00636261, (int) onBytes.call(String8.s8("abc")));

        VoidMethodRef0 counter = MethodRefTest::count;
        calls = 0;
        VoidMethodRef0.from(counter).call();
        // This cast is only built and never called, so calls stays at 1 from the single call
        // above.
        VoidMethodRef0.from((AbstractData) plus);
        assertEquals(1, calls);
        // Casting a null AbstractData gives null rather than a reference.
        assertNull(MethodRef2.from(new TypeInfo<MethodRef2<Integer, Long, Double>>() {}, (AbstractData) null));
    }

    /**
     * Gives a method reference a MethodRef1 target with explicit type arguments so it can be
     * passed to from or cast.
     */
    static <R, A> MethodRef1<R, A> reference(MethodRef1<R, A> ref) {
        return ref;
    }

    @Test
    void castsReuseTheReferenceWhenTheSignatureMatches() {
        MethodRef2<Integer, Integer, Integer> plus = MethodRefTest::add;
        assertSame(plus, MethodRef2.from(new TypeInfo<MethodRef2<Integer, Integer, Integer>>() {}, plus));
        VoidMethodRef0 counter = MethodRefTest::count;
        // With no change of signature no wrapper is built.
        assertSame(counter, VoidMethodRef0.from(counter));

        // casting a cast starts again from the original reference
        MethodRef2<Integer, Long, Long> longs = MethodRef2.from(new TypeInfo<MethodRef2<Integer, Long, Long>>() {}, plus);
        assertNotSame(plus, longs);
        // assertSame shows that casts do not nest, so no chain of wrappers is built.
        assertSame(plus, MethodRef2.from(new TypeInfo<MethodRef2<Integer, Integer, Integer>>() {}, longs));

        // a value-returning function called through a void pointer type drops its result
        VoidMethodRef2<Integer, Integer> dropped = VoidMethodRef2.from(new TypeInfo<VoidMethodRef2<Integer, Integer>>() {}, plus);
        // add's result is dropped; the check is only that the call completes.
        dropped.call(1, 2);
    }

    @Test
    void elevenArgumentReferencesAreReadBackFromNativeMemory() {
        MethodRef11<Long, Long, Integer, Short, Byte, Integer, Integer, Integer, Integer, Integer, Integer, Integer> many = MethodRefTest::sum;
        // The diamond still works because the anonymous TypeInfo records the full element type in
        // its generic superclass.
        TypeInfo<Container<MethodRef11<Long, Long, Integer, Short, Byte, Integer, Integer, Integer, Integer, Integer, Integer, Integer>>> table = new TypeInfo<>() {};
        Container<MethodRef11<Long, Long, Integer, Short, Byte, Integer, Integer, Integer, Integer, Integer, Integer, Integer>> stored = Container.fromData(table, many);
        stored.toNative();
        // Reading the slot back from native memory returns the very object that was stored, not a
        // new reference for the address.
        assertSame(many, Container.from(table, NativeInformation.dataAddress(stored)).get(0));
    }

    /**
     * The two overloads leave MethodRefTest::overloaded without a single method to take a
     * signature from.
     */
    static int overloaded(int a) {
        return a;
    }

    static int overloaded(long a) {
        return (int) a;
    }

    @Test
    void onlyUniqueMethodReferencesHaveASignature() {
        MethodRef1<Integer, Integer> lambda = a -> a;
        // A lambda is not a reference to a named method, so asking for its native address fails
        // with AssertionError.
        assertThrows(AssertionError.class, () -> NativeInformation.dataAddress(lambda));
        MethodRef1<Integer, Integer> ambiguous = MethodRefTest::overloaded;
        assertThrows(AssertionError.class, () -> NativeInformation.dataAddress(ambiguous));
    }
}
