/*
 * A byte-string container whose storage lives behind the swappable impl field: a Java byte array
 * (JavaData), native memory (NativeData), an offset view onto another String8 (ShiftedView), a
 * multi-index view over a flat String8 (DimensionsView), or a buffered struct field
 * (StructFieldView). Public methods delegate element access to impl. toNative and resize replace
 * impl on the same String8, so one object can move from a Java array into native memory and back
 * while callers keep their reference. The text methods treat a zero byte as the terminator and a
 * size of -1 as an unknown bound. Factories build instances from arrays, Java strings or raw
 * addresses, and cs8 pools read-only constants.
 */
package com.fennotec.coot;

import static com.fennotec.coot.NativeInformation.BYTE_SIZE;

import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class String8 extends AbstractContainer {
    /**
     * Not final because JavaData.toNative, NativeData.resize and StructFieldView.toNative assign a
     * new Impl to the owning String8's impl field.
     */
    private Impl impl;

    /**
     * Maps each Java string passed to cs8 to its read-only instance; this class adds entries and
     * never removes them.
     */
    private static Map<String, String8> pool = new HashMap<>();

    /**
     * Returned by nnc(String8) in place of null. Its Impl throws UnsupportedOperationException for
     * every call, so only the overrides below work on it: shift, resize, zero-length copyFrom and
     * a no-op setNativeControlled.
     */
    private static final String8 NULL_STRING8 = new String8(new Impl() {
        public int size() {throw new UnsupportedOperationException();}
        public int offset() {throw new UnsupportedOperationException();}
        public String8 shift(String8 parent, int offset) {throw new UnsupportedOperationException();}
        public void resize(String8 parent, int newSize) {throw new UnsupportedOperationException();}
        public CootPointer toNative(String8 parent) {throw new UnsupportedOperationException();}
        public void toNative(String8 parent, CootPointer address, boolean copyData) {throw new UnsupportedOperationException();}
        public byte get(int index) {throw new UnsupportedOperationException();}
        public byte set(int index, byte value) {throw new UnsupportedOperationException();}
        public boolean isNativeControlled() {throw new UnsupportedOperationException();}
        public void setNativeControlled(boolean nativeControlled) {throw new UnsupportedOperationException();}
    }) {
        public String8 shift(int... offsets) {
            assert(offsets != null);
            assert(offsets.length == 1);

            // Treats null as address 0, so shift(n) wraps address n * BYTE_SIZE, and shift(0)
            // gives null through from(long).
            return from(offsets[0] * BYTE_SIZE);
        }

        // Resizing the null string allocates a fresh native-controlled array container, so
        // resize(16) yields 16 zero bytes; unlike the regular resize, newSize 0 gives an empty
        // container rather than null.
        public String8 resize(int newSize) {
            assert(newSize >= 0) : newSize + " < 0";

            return new String8(true, newSize);
        }

        // Copying zero bytes into the null string changes nothing and returns null, matching what
        // nnc replaced.
        public String8 copyFrom(String8 other, int size) {
            assert(size == 0);
            return null;
        }

        public String8 copyFrom(byte[] other, int size) {
            assert(size == 0);
            return null;
        }

        public void setNativeControlled(boolean nativeControlled) {}
    };

    /**
     * With no extra dimensions storage is a plain JavaData of size bytes; otherwise a
     * DimensionsView wraps a flat String8 whose length multiply derives from all the dimensions.
     */
    public String8(int size, int... moreDimensions) {
        assert(size >= 0) : size + " < 0";
        assert(moreDimensions != null) : "moreDimensions == null";
        assert(Arrays.stream(moreDimensions).allMatch(d -> d >= 0)) : "dimension < 0";

        impl = moreDimensions.length == 0 ? new JavaData(false, size) : new DimensionsView(false, size, moreDimensions);
    }

    public String8(boolean nativeControlled, int size, int... moreDimensions) {
        assert(size >= 0) : size + " < 0";
        assert(moreDimensions != null) : "moreDimensions == null";
        assert(Arrays.stream(moreDimensions).allMatch(d -> d >= 0)) : "dimension < 0";

        impl = moreDimensions.length == 0 ? new JavaData(nativeControlled, size) : new DimensionsView(nativeControlled, size, moreDimensions);
    }

    /**
     * Field of a native struct: bytes are first buffered in the StructFieldView's own array, and
     * the view is given this object so it can later swap this.impl to native memory.
     */
    public String8(NativeClass parentNativeClass, int size, int... moreDimensions) {
        assert(parentNativeClass != null) : "parentNativeClass == null";
        assert(size >= 0) : size + " < 0";
        assert(moreDimensions != null) : "moreDimensions == null";
        assert(Arrays.stream(moreDimensions).allMatch(d -> d >= 0)) : "dimension < 0";
        assert(moreDimensions.length == 0) : "Multiple dimensions not yet implemented.";

        impl = new StructFieldView(parentNativeClass, this, size);
    }

    /**
     * Wraps memory that already exists at address; from(long) and from(AbstractData) reach this
     * constructor only with a non-zero pointer.
     */
    String8(CootPointer address) {
        assert(address != null) : "address == null";
        assert(Pointer.nativeValue(address) != 0) : "address == 0";

        impl = new NativeData(address);
    }

    private String8(Impl impl) {
        assert(impl != null): "impl == null";

        this.impl = impl;
    }

    /**
     * The result's size equals data.length, so there is no room for a terminator unless data
     * already ends in a zero byte.
     */
    public static String8 fromData(byte... data) {
        assert(data != null) : "data == null";

        return fromPartialData(data.length, data);
    }

    public static String8 fromData(char... data) {
        assert(data != null) : "data == null";

        return fromPartialData(data.length, data);
    }

    /**
     * size may exceed data.length; the extra bytes keep the zero that new byte arrays start with,
     * e.g. fromPartialData(5, 'a', 'b') holds 'a', 'b', 0, 0, 0.
     */
    public static String8 fromPartialData(int size, byte... data) {
        assert(data != null) : "data == null";
        assert(size >= data.length) : data.length + " > " + size;

        String8 c = new String8(size);
        for (int i = data.length - 1; i >= 0; i--)
            c.set(i, data[i]);

        return c;
    }

    /**
     * Each char goes through set(int, char), so only its low 8 bits are stored.
     */
    public static String8 fromPartialData(int size, char... data) {
        assert(data != null) : "data == null";
        assert(size >= data.length) : data.length + " > " + size;

        String8 c = new String8(size);
        for (int i = data.length - 1; i >= 0; i--)
            c.set(i, data[i]);

        return c;
    }

    /**
     * Rows may be fewer than dimension1 and shorter than dimension2; every cell not given stays
     * zero. Writes go through set(a, b, value), which maps the pair to a flat index.
     */
    public static String8 fromPartialData(int dimension1, int dimension2, byte[][] data) {
        assert(dimension1 >= 0): "dimension1 < 0";
        assert(dimension2 >= 0): "dimension2 < 0";
        assert(data != null) : "data == null";
        assert(data.length <= dimension1) : data.length + " > " + dimension1;
        assert(Arrays.stream(data).allMatch(dimension2Data -> dimension2Data != null && dimension2Data.length <= dimension2)) : "Invalid data.";

        String8 result = new String8(dimension1, dimension2);

        for (int a = data.length - 1; a >= 0; a--) {
            byte[] bData = data[a];
            for (int b = bData.length - 1; b >= 0; b--)
                result.set(a, b, bData[b]);
        }
        return result;
    }

    /**
     * Same as the two-dimensional form, one level deeper; every nested array must be non-null and
     * within its dimension.
     */
    public static String8 fromPartialData(int dimension1, int dimension2, int dimension3, byte[][][] data) {
        assert(dimension1 >= 0): "dimension1 < 0";
        assert(dimension2 >= 0): "dimension2 < 0";
        assert(dimension3 >= 0): "dimension3 < 0";
        assert(data != null) : "data == null";
        assert(data.length <= dimension1) : data.length + " > " + dimension1;
        assert(Arrays.stream(data).allMatch(dimension2Data -> dimension2Data != null && dimension2Data.length <= dimension2 &&
                Arrays.stream(dimension2Data).allMatch(dimension3Data -> dimension3Data != null && dimension3Data.length <= dimension3))) : "Invalid data.";

        String8 result = new String8(dimension1, dimension2, dimension3);

        for (int a = data.length - 1; a >= 0; a--) {
            byte[][] bData = data[a];
            for (int b = bData.length - 1; b >= 0; b--) {
                byte[] cData = bData[b];
                for (int c = cData.length - 1; c >= 0; c--)
                    result.set(a, b, c, cData[c]);
            }
        }
        return result;
    }

    /**
     * A String8 is returned as the same object, not copied; any other data is converted by its own
     * toNative, and the result reads the memory at the returned address.
     */
    public static String8 from(AbstractData data) {
        if (data == null)
            return null;
        else if (data instanceof String8)
            return (String8)data;
        else
            return new String8(data.toNative());
    }

    /**
     * Address 0 maps to null, so callers get null rather than a wrapper around a zero pointer.
     */
    public static String8 from(long address) {
        return address == 0 ? null : new String8(new NativePointer(address));
    }

    /**
     * Equal Java strings share one instance. Its array is one byte longer than the string, so the
     * last byte stays zero as terminator, e.g. cs8("ab") holds 'a', 'b', 0. Writes through set on
     * this impl throw IllegalArgumentException; on reuse the assert checks that the pooled bytes
     * still match the string.
     */
    public static String8 cs8(String javaString) {
        assert(javaString != null) : "javaString == null";

        String8 s8 = pool.get(javaString);
        if (s8 == null)
            pool.put(javaString, s8 = new String8(new JavaData(false, javaString.length() + 1) {
                {
                    // Starts at data.length - 2 to skip the terminator slot; each char is narrowed
                    // to its low byte.
                    for (int i = data.length - 2; i >= 0; i--)
                        data[i] = (byte)javaString.charAt(i);
                }

                public byte set(int index, byte value) {throw new IllegalArgumentException("Read-only string");}
            }));
        else
            assert(s8.equals(javaString)) : "Constant String8 altered: [" + javaString + "] -> [" + s8 + "]";

        return s8;
    }

    /**
     * Adds one byte for the terminator. With s8(length, string) a length equal to the string's
     * length leaves no terminator, e.g. s8(3, "abc").
     */
    public static String8 s8(String javaString) {
        assert(javaString != null) : "javaString == null";

        return s8(javaString.length() + 1, javaString);
    }

    public static String8 s8(int length, String javaString) {
        assert(javaString != null) : "javaString == null";
        assert(length >= javaString.length()) : javaString.length() + " > " + length;

        // Bytes past the copied characters stay zero, so any extra length acts as terminator and
        // padding.
        String8 s8 = new String8(length);

        for (int i = javaString.length() - 1; i >= 0; i--)
            s8.set(i, (byte)javaString.charAt(i));

        return s8;
    }

    public int size() {
        return impl.size();
    }

    public int offset() {
        return impl.offset();
    }

    public byte get(int index) {
        return impl.get(index);
    }

    public byte set(int index, byte value) {
        return impl.set(index, value);
    }

    /**
     * The char is narrowed to its low 8 bits, so (char)0x141 is stored as 0x41.
     */
    public byte set(int index, char value) {
        return impl.set(index, (byte)value);
    }

    /**
     * One offset moves by that many elements. On a DimensionsView, a full set of indices is first
     * turned into a flat offset by calculateIndex. Offset 0 returns this object; otherwise impl
     * builds a container sharing the same storage, and from native memory the result is null when
     * the shifted address is 0.
     */
    public String8 shift(int... offsets) {
        assert(offsets != null);
        assert(offsets.length == 1 || (impl instanceof DimensionsView && offsets.length == ((DimensionsView)impl).dimensions.length));

        int offset = offsets.length == 1 ? offsets[0] : ((DimensionsView)impl).calculateIndex(offsets);
        return offset == 0 ? this : impl.shift(this, offset);
    }

    /**
     * impl may install a different Impl on this object (NativeData switches it to JavaData). The
     * same object is returned, except that newSize 0 returns null after impl has already been
     * resized to empty.
     */
    public String8 resize(int newSize) {
        assert(newSize >= 0) : newSize + " < 0";

        impl.resize(this, newSize);

        return newSize == 0 ? null : this;
    }

    /**
     * Returns a copy, so callers cannot alter the view's dimensions. Flat containers report one
     * dimension equal to size(), which is -1 for native memory of unknown size.
     */
    public int[] getDimensions() {
        if (impl instanceof DimensionsView) {
            int[] dimensions = ((DimensionsView)impl).dimensions;
            return Arrays.copyOf(dimensions, dimensions.length);
        } else
            return new int[]{size()};
    }

    public byte get() {
        return impl.get(0);
    }

    /**
     * Indices are mapped by calculateIndex to a flat position in the wrapped container. Flat
     * containers throw instead of treating the indices as one offset.
     */
    public byte get(int... dimensions) {
        if (impl instanceof DimensionsView) {
            DimensionsView dv = (DimensionsView)impl;
            return dv.origContainer.get(dv.calculateIndex(dimensions));
        } else
            throw new IllegalArgumentException("Not a multidimensional container.");
    }

    public byte set(byte value) {
        return impl.set(0, value);
    }

    public byte set(char value) {
        return impl.set(0, (byte)value);
    }

    /**
     * Both multi-index setters box their indices into an array and share set(int[], byte).
     */
    public byte set(int dimension1, int dimension2, byte value) {
        return set(new int[]{dimension1, dimension2}, value);
    }

    public byte set(int dimension1, int dimension2, int dimension3, byte value) {
        return set(new int[]{dimension1, dimension2, dimension3}, value);
    }

    public byte set(int[] dimensions, byte value) {
        if (impl instanceof DimensionsView) {
            DimensionsView dv = (DimensionsView)impl;
            return dv.origContainer.set(dv.calculateIndex(dimensions), value);
        } else
            throw new IllegalArgumentException("Not a multidimensional container.");
    }

    /**
     * Reads all size bytes into a temporary array before writing any. This keeps overlapping
     * copies correct: with t = s.shift(1), t.copyFrom(s, 3) would otherwise read s[1] after it had
     * been overwritten with s[0]. Size -1 on either side skips the bound check.
     */
    public String8 copyFrom(String8 other, int size) {
        assert(size >= 0);
        assert(other != null || size == 0);
        assert(other == null || other.size() == -1 || size <= other.size());
        assert(size() == -1 || size <= size());

        byte copied[] = new byte[size];
        for (int i = 0; i < size; i++)
            copied[i] = other.get(i);

        for (int i = 0; i < size; i++)
            set(i, copied[i]);

        return this;
    }

    /**
     * Writes straight from the array, element by element, through this container's set.
     */
    public String8 copyFrom(byte[] other, int size) {
        assert(size >= 0);
        assert(other != null || size == 0);
        assert(other == null || size <= other.length);
        assert(size() == -1 || size <= size());

        for (int i = 0; i < size; i++)
            set(i, other[i]);

        return this;
    }

    /**
     * Copies other up to its first zero byte (length()), then writes one terminator, so "hi"
     * writes 'h', 'i', 0 and the destination needs length() + 1 bytes.
     */
    public String8 copyFrom(String8 other) {
        assert(other != null);
        assert(size() == -1 || size() >= other.length() + 1);

        int i = 0, count = other.length();
        for (; i < count; i++)
            set(i, other.get(i));
        set(i, (byte)0);

        return this;
    }

    /**
     * Each char is narrowed to its low byte by set(int, char), and a terminator follows the last
     * one.
     */
    public String8 copyFrom(String other) {
        assert(other != null);
        assert(size() == -1 || size() >= other.length() + 1);

        int i = 0, count = other.length();
        for (; i < count; i++)
            set(i, other.charAt(i));
        set(i, (byte)0);

        return this;
    }

    /**
     * The array's length sets the count: bytes 0 to other.length - 1 are read from this container.
     */
    public String8 copyTo(byte[] other) {
        assert(other != null);
        assert(size() == -1 || size() >= other.length);

        for (int i = other.length - 1; i >= 0; i--)
            other[i] = get(i);

        return this;
    }

    /**
     * Fills the half-open range [fromIndex, toIndex); equal indices write nothing.
     */
    public String8 fill(int fromIndex, int toIndex, byte value) {
        assert(fromIndex <= toIndex);
        assert(size() == -1 || toIndex <= size());

        for (int i = fromIndex; i < toIndex; i++)
            set(i, value);

        return this;
    }

    public String8 fill(int fromIndex, int toIndex, char value) {
        assert(fromIndex <= toIndex);
        assert(size() == -1 || toIndex <= size());

        for (int i = fromIndex; i < toIndex; i++)
            set(i, value);

        return this;
    }

    /**
     * The range is copied out, sorted and written back. Arrays.sort on byte[] uses signed order,
     * so bytes 0x80 to 0xFF sort before 0x00 to 0x7F, unlike the unsigned comparison in compareTo.
     */
    public String8 sort(int fromIndex, int toIndex) {
        assert(fromIndex <= toIndex);
        assert(size() == -1 || toIndex <= size());

        byte[] a = new byte[toIndex - fromIndex];
        for (int i = fromIndex; i < toIndex; i++)
            a[i - fromIndex] = get(i);

        Arrays.sort(a);

        for (int i = fromIndex; i < toIndex; i++)
            set(i, a[i - fromIndex]);

        return this;
    }

    /**
     * Bytes are boxed so the caller's Comparator decides the order; the write-back unboxes each
     * one.
     */
    public String8 sort(int fromIndex, int toIndex, Comparator<Byte> c) {
        assert(fromIndex <= toIndex);
        assert(size() == -1 || toIndex <= size());

        Byte[] a = new Byte[toIndex - fromIndex];
        for (int i = fromIndex; i < toIndex; i++)
            a[i - fromIndex] = get(i);

        Arrays.sort(a, c);

        for (int i = fromIndex; i < toIndex; i++)
            set(i, a[i - fromIndex]);

        return this;
    }

    /**
     * With asString false, renders every byte as a signed decimal number, nested in brackets per
     * dimension. braceLocations[i] is how many flat elements one block at level i spans:
     * dimensions {2, 3} give {6, 3}, so the output is [[b0, b1, b2], [b3, b4, b5]].
     */
    public String toString(boolean asString) {
        if (asString)
            return toString();

        int size = size();

        if (size == -1)
            return "[Unknown Size]";
        else if (size == 0)
            return "[]";

        int[] dimensions = getDimensions();
        int[] braceLocations = new int[dimensions.length];
        // The innermost level closes after each dimensions[last] elements; each outer level spans
        // its own dimension times the level inside it.
        braceLocations[dimensions.length - 1] = dimensions[dimensions.length -1];
        for (int i = dimensions.length - 2; i >= 0; i--)
            braceLocations[i] = braceLocations[i + 1] * dimensions[i];

        StringBuilder sb = new StringBuilder();

        for (int i = braceLocations.length - 1; i >= 0; i--)
            sb.append("[");

        for (int i = 0; i < size; i++) {
            if (i > 0) {
                int braceCount = 0;
                for (int j = braceLocations.length - 1; j >= 0 ; j--) {
                    // Counts how many levels end just before element i. For {6, 3} at i = 3 only 3
                    // divides i, so one "]" closes and one "[" opens around the comma.
                    if (i % braceLocations[j] == 0)
                        braceCount++;
                }
                for (int j = braceCount; j >= 1 ; j--)
                    sb.append("]");
                sb.append(", ");
                for (int j = braceCount; j >= 1 ; j--)
                    sb.append("[");
            }

            sb.append(get(i));
        }

        for (int i = braceLocations.length - 1; i >= 0; i--)
            sb.append("]");

        return sb.toString();
    }

    /**
     * Stops at the first zero byte or after maxLength bytes, turning each byte into one char.
     */
    public String toString(int maxLength) {
        assert(maxLength >= 0);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < maxLength; i++) {
            byte b = impl.get(i);
            if (b == (byte)0)
                break;
            sb.append((char)b);
        }
        return sb.toString();
    }

    /**
     * Returns the index of the first zero byte, or size if there is none. An unknown size (-1)
     * becomes Integer.MAX_VALUE, so native memory is scanned until a zero byte is found.
     */
    public int length() {
        int size = impl.size();
        if (size == -1)
            size = Integer.MAX_VALUE;

        for (int i = 0; i < size; i++)
            if (impl.get(i) == (byte)0)
                return i;

        return size;
    }

    public int compareTo(String8 other) {
        return compareTo(other, Integer.MAX_VALUE);
    }

    /**
     * Returns the unsigned difference of the first differing bytes, or at this string's
     * terminator, looking at most n bytes. A string that reaches its size without a terminator
     * acts as if a zero followed: "ab" (size 2) against "abc" gives 0 - 'c' = -99.
     */
    public int compareTo(String8 other, int n) {
        assert(other != null) : "other == null";
        assert(n >= 0) : "n < 0";

        int size1 = impl.size();
        int size2 = other.impl.size();
        // Size -1 means the bound is unknown, so only n or a terminator can end the loop.
        if (size1 == -1)
            size1 = Integer.MAX_VALUE;
        if (size2 == -1)
            size2 = Integer.MAX_VALUE;

        int min = Math.min(size1, Math.min(size2, n));
        int index;
        for (index = 0; index < min; index++) {
            byte b1 = impl.get(index), b2 = other.impl.get(index);

            if (b1 == (byte)0 || b1 != b2)
                return Byte.toUnsignedInt(b1) - Byte.toUnsignedInt(b2);
        }
        // The loop reached n with every byte equal, as in comparing "abc" and "abd" with n = 2.
        if (index == n)
            return 0;
        else {
            // The loop ended at one string's size; that side reads as zero, and the other side
            // supplies its next byte.
            byte b1 = index == size1 ? (byte)0 : impl.get(index), b2 = index == size2 ? (byte)0 : other.impl.get(index);
            return Byte.toUnsignedInt(b1) - Byte.toUnsignedInt(b2);
        }
    }

    public int compareToIgnoreCase(String8 other) {
        return compareToIgnoreCase(other, Integer.MAX_VALUE);
    }

    /**
     * Like compareTo, but each byte is passed through Character.toLowerCase and narrowed back, so
     * ASCII letters match across case before the unsigned difference is taken.
     */
    public int compareToIgnoreCase(String8 other, int n) {
        assert(other != null) : "other == null";
        assert(n >= 0) : "n < 0";

        int size1 = impl.size();
        int size2 = other.impl.size();
        if (size1 == -1)
            size1 = Integer.MAX_VALUE;
        if (size2 == -1)
            size2 = Integer.MAX_VALUE;

        int min = Math.min(size1, Math.min(size2, n));
        int index;
        for (index = 0; index < min; index++) {
            byte b1 = (byte)Character.toLowerCase(impl.get(index)), b2 = (byte)Character.toLowerCase(other.impl.get(index));

            if (b1 == (byte)0 || b1 != b2)
                return Byte.toUnsignedInt(b1) - Byte.toUnsignedInt(b2);
        }
        if (index == n)
            return 0;
        else {
            byte b1 = index == size1 ? (byte)0 : (byte)Character.toLowerCase(impl.get(index)), b2 = index == size2 ? (byte)0 : (byte)Character.toLowerCase(other.impl.get(index));
            return Byte.toUnsignedInt(b1) - Byte.toUnsignedInt(b2);
        }
    }

    /**
     * Overloads Object.equals rather than overriding it, so only calls whose argument is
     * statically a String8 reach it; true when compareTo returns 0.
     */
    public boolean equals(String8 other) {
        if (compareTo(other, Integer.MAX_VALUE) == 0)
            return true;
        else
            return false;
    }

    public boolean equals(String8 other, int n) {
        if (compareTo(other, n) == 0)
            return true;
        else
            return false;
    }

    public boolean equalsIgnoreCase(String8 other) {
        if (compareToIgnoreCase(other, Integer.MAX_VALUE) == 0)
            return true;
        else
            return false;
    }

    public boolean equalsIgnoreCase(String8 other, int n) {
        if (compareToIgnoreCase(other, n) == 0)
            return true;
        else
            return false;
    }

    public int compareTo(String other) {
        return compareTo(other, Integer.MAX_VALUE);
    }

    /**
     * The Java string has no terminator: its end counts as a zero byte, and each char is narrowed
     * to its low byte before comparing.
     */
    public int compareTo(String other, int n) {
        assert(other != null) : "other == null";
        assert(n >= 0) : "n < 0";

        int size1 = impl.size();
        int size2 = other.length();
        if (size1 == -1)
            size1 = Integer.MAX_VALUE;

        int min = Math.min(size1, Math.min(size2, n));
        int index;
        for (index = 0; index < min; index++) {
            byte b1 = impl.get(index), b2 = (byte)other.charAt(index);

            if (b1 == (byte)0 || b1 != b2)
                return Byte.toUnsignedInt(b1) - Byte.toUnsignedInt(b2);
        }
        if (index == n)
            return 0;
        else {
            // index == size2 means the Java string has run out, so its side reads as zero.
            byte b1 = index == size1 ? (byte)0 : impl.get(index), b2 = index == size2 ? (byte)0 : (byte)other.charAt(index);
            return Byte.toUnsignedInt(b1) - Byte.toUnsignedInt(b2);
        }
    }

    public int compareToIgnoreCase(String other) {
        return compareToIgnoreCase(other, Integer.MAX_VALUE);
    }

    /**
     * Lower-cases both sides with Character.toLowerCase, then compares them as in
     * compareTo(String, int).
     */
    public int compareToIgnoreCase(String other, int n) {
        assert(other != null) : "other == null";
        assert(n >= 0) : "n < 0";

        int size1 = impl.size();
        int size2 = other.length();
        if (size1 == -1)
            size1 = Integer.MAX_VALUE;

        int min = Math.min(size1, Math.min(size2, n));
        int index;
        for (index = 0; index < min; index++) {
            byte b1 = (byte)Character.toLowerCase(impl.get(index)), b2 = (byte)Character.toLowerCase(other.charAt(index));

            if (b1 == (byte)0 || b1 != b2)
                return Byte.toUnsignedInt(b1) - Byte.toUnsignedInt(b2);
        }
        if (index == n)
            return 0;
        else {
            byte b1 = index == size1 ? (byte)0 : (byte)Character.toLowerCase(impl.get(index)), b2 = index == size2 ? (byte)0 : (byte)Character.toLowerCase(other.charAt(index));
            return Byte.toUnsignedInt(b1) - Byte.toUnsignedInt(b2);
        }
    }

    public boolean equals(String other) {
        if (compareTo(other, Integer.MAX_VALUE) == 0)
            return true;
        else
            return false;
    }

    public boolean equals(String other, int n) {
        if (compareTo(other, n) == 0)
            return true;
        else
            return false;
    }

    public boolean equalsIgnoreCase(String other) {
        if (compareToIgnoreCase(other, Integer.MAX_VALUE) == 0)
            return true;
        else
            return false;
    }

    public boolean equalsIgnoreCase(String other, int n) {
        if (compareToIgnoreCase(other, n) == 0)
            return true;
        else
            return false;
    }

    /**
     * Decodes up to size() bytes or the first zero; an unknown size scans native memory until a
     * zero byte.
     */
    public String toString() {
        int size = impl.size();

        return toString(size == -1 ? Integer.MAX_VALUE : size);
    }

    /**
     * For array storage this allocates native memory, copies the bytes and replaces impl, so later
     * reads and writes go to the returned address.
     */
    public CootPointer toNative() {
        return impl.toNative(this);
    }

    /**
     * Binds this container to memory the caller owns; with copyData false the bytes already at
     * address are kept.
     */
    void toNative(CootPointer address, boolean copyData) {
        impl.toNative(this, address, copyData);
    }

    ImplCommon<?> getImpl() {
        return impl;
    }

    /**
     * Maps null to NULL_STRING8 so calls such as shift or resize can be made without a null check.
     */
    public static String8 nnc(String8 orig) {
        return orig == null ? NULL_STRING8 : orig;
    }

    /**
     * The anonymous TypeInfo subclass keeps the Container<String8> type argument in its generic
     * superclass, where it can be read at run time.
     */
    public static Container<String8> nnc(Container<String8> orig) {
        return Container.nnc(new TypeInfo<Container<String8>>(){}, orig);
    }

    /**
     * Heap storage whose size is the array length. data is not private, so cs8's anonymous
     * subclass can fill it.
     */
    private static class JavaData extends JavaDataCommon<String8> implements Impl {
        byte[] data;

        private JavaData(boolean nativeControlled, int size) {
            super(nativeControlled);

            assert(size >= 0) : size + " < 0";

            data = new byte[size];
        }

        public int size() {return data.length;}

        public byte get(int index) {
            assert(index >= 0) : "index < 0";
            assert(index < data.length) : index + " >= " +  data.length;

            return data[index];
        }

        public byte set(int index, byte value) {
            assert(index >= 0) : "index < 0";
            assert(index < data.length) : index + " >= " +  data.length;

            data[index] = value;

            return value;
        }

        /**
         * The ShiftedView reads through parent.get, so it follows whatever impl the parent has
         * later, including native memory after toNative.
         */
        public String8 shift(String8 parent, int offset) {
            assert(parent != null) : "parent == null";
            assert(parent.impl == this) : "parent.impl != this";
            assert(offset != 0) : "offset == 0";

            return new String8(new ShiftedView(parent, offset));
        }

        /**
         * Copies the shared prefix into a new array: growing pads with zeros, shrinking drops the
         * tail, e.g. 5 bytes resized to 3 keep indices 0 to 2.
         */
        public void resize(String8 parent, int newSize) {
            assert(parent != null) : "parent == null";
            assert(parent.impl == this) : "parent.impl != this";
            assert(newSize >= 0) : newSize + " < 0";

            byte[] newData = new byte[newSize];
            System.arraycopy(data, 0, newData, 0, Math.min(data.length, newSize));

            data = newData;
        }

        /**
         * After this call the parent holds NativeData and the Java array is no longer referenced
         * by it; the new memory takes this impl's nativeControlled flag.
         */
        public CootPointer toNative(String8 parent) {
            assert(parent != null) : "parent == null";
            assert(parent.impl == this) : "parent.impl != this";

            NativeData nc = new NativeData(data.length, nativeControlled);

            for (int i = data.length - 1; i >= 0; i--)
                nc.set(i, data[i]);

            parent.impl = nc;

            return nc.address;
        }

        /**
         * Moves the parent onto memory given by the caller instead of allocating; the array length
         * decides how many bytes are copied.
         */
        public void toNative(String8 parent, CootPointer address, boolean copyData) {
            assert(parent != null) : "parent == null";
            assert(parent.impl == this) : "parent.impl != this";
            assert(address != null) : "address == null";
            assert(Pointer.nativeValue(address) != 0) : "address == 0";

            NativeData nc = new NativeData(address);
            if (copyData)
                for (int i = data.length - 1; i >= 0; i--)
                    nc.set(i, data[i]);

            parent.impl = nc;
        }

    }

    /**
     * Each element sits at index * BYTE_SIZE from address. With size -1 the bound asserts are
     * skipped; indices may go below zero down to -offset().
     */
    private static class NativeData extends NativeDataCommon<String8> implements Impl {
        private NativeData(CootPointer address) {
            super(address, BYTE_SIZE);
        }

        private NativeData(int size, boolean nativeControlled) {
            super(size, BYTE_SIZE, nativeControlled);
        }

        public byte get(int index) {
            assert(size() == -1 || index >= -offset()) : "index < " + -offset();
            assert(size() == -1 || index < size()) : index + " >= " +  size();

            return address.getByte(index * BYTE_SIZE);
        }

        public byte set(int index, byte value) {
            assert(size() == -1 || index >= -offset()) : "index < " + -offset();
            assert(size() == -1 || index < size()) : index + " >= " +  size();

            address.setByte(index * BYTE_SIZE, value);

            return value;
        }

        public String8 shift(String8 parent, int offset) {
            assert(parent != null) : "parent == null";
            assert(parent.impl == this) : "parent.impl != this";
            assert(offset != 0) : "offset == 0";

            // share gives a pointer into the same memory, so the new String8 aliases this one; a
            // result of 0 gives null, as in from(long).
            CootPointer shiftedAddress = address.share(offset * BYTE_SIZE);

            return Pointer.nativeValue(shiftedAddress) == 0 ? null : new String8(shiftedAddress);
        }

        /**
         * Moves native contents back into a JavaData of newSize; parent.impl is switched before
         * copying, and the loop reads through this object's address field. For a JavaPointer, a
         * byte size that is not a multiple of BYTE_SIZE is rounded up to a whole element when
         * growing, by copying into a larger JavaPointer. Other memory is passed to realloc for
         * newSize elements and oldSize is set to newSize, so the loop copies newSize elements from
         * the reallocated block.
         */
        public void resize(String8 parent, int newSize) {
            assert(parent != null) : "parent == null";
            assert(parent.impl == this) : "parent.impl != this";
            assert(newSize >= 0) : newSize + " < 0";
            assert(address instanceof BasePointer) : "Invalid memory state: " + address.getClass().getSimpleName();

            JavaData newData = new JavaData(address.isNativeControlled(), newSize);
            byte[] data = newData.data;

            parent.impl = newData;

            int oldSize;
            if (address instanceof JavaPointer) {
                int byteSize = (int)((JavaPointer)address).getSize();
                oldSize = byteSize / BYTE_SIZE;

                address.setNativeControlled(false);

                if (byteSize % BYTE_SIZE != 0 && newSize > oldSize) {
                    oldSize++;

                    JavaPointer newAddress = new JavaPointer((long)oldSize * BYTE_SIZE);
                    NativeHelper.MemoryFunctions.memcpy(newAddress, address, byteSize);

                    address = newAddress;
                }
            } else {
                address.setNativeControlled(true);
                oldSize = newSize;

                address = new JavaPointer(NativeHelper.MemoryFunctions.realloc(address, (long)newSize * BYTE_SIZE), (long)newSize * BYTE_SIZE, false);
            }

            for (int i = Math.min(oldSize, newSize) - 1; i >= 0; i--)
                data[i] = get(i);
        }

    }

    /**
     * Index i maps to origContainer's index i + offset, so writes land in the parent's storage.
     */
    private static class ShiftedView extends ShiftedViewCommon<String8> implements Impl {
        private ShiftedView(String8 origContainer, int offset)  {
            super(origContainer, offset, BYTE_SIZE);
        }

        public byte get(int index) {return origContainer.get(index + offset);}

        public byte set(int index, byte value) {return origContainer.set(index + offset, value);}

        /**
         * Views have no storage of their own to resize; only the underlying container can be
         * resized.
         */
        public void resize(String8 parent, int newSize) {throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());}

    }

    /**
     * Holds a flat String8 of all elements; get and set with one index address that flat storage
     * directly.
     */
    private static class DimensionsView extends DimensionsViewCommon<String8> implements Impl {
        private DimensionsView(boolean nativeControlled, int size, int... moreDimensions) {
            super(new String8(nativeControlled, multiply(size, moreDimensions)), size, moreDimensions);
        }

        public byte get(int index) {return origContainer.get(index);}

        public byte set(int index, byte value) {return origContainer.set(index, value);}

        public void resize(String8 parent, int newSize) {throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());}

    }

    /**
     * Buffers the field's bytes in a Java array while they fit. An index outside the buffer first
     * calls nativeClass.toNative() and then goes through container.impl, so the access uses
     * whatever impl the container has after that call, such as the NativeData installed by
     * toNative(parent, address, copyData).
     */
    private static class StructFieldView extends StructFieldViewCommon<String8> implements Impl {
        private final byte[] data;

        private StructFieldView(NativeClass nativeClass, String8 container, int size) {
            super(nativeClass, container);

            assert(size >= 0) : size + " < 0";

            data = new byte[size];
        }

        public byte get(int index) {
            if (index >= 0 && index < data.length)
                return data[index];
            else {
                nativeClass.toNative();

                return container.impl.get(index);
            }
        }

        public byte set(int index, byte value) {
            if (index >= 0 && index < data.length) {
                data[index] = value;

                return value;
            } else {
                nativeClass.toNative();

                return container.impl.set(index, value);
            }
        }

        /**
         * Returns the size in bytes when byteSize is true, otherwise in elements.
         */
        int fieldSize(boolean byteSize) {return byteSize ? data.length * BYTE_SIZE : data.length;}

        public String8 shift(String8 parent, int offset) {
            assert(parent != null) : "parent == null";
            assert(parent.impl == this) : "parent.impl != this";
            assert(parent == container) : "parent != container";
            assert(offset != 0) : "offset == 0";

            return new String8(new ShiftedView(parent, offset));
        }

        public void resize(String8 parent, int newSize) {throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());}

        /**
         * Binds the container to the field's memory at address; with copyData true the buffered
         * bytes are written there first.
         */
        public void toNative(String8 parent, CootPointer address, boolean copyData) {
            assert(parent != null) : "parent == null";
            assert(parent.impl == this) : "parent.impl != this";
            assert(parent == container) : "parent != container";
            assert(address != null) : "address == null";
            assert(Pointer.nativeValue(address) != 0) : "address == 0";

            NativeData nc = new NativeData(address);
            if (copyData)
                for (int i = data.length - 1; i >= 0; i--)
                    nc.set(i, data[i]);

            parent.impl = nc;
        }

    }

    /**
     * Adds byte-typed element access to the shared ImplCommon contract that every storage kind
     * here implements.
     */
    private interface Impl extends ImplCommon<String8> {
        byte get(int index);

        byte set(int index, byte value);

    }

}
