/*
 * Exercises Container as a C array whose elements are pointers (String8, IntContainer, method
 * references) or whole structs (Point). It builds containers from partial data, then sorts, fills,
 * shifts and resizes them, moves them to native memory and reads the same memory back through a
 * second container. Struct elements are copied into their slots, so filling changes values and not
 * object identity.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fennotec.coot.Container;
import com.fennotec.coot.IntContainer;
import com.fennotec.coot.MethodRef1;
import com.fennotec.coot.NativeClass;
import com.fennotec.coot.NativeInformation;
import com.fennotec.coot.String8;
import com.fennotec.coot.TypeInfo;
import com.sun.jna.Native;
import org.junit.jupiter.api.Test;

/** Job 5: arrays of pointers and of structs. */
class ContainerTest {

    public static class Point extends NativeClass {
        public final IntContainer x = new IntContainer(this, 1);
        public final IntContainer y = new IntContainer(this, 1);

        @Override
        public String toString() {
            return "(" + x.get() + ", " + y.get() + ")";
        }
    }

    static int twice(IntContainer i) {
        return 2 * i.get();
    }

    @Test
    void arraysOfPointersJob() {
        TypeInfo<Container<String8>> strings = new TypeInfo<Container<String8>>() {};
        // With a length of 4 and only three values, the last slot stays null, as the first
        // toString shows.
        Container<String8> words = Container.fromPartialData(strings, 4, String8.cs8("pear"), String8.cs8("apple"), String8.cs8("fig"));
        assertEquals("[pear, apple, fig, null]", words.toString());
        // The range 0 to 3 leaves out index 3, so the null slot is never passed to
        // String8::compareTo.
        words.sort(0, 3, String8::compareTo);
        assertEquals("[apple, fig, pear, null]", words.toString());
        words.fill(3, 4, String8.cs8("kiwi"));

        // The result starts one element later, so index 0 is "fig" and index -1 reaches back to
        // "apple".
        Container<String8> tail = words.shift(1);
        assertEquals("fig", tail.get(0).toString());
        assertEquals("apple", tail.get(-1).toString());

        String8 apple = words.get(0);
        // Elements already read survive the move to native memory as the same objects, as the
        // assertSame on apple shows.
        words.toNative();
        assertSame(apple, words.get(0));
        assertEquals("[apple, fig, pear, kiwi]", words.toString());
        // A second container built from the raw data address sees the same memory, including the
        // "kiwi" written by fill.
        Container<String8> sameMemory = Container.from(strings, NativeInformation.dataAddress(words));
        assertEquals("kiwi", sameMemory.get(3).toString());
        // Converting a container that already has the requested type returns that same object.
        assertSame(words, Container.from(strings, words));
        // Growing from four to five slots appends a null slot.
        assertEquals("[apple, fig, pear, kiwi, null]", words.resize(5).toString());

        // Rows and columns missing from the partial 2-by-2 data become null; only grid[1][1] is
        // given.
        Container<String8> grid = Container.fromPartialData(strings, 2, 2, new String8[][] {{}, {null, String8.cs8("z")}});
        assertEquals("[[null, null], [null, z]]", grid.toString());
        assertEquals("z", grid.get(1, 1).toString());

        Container<IntContainer> numbers = new Container<IntContainer>(1) {};
        numbers.set(0, IntContainer.fromData(7));
        Container<MethodRef1<Integer, IntContainer>> functions = Container.fromData(new TypeInfo<Container<MethodRef1<Integer, IntContainer>>>() {}, ContainerTest::twice);
        // twice reads the 7 stored in the IntContainer and returns 14.
        assertEquals(14, (int) functions.get(0).call(numbers.get(0)));
        // A method reference element prints as its signature rather than as a value.
        assertEquals("[Integer(IntContainer)]", functions.toString());
    }

    @Test
    void arraysOfStructsJob() {
        // Struct elements start zeroed, which is why slots that only get x keep y = 0 in the
        // expected output.
        Container<Point> points = new Container<Point>(3) {};
        points.get(0).x.set(5);
        points.get(1).x.set(1);
        points.get(2).x.set(3);
        points.get(2).y.set(9);
        // Sorting by x moves whole structs, so (3, 9) keeps its y when it moves from index 2 to
        // index 1.
        points.sort(0, 3, (a, b) -> Integer.compare(a.x.get(), b.x.get()));
        assertEquals("[(1, 0), (3, 9), (5, 0)]", points.toString());

        // copy has its own memory, so setting y on it leaves the element's y at 9.
        Point copy = points.get(1).copy();
        copy.y.set(4);
        assertEquals(9, points.get(1).y.get());
        // fill writes the values of copy into slot 0 instead of storing the object itself, hence
        // the assertNotSame below.
        points.fill(0, 1, copy);
        assertEquals("[(3, 4), (3, 9), (5, 0)]", points.toString());
        assertNotSame(copy, points.get(0));
        assertEquals("[(3, 4), (3, 9), (5, 0), (0, 0)]", points.resize(4).toString());
        // Resizing to zero yields null, not an empty container.
        assertNull(points.resize(0));

        // resizing structs in native memory keeps the elements that were never read
        Container<Point> inMemory = new Container<Point>(2) {};
        inMemory.toNative();
        // Viewed as ints, each Point is two ints, so int index 2 is the x of the second Point,
        // which then prints as (8, 0).
        IntContainer.from(inMemory).set(2, 8);
        assertEquals("[(0, 0), (8, 0), (0, 0)]", inMemory.resize(3).toString());
        // malloc(16) gives room for two 8-byte Points, which are then filled with 1, 2, 3, 4
        // through an int view.
        Container<Point> malloced = Container.from(new TypeInfo<Container<Point>>() {}, Native.malloc(16));
        IntContainer.from(malloced).copyFrom(IntContainer.fromData(1, 2, 3, 4), 4);
        // Only element 0 is read before resizing; element 1 must still come out as (3, 4) from
        // native memory.
        malloced.get(0);
        assertEquals("[(1, 2), (3, 4)]", malloced.resize(2).toString());
        malloced.toNative();
        assertEquals("[(1, 2), (3, 4)]", malloced.toString());
    }
}
