/*
 * Checks that NativeClass subclasses get C struct layout from the order and size of their
 * container fields. This covers padding and alignment, nested arrays of structs, explicit offsets
 * through FieldConfig, and copies that do not share memory. Reading a field through another
 * container type shows the bytes as C stores them. The bit-field helpers read and write masked
 * bits of an int, long, byte, short or boolean field while keeping the other bits.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fennotec.coot.BooleanContainer;
import com.fennotec.coot.Container;
import com.fennotec.coot.DoubleContainer;
import com.fennotec.coot.FieldConfig;
import com.fennotec.coot.IntContainer;
import com.fennotec.coot.LongContainer;
import com.fennotec.coot.NativeClass;
import com.fennotec.coot.NativeInformation;
import com.fennotec.coot.ShortContainer;
import com.fennotec.coot.String8;
import org.junit.jupiter.api.Test;

/** Job 6: structs. */
class NativeClassTest {

    /** struct { char c; double d; short s; } */
    public static class Mixed extends NativeClass {
        /**
         * One char at offset 0; the test expects the following double aligned to offset 8.
         */
        public final String8 c = new String8(this, 1);
        public final DoubleContainer d = new DoubleContainer(this, 1);
        /**
         * The short lands at 16, and the struct rounds up to 24, a multiple of the double's 8-byte
         * alignment.
         */
        public final ShortContainer s = new ShortContainer(this, 1);
    }

    /** struct { struct point ends[2]; char name[3]; } */
    public static class Line extends NativeClass {
        /**
         * Two 8-byte Points fill offsets 0 to 15, so name starts at 16, and its 3 chars padded to
         * int alignment make 20.
         */
        public final Container<ContainerTest.Point> ends = new Container<ContainerTest.Point>(this, 2) {};
        public final String8 name = new String8(this, 3);
    }

    /** A packed struct: { char tag; int value; } with value at offset 1. */
    public static class Packed extends NativeClass {
        /**
         * Explicit offsets replace the usual alignment, which would have put value at 4.
         */
        @FieldConfig(offset = 0)
        public final String8 tag = new String8(this, 1);
        @FieldConfig(offset = 1)
        public final IntContainer value = new IntContainer(this, 1);
    }

    /** struct { int mode : 3; unsigned flag : 1; } in one int, and a long one. */
    public static class Bits extends NativeClass {
        public final IntContainer bits = new IntContainer(this, 1);
        public final LongContainer wide = new LongContainer(this, 1);
        public final String8 small = new String8(this, 1);
        public final ShortContainer half = new ShortContainer(this, 1);
        public final BooleanContainer on = new BooleanContainer(this, 1);

        int mode() {
            // Mask 0x7 is the low three bits, read as a signed value.
            return readSignedBitField(bits, 0x7);
        }

        int setMode(int value) {
            return writeSignedBitField(bits, 0x7, value);
        }

        int setFlag(int value) {
            // Mask 0x8 is bit 3, the one-bit unsigned flag just above mode.
            return writeUnsignedBitField(bits, 0x8, value);
        }
    }

