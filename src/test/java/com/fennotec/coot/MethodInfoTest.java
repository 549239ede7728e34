/*
 * Checks the MethodInfo that a method reference reports: two separate reference objects for one
 * static method share a single info object, that info equals one built by hand from wrapper
 * classes, and a void method's info has Void as its return type.
 */
package com.fennotec.coot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** The signatures behind the method reference jobs. */
class MethodInfoTest {

    static int add(int a, int b) {
        return a + b;
    }

    static void run() {
    }

    @Test
    void referencesToOneMethodShareAnInfoThatEqualsTheirGenericSignature() {
        MethodRef2<Integer, Integer, Integer> first = MethodInfoTest::add;
        MethodRef2<Integer, Integer, Integer> second = MethodInfoTest::add;
        assertNotSame(first, second);
        // assertSame requires one shared instance for both references, even though the reference
        // objects themselves are distinct.
        assertSame(first.getMethodInfo(), second.getMethodInfo());

        // add takes and returns int, but MethodInfo stores primitives as their wrappers, so an
        // info built from Integer.class must compare equal and hash the same.
        MethodInfo generic = new MethodInfo(Integer.class, Integer.class, Integer.class);
        assertEquals(generic, first.getMethodInfo());
        assertEquals(generic.hashCode(), first.getMethodInfo().hashCode());
        assertEquals("Integer(Integer, Integer)", first.getMethodInfo().toString());
        assertNotEquals(new MethodInfo(Long.class, Integer.class, Integer.class), generic);
        // Dropping one parameter type also makes the infos unequal, because equals compares the
        // whole parameter array.
        assertNotEquals(new MethodInfo(Integer.class, Integer.class), generic);

        VoidMethodRef0 noResult = MethodInfoTest::run;
        // run returns void, which MethodInfo stores as Void.class, so an info with only a Void
        // return and no parameters matches.
        assertEquals(new MethodInfo(Void.class), noResult.getMethodInfo());
    }
}
