package example;

import com.fennotec.coot.IntContainer;
import com.fennotec.coot.MethodRef2;
import com.fennotec.coot.NativeClass;
import com.fennotec.coot.NativeHelper;
import com.fennotec.coot.String8;

/**
 * Plays the part of translated C code: sorts the numbers given on the command line with libc
 * qsort and a Java comparator, measures the first one with strlen, and formats 127.0.0.1 with
 * inet_ntoa from a struct passed by value.
 */
public class Example {
    /** struct in_addr */
    public static class InAddr extends NativeClass {
        public final IntContainer s_addr = new IntContainer(this, 1);
    }

    /** The libc functions used here, bound directly. */
    static class LibC {
        static native void qsort(IntContainer base, long count, long size, MethodRef2<Integer, IntContainer, IntContainer> compare);

        static native long strlen(String8 s);

        static native int htonl(int hostLong);

        static native String8 inet_ntoa(InAddr in);
    }

    static int compareInts(IntContainer a, IntContainer b) {
        return Integer.compare(a.get(), b.get());
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: Example INTEGER...");
            System.exit(1);
        }
        NativeHelper.get("c").bindDirect(LibC.class);

        IntContainer numbers = IntContainer.fromData(java.util.Arrays.stream(args).mapToInt(Integer::parseInt).toArray());
        LibC.qsort(numbers, numbers.size(), 4, Example::compareInts);
        System.out.println(numbers);

        System.out.println(LibC.strlen(String8.cs8(args[0])));

        InAddr localhost = new InAddr();
        localhost.s_addr.set(LibC.htonl(0x7f000001));
        System.out.println(LibC.inet_ntoa(localhost));
    }
}