    @Test
    void structsJob() {
        // A fresh struct is not yet native controlled, checked here through its field d.
        assertFalse(new Mixed().d.isNativeControlled());
        Mixed m = new Mixed();
        assertEquals(24, NativeInformation.classSize(m));
        assertEquals(8, NativeInformation.fieldOffset(m.d));
        assertEquals(16, NativeInformation.fieldOffset(m.s));
        assertEquals(2, NativeInformation.fieldSize(m.s));
        m.c.set('x');
        m.d.set(1.5);
        m.s.set((short) 7);

        // the struct in native memory has the C layout
        DoubleContainer asDoubles = DoubleContainer.from(m.c);
        // Double index 1 is byte offset 8, where d lives.
        assertEquals(1.5, asDoubles.get(1));
        // Short index 8 is byte offset 16, where s lives.
        assertEquals(7, ShortContainer.from(m.c).get(8));
        assertEquals('x', m.c.get());
        // Writing d after the view was made shows through it, so the view shares the struct's
        // memory.
        m.d.set(2.5);
        assertEquals(2.5, asDoubles.get(1));

        // copy gets separate memory: changing copy.d leaves m.d at 2.5, while copy.s keeps the
        // copied 7.
        Mixed copy = m.copy();
        copy.d.set(3.5);
        assertEquals(2.5, m.d.get());
        assertEquals(7, copy.s.get());

        Line line = new Line();
        assertEquals(20, NativeInformation.classSize(line));
        assertEquals(16, NativeInformation.fieldOffset(line.name));
        // ends[1] starts at 8 and y is its second int, so y sits at offset 12.
        assertEquals(12, NativeInformation.fieldOffset(line.ends.get(1).y));
        line.ends.get(1).y.set(6);
        line.name.set(0, 'L');
        // Int index 3 is offset 12, ends[1].y, and char index 16 is name[0].
        assertEquals(6, IntContainer.from(line.ends).get(3));
        assertEquals('L', String8.from(line.ends).get(16));

        Packed p = new Packed();
        assertEquals(1, NativeInformation.fieldOffset(p.value));
        // The test expects the low byte 0x04 right after tag, at offset 1, so value's bytes are
        // stored lowest first.
        p.value.set(0x01020304);
        assertEquals(0x04, String8.from(p.tag).get(1));
    }

    @Test
    void bitFieldsKeepTheirNeighbours() {
        Bits b = new Bits();
        // The upper bits 0xF0 are set first so the test can show that the bit-field writes keep
        // them.
        b.bits.set(0xF0);
        // 3 fits in three signed bits, but 7 is binary 111, which as a signed 3-bit value is -1.
        assertEquals(3, b.setMode(3));
        assertEquals(-1, b.setMode(7));
        assertEquals(-1, b.mode());
        // 3 is cut to one bit, so the flag stores and returns 1; 0xF0 plus mode 7 plus flag 8
        // gives 0xFF.
        assertEquals(1, b.setFlag(3));
        assertEquals(0xFF, b.bits.get());
        // Mask 0xF0 holds four bits; -4 is 1100 in four bits, stored as 0xC0, which reads back
        // signed as -4 and unsigned as 12.
        assertEquals(-4L, NativeClassBits.signedLong(b.wide, 0xF0L, -4L));
        assertEquals(12L, NativeClassBits.unsignedLong(b.wide, 0xF0L, -4L));
        assertEquals(0xC0L, b.wide.get());
        // -2 in four bits is 1110, which shifted under mask 0xF0 gives 0xE0.
        assertEquals(-2, NativeClassBits.signedByte(b.small, 0xF0, (byte) -2));
        assertEquals((byte) 0xE0, b.small.get());
        // 5 shifted under mask 0x0700 is stored as 0x0500.
        assertEquals(5, NativeClassBits.unsignedShort(b.half, 0x0700, (short) 5));
        assertEquals(0x0500, b.half.get());
        b.on.set(true);
        // Bit 2 is set next to the bit 0 written by set(true), so the byte reads 0x5.
        assertEquals(true, NativeClassBits.flag(b.on, 0x4, true));
        assertEquals(0x5, String8.from(b.on).get());
    }

    /** Calls the protected helpers as a translated struct would. */
    abstract static class NativeClassBits extends NativeClass {
        static long signedLong(LongContainer c, long mask, long value) {
            return writeSignedBitField(c, mask, value);
        }

        static long unsignedLong(LongContainer c, long mask, long value) {
            return writeUnsignedBitField(c, mask, value);
        }

        static byte signedByte(String8 c, int mask, byte value) {
            return writeSignedBitField(c, mask, value);
        }

        static boolean flag(BooleanContainer c, int mask, boolean value) {
            // Writes the bit and reads the same bit back, so the result is true only if both
            // report true.
            return writeUnsignedBitField(c, mask, value) && readUnsignedBitField(c, mask);
        }

        static short unsignedShort(ShortContainer c, int mask, short value) {
            return writeUnsignedBitField(c, mask, value);
        }
    }
}
