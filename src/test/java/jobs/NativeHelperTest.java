/*
 * Binds libc through NativeHelper and calls it in three ways: static native methods bound directly
 * (with one Java name renamed to strlen), a JNA Library interface bound indirectly, and a global
 * variable bound to an IntContainer. It also passes Java comparators as C callbacks to qsort and
 * bsearch and wraps native function addresses as MethodRef objects. It stores a method reference
 * in native memory and reads the same object back. Binding happens once in bind before either test
 * runs.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fennotec.coot.Container;
import com.fennotec.coot.IntContainer;
import com.fennotec.coot.MethodRef1;
import com.fennotec.coot.MethodRef2;
import com.fennotec.coot.NativeClass;
import com.fennotec.coot.NativeHelper;
import com.fennotec.coot.NativeInformation;
import com.fennotec.coot.String8;
import com.fennotec.coot.TypeInfo;
import com.fennotec.coot.VoidMethodRef1;
import com.sun.jna.Library;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 8 and 9: calls into libc, callbacks and native function pointers. */
class NativeHelperTest {
    /**
     * Shared by both tests and set once in bind.
     */
    static NativeHelper libc;

    /** struct in_addr */
    public static class InAddr extends NativeClass {
        public final IntContainer s_addr = new IntContainer(this, 1);
    }

    static class LibC {
        /**
         * Bound to strlen only through the addRename call in bind.
         */
        static native long textLength(String8 s);

        static native String8 strchr(String8 s, int c);

        static native int htonl(int hostLong);

        static native String8 inet_ntoa(InAddr in);

        static native MethodRef1<Integer, Integer> dlsym(Pointer handle, String8 name);

        static native void qsort(IntContainer base, long count, long size, MethodRef2<Integer, IntContainer, IntContainer> compare);

        static native Container<String8> memmove(Container<String8> dest, Container<String8> src, long size);

        static native int rand();

        static native IntContainer bsearch(IntContainer key, IntContainer base, long count, long size, MethodRef2<Integer, IntContainer, IntContainer> compare);
    }

    /** struct in_addr, passed by value only through CLib */
    public static class Address extends NativeClass {
        public final IntContainer s_addr = new IntContainer(this, 1);
    }

    public interface CLib extends Library {
        int abs(int x);

        String8 inet_ntoa(Address in);

        String8 strrchr(String8 s, int c);
    }

    @BeforeAll
    static void bind() {
        libc = NativeHelper.get("c");
        // The rename is registered before bindDirect so that textLength is bound to strlen.
        libc.addRename("textLength", "strlen");
        libc.bindDirect(LibC.class);
    }

    static int compareInts(IntContainer a, IntContainer b) {
        return Integer.compare(a.get(), b.get());
    }

    @Test
    void nativeLibrariesJob() {
        assertEquals(5, LibC.textLength(String8.cs8("hello")));
        assertEquals("=value", LibC.strchr(String8.s8("key=value"), '=').toString());
        // strchr finds no '=' and returns NULL, which comes back as a null String8.
        assertNull(LibC.strchr(String8.s8("key"), '='));

        InAddr localhost = new InAddr();
        localhost.s_addr.set(LibC.htonl(0x7f000001));
        assertEquals("127.0.0.1", LibC.inet_ntoa(localhost).toString());

        // dlsym with a null handle looks up abs, and the returned address is wrapped as a
        // MethodRef1.
        MethodRef1<Integer, Integer> abs = LibC.dlsym(null, String8.cs8("abs"));
        assertEquals(4, (int) abs.call(-4));

        Container<String8> source = Container.fromData(new TypeInfo<Container<String8>>() {}, String8.cs8("a"), String8.cs8("b"));
        // 16 bytes are two 8-byte pointers, so both strings are moved.
        Container<String8> moved = LibC.memmove(new Container<String8>(2) {}, source, 16);
        assertEquals("b", moved.get(1).toString());

        CLib lib = libc.bindIndirect(CLib.class);
        assertEquals(3, lib.abs(-3));
        assertEquals("/c", lib.strrchr(String8.s8("/a/b/c"), '/').toString());
        Address address = new Address();
        address.s_addr.set(LibC.htonl(0x7f000001));
        assertEquals("127.0.0.1", lib.inet_ntoa(address).toString());

        IntContainer optind = new IntContainer(1);
        libc.bindVariable("optind", optind);
        // The address comes straight from JNA so the test can check that optind and the bound
        // container share memory.
        Pointer global = NativeLibrary.getInstance("c").getGlobalVariableAddress("optind");
        int old = optind.get();
        assertEquals(global.getInt(0), old);
        optind.set(old + 4);
        assertEquals(old + 4, global.getInt(0));
        // Restores optind so later libc users see its original value.
        optind.set(old);
    }

    @Test
    void callbacksAndNativeFunctionPointersJob() {
        IntContainer numbers = IntContainer.fromData(5, 3, 9, 1);
        MethodRef2<Integer, IntContainer, IntContainer> compare = NativeHelperTest::compareInts;
        // qsort calls back into compareInts through a function pointer made from the reference,
        // for 4 elements of 4 bytes each.
        LibC.qsort(numbers, 4, 4, compare);
        assertEquals("[1, 3, 5, 9]", numbers.toString());
        IntContainer hit = LibC.bsearch(IntContainer.fromData(5), numbers, 4, 4, compare);
        // bsearch returns a pointer into numbers, and 5 sits at index 2 of the sorted array.
        assertEquals(2, NativeInformation.dataDistance(numbers, hit));

        long absAddress = Pointer.nativeValue(NativeLibrary.getInstance("c").getFunction("abs"));
        // Wraps an existing native function address, which dataAddress later returns unchanged.
        MethodRef1<Integer, Integer> abs = MethodRef1.from(new TypeInfo<MethodRef1<Integer, Integer>>() {}, absAddress);
        assertEquals(7, (int) abs.call(-7));
        assertEquals(absAddress, NativeInformation.dataAddress(abs));
        VoidMethodRef1<Integer> srand = VoidMethodRef1.from(new TypeInfo<VoidMethodRef1<Integer>>() {},
                Pointer.nativeValue(NativeLibrary.getInstance("c").getFunction("srand")));
        // Seeding twice with 7 must give the same first rand value, which shows srand really ran.
        srand.call(7);
        int first = LibC.rand();
        srand.call(7);
        assertEquals(first, LibC.rand());

        TypeInfo<Container<MethodRef2<Integer, IntContainer, IntContainer>>> table = new TypeInfo<>() {};
        Container<MethodRef2<Integer, IntContainer, IntContainer>> stored = Container.fromData(table, compare);
        stored.toNative();
        // Reading back from native memory gives the original compare object, not a new wrapper.
        Container<MethodRef2<Integer, IntContainer, IntContainer>> readBack = Container.from(table, NativeInformation.dataAddress(stored));
        assertSame(compare, readBack.get(0));
    }
}
