/*
 * Stores a sequence of floats behind a replaceable strategy object held in the impl field: a Java
 * array, native memory, a flat container viewed as several dimensions, a window offset into
 * another container, or a buffered field of a NativeClass. Public accessors, shift, resize and
 * toNative all delegate to that strategy. Converting to native memory or resizing a native block
 * swaps the container's own impl, so a FloatContainer object stays valid while its storage moves.
 * Views keep a reference to the container they come from and read through its public methods, so
 * they follow such swaps.
 */
package com.fennotec.coot;

import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Element indices are in floats; byte offsets are derived by multiplying by Float.BYTES wherever
 * native memory is touched.
 */
public class FloatContainer extends AbstractContainer {
    /**
     * Not final: JavaData.toNative, NativeData.resize and StructFieldView.toNative assign a new
     * strategy here, so code must not cache impl across those calls.
     */
    private Impl impl;

    private static final FloatContainer NULL_FLOAT_CONTAINER = new FloatContainer(new Impl() {
        @Override public int size() { throw new UnsupportedOperationException(); }
        @Override public int offset() { throw new UnsupportedOperationException(); }
        @Override public FloatContainer shift(FloatContainer parent, int offset) { throw new UnsupportedOperationException(); }
        @Override public void resize(FloatContainer parent, int newSize) { throw new UnsupportedOperationException(); }
        @Override public CootPointer toNative(FloatContainer parent) { throw new UnsupportedOperationException(); }
        @Override public void toNative(FloatContainer parent, CootPointer address, boolean copyData) { throw new UnsupportedOperationException(); }
        @Override public float get(int index) { throw new UnsupportedOperationException(); }
        @Override public float set(int index, float value) { throw new UnsupportedOperationException(); }
        @Override public boolean isNativeControlled() { throw new UnsupportedOperationException(); }
        @Override public void setNativeControlled(boolean nativeControlled) { throw new UnsupportedOperationException(); }
    }) {
        @Override public FloatContainer shift(int... offsets) { assert offsets != null; assert offsets.length == 1; return from(offsets[0] * Float.BYTES); }
        @Override public FloatContainer resize(int newSize) { assert newSize >= 0 : newSize + " < 0"; return new FloatContainer(true, newSize); }
        @Override public FloatContainer copyFrom(FloatContainer other, int size) { assert size == 0; return null; }
        @Override public FloatContainer copyFrom(float[] other, int size) { assert size == 0; return null; }
        @Override public void setNativeControlled(boolean nativeControlled) { /* do nothing */ }
    };

    /**
     * Without extra dimensions the storage is a plain Java array of size floats. Otherwise it is a
     * DimensionsView over a flat container, built from size and moreDimensions.
     */
    public FloatContainer(int size, int... moreDimensions) {
        assert size >= 0 : size + " < 0";
        assert moreDimensions != null : "moreDimensions == null";
        assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";
        impl = moreDimensions.length == 0 ? new JavaData(false, size) : new DimensionsView(false, size, moreDimensions);
    }

    public FloatContainer(boolean nativeControlled, int size, int... moreDimensions) {
        assert size >= 0 : size + " < 0";
        assert moreDimensions != null : "moreDimensions == null";
        assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";
        impl = moreDimensions.length == 0 ? new JavaData(nativeControlled, size) : new DimensionsView(nativeControlled, size, moreDimensions);
    }

    /**
     * Passes this to StructFieldView so the view can later replace this container's impl when the
     * owning struct moves to native memory.
     */
    public FloatContainer(NativeClass parentNativeClass, int size, int... moreDimensions) {
        assert parentNativeClass != null : "parentNativeClass == null";
        assert size >= 0 : size + " < 0";
        assert moreDimensions != null : "moreDimensions == null";
        assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";
        assert moreDimensions.length == 0 : "Multiple dimensions not yet implemented.";
        impl = new StructFieldView(parentNativeClass, this, size);
    }

    /**
     * Wraps an existing native block. The zero-address check is why from(long) maps 0 to null
     * instead of calling this.
     */
    FloatContainer(CootPointer address) {
        assert address != null : "address == null";
        assert Pointer.nativeValue(address) != 0 : "address == 0";
        impl = new NativeData(address);
    }

    private FloatContainer(Impl impl) {
        assert impl != null : "impl == null";
        this.impl = impl;
    }

    public static FloatContainer fromData(float... data) {
        assert data != null : "data == null";
        return fromPartialData(data.length, data);
    }

    /**
     * Slots beyond data.length keep the Java array default of 0. For example, fromPartialData(4,
     * 1f, 2f) holds [1.0, 2.0, 0.0, 0.0].
     */
    public static FloatContainer fromPartialData(int size, float... data) {
        assert data != null : "data == null";
        assert size >= data.length : data.length + " > " + size;

        FloatContainer c = new FloatContainer(size);
        for (int i=data.length-1; i>=0; i--) {
            c.set(i, data[i]);
        }

        return c;
    }

    /**
     * Rows may be shorter than dimension2 and data may have fewer than dimension1 rows, and
     * uncovered cells stay 0. For example, 2x3 with {{1}, {2, 3}} prints as [[1.0, 0.0, 0.0],
     * [2.0, 3.0, 0.0]].
     */
    public static FloatContainer fromPartialData(int dimension1, int dimension2, float[][] data) {
        assert dimension1 >= 0 : "dimension1 < 0";
        assert dimension2 >= 0 : "dimension2 < 0";
        assert data != null : "data == null";
        assert data.length <= dimension1 : data.length + " > " + dimension1;
        assert Arrays.stream(data).allMatch(a -> a != null && a.length <= dimension2) : "Invalid data.";

        FloatContainer result = new FloatContainer(dimension1, dimension2);
        for (int a=data.length-1; a>=0; a--) {
            float[] bData = data[a];
            for (int b=bData.length-1; b>=0; b--) {
                result.set(a, b, bData[b]);
            }
        }

        return result;
    }

    /**
     * Same zero-padding rule as the two-dimensional form, applied along all three axes.
     */
    public static FloatContainer fromPartialData(int dimension1, int dimension2, int dimension3, float[][][] data) {
        assert dimension1 >= 0 : "dimension1 < 0";
        assert dimension2 >= 0 : "dimension2 < 0";
        assert dimension3 >= 0 : "dimension3 < 0";
        assert data != null : "data == null";
        assert data.length <= dimension1 : data.length + " > " + dimension1;
        assert Arrays.stream(data).allMatch(a -> a != null && a.length <= dimension2 && Arrays.stream(a).allMatch(b -> b != null && b.length <= dimension3)) : "Invalid data.";

        FloatContainer result = new FloatContainer(dimension1, dimension2, dimension3);
        for (int a=data.length-1; a>=0; a--) {
            float[][] bData = data[a];
            for (int b=bData.length-1; b>=0; b--) {
                float[] cData = bData[b];
                for (int c=cData.length-1; c>=0; c--) {
                    result.set(a, b, c, cData[c]);
                }
            }
        }

        return result;
    }

    /**
     * An existing FloatContainer is returned as is, not copied. Any other AbstractData has its
     * native pointer reinterpreted as floats.
     */
    public static FloatContainer from(AbstractData data) {
        if (data == null) return null;
        if (data instanceof FloatContainer) return (FloatContainer)data;
        return new FloatContainer(data.toNative());
    }

    public static FloatContainer from(long address) {
        return address == 0 ? null : new FloatContainer(new NativePointer(address));
    }

    @Override public int size() {
        return impl.size();
    }

    @Override
    public int offset() {
        return impl.offset();
    }

    public float get(int index) {
        return impl.get(index);
    }

    public float set(int index, float value) {
        return impl.set(index, value);
    }

    /**
     * One value is a flat element offset. A full index tuple on a multidimensional container is
     * first folded into a flat index. Returning this for offset 0 keeps the strategies' shift
     * methods from ever seeing 0, which they assert against.
     */
    @Override public FloatContainer shift(int... offsets) {
        assert offsets != null;
        assert offsets.length == 1 || impl instanceof DimensionsView && offsets.length == ((DimensionsView)impl).dimensions.length;

        int offset = offsets.length == 1 ? offsets[0] : ((DimensionsView)impl).calculateIndex(offsets);
        return offset == 0 ? this : impl.shift(this, offset);
    }

    /**
     * The storage is resized even when newSize is 0, yet null is returned then, so callers should
     * keep the returned value.
     */
    @Override public FloatContainer resize(int newSize) {
        assert newSize >= 0 : newSize + " < 0";
        impl.resize(this, newSize);
        return newSize == 0 ? null : this;
    }

    /**
     * Returns a copy so callers cannot alter the view's shape. Flat containers report a single
     * dimension equal to their size.
     */
    public int[] getDimensions() {
        if (impl instanceof DimensionsView) {
            int[] dimensions = ((DimensionsView)impl).dimensions;
            return Arrays.copyOf(dimensions, dimensions.length);
        }
        else return new int[] { size() };
    }

    public float get() {
        return impl.get(0);
    }

    /**
     * A call with a single int resolves to get(int) instead. This overload serves two or more
     * indices or an explicit array, and reads the flat container directly.
     */
    public float get(int... dimensions) {
        if (impl instanceof DimensionsView) {
            DimensionsView dv = (DimensionsView)impl;
            return dv.origContainer.get(dv.calculateIndex(dimensions));
        }
        else throw new IllegalArgumentException("Not a multidimensional container.");
    }

    public float set(float value) {
        return impl.set(0, value);
    }

    public float set(int dimension1, int dimension2, float value) {
        return set(new int[] { dimension1, dimension2 }, value);
    }

    public float set(int dimension1, int dimension2, int dimension3, float value) {
        return set(new int[] { dimension1, dimension2, dimension3 }, value);
    }

    /**
     * Folds the indices into a flat position and writes through the backing flat container.
     */
    public float set(int[] dimensions, float value) {
        if (impl instanceof DimensionsView) {
            DimensionsView dv = (DimensionsView)impl;
            return dv.origContainer.set(dv.calculateIndex(dimensions), value);
        }
        else throw new IllegalArgumentException("Not a multidimensional container.");
    }

    /**
     * A size of -1 means unknown, and the bound checks are skipped then. Values are first copied
     * into a temporary array so that a source overlapping this container, such as a shifted view
     * of it, is not overwritten mid-copy.
     */
    public FloatContainer copyFrom(FloatContainer other, int size) {
        assert size >= 0;
        assert other != null || size == 0;
        assert other == null || other.size() == -1 || size <= other.size();
        assert size() == -1 || size <= size();

        float[] copied = new float[size];
        for (int i=0; i<size; i++) {
            copied[i] = other.get(i);
        }

        for (int i=0; i<size; i++) {
            set(i, copied[i]);
        }

        return this;
    }


    /**
     * No staging copy here, because a Java array cannot alias the container's storage.
     */
    public FloatContainer copyFrom(float[] other, int size) {
        assert size >= 0;
        assert other != null || size == 0;
        assert other == null || size <= other.length;
        assert size() == -1 || size <= size();

        for (int i=0; i<size; i++) {
            set(i, other[i]);
        }

        return this;
    }

    /**
     * Half-open range: fromIndex is included and toIndex is excluded.
     */
    public FloatContainer fill(int fromIndex, int toIndex, float value) {
        assert fromIndex <= toIndex;
        assert size() == -1 || toIndex <= size();

        for (int i=fromIndex; i<toIndex; i++) {
            set(i, value);
        }

        return this;
    }

    /**
     * Copies the range out, sorts it with Arrays.sort and writes it back. That sort puts -0.0
     * before 0.0 and NaN last. For example, [3, NaN, 1] becomes [1, 3, NaN].
     */
    public FloatContainer sort(int fromIndex, int toIndex) {
        assert fromIndex <= toIndex;
        assert size() == -1 || toIndex <= size();

        float[] a = new float[toIndex - fromIndex];
        for (int i=fromIndex; i<toIndex; i++) {
            a[i-fromIndex] = get(i);
        }

        Arrays.sort(a);

        for (int i=fromIndex; i<toIndex; i++) {
            set(i, a[i-fromIndex]);
        }

        return this;
    }

    /**
     * Boxes to Float so a Comparator can be used. Arrays.sort treats a null comparator as natural
     * ordering.
     */
    public FloatContainer sort(int fromIndex, int toIndex, Comparator<Float> c) {
        assert fromIndex <= toIndex;
        assert size() == -1 || toIndex <= size();

        Float[] a = new Float[toIndex - fromIndex];
        for (int i=fromIndex; i<toIndex; i++) {
            a[i-fromIndex] = get(i);
        }

        Arrays.sort(a, c);

        for (int i=fromIndex; i<toIndex; i++) {
            set(i, a[i-fromIndex]);
        }

        return this;
    }

    /**
     * braceLocations[i] is the product of the dimensions from i onward, that is, the element count
     * of one block at nesting level i. Each index divisible by such a count closes and reopens
     * that many brackets. For dimensions {2, 3}, braceLocations is {6, 3}. At index 3 only 3
     * divides it, so "], [" is emitted, giving [[a, b, c], [d, e, f]].
     */
    @Override public String toString() {
        int size = size();
        if (size == -1) return "[Unknown Size]";
        if (size == 0) return "[]";

        int[] dimensions = getDimensions();
        int[] braceLocations = new int[dimensions.length];
        braceLocations[dimensions.length-1] = dimensions[dimensions.length-1];
        for (int i=dimensions.length-2; i>=0; i--) {
            braceLocations[i] = braceLocations[i+1] * dimensions[i];
        }

        StringBuilder sb = new StringBuilder();
        for (int i=braceLocations.length-1; i>=0; i--) sb.append("[");

        for (int i=0; i<size; i++) {
            if (i > 0) {
                int braceCount = 0;
                for (int j=braceLocations.length-1; j>=0; j--) {
                    if (i % braceLocations[j] == 0) braceCount++;
                }

                for (int j=braceCount; j>=1; j--) sb.append("]");
                sb.append(", ");
                for (int j=braceCount; j>=1; j--) sb.append("[");
            }

            sb.append(get(i));
        }

        for (int i=braceLocations.length-1; i>=0; i--) sb.append("]");
        return sb.toString();
    }

    /**
     * For Java-backed storage this moves the data into newly allocated native memory and swaps
     * impl. Later reads and writes then hit that memory.
     */
    @Override public CootPointer toNative() {
        return impl.toNative(this);
    }

    @Override void toNative(CootPointer address, boolean copyData) {
        impl.toNative(this, address, copyData);
    }

    @Override ImplCommon<?> getImpl() {
        return impl;
    }

    /**
     * Lets callers use a non-null object where a null container is allowed. See
     * NULL_FLOAT_CONTAINER for which calls still work.
     */
    public static FloatContainer nnc(FloatContainer orig) {
        return orig == null ? NULL_FLOAT_CONTAINER : orig;
    }

    /**
     * The anonymous TypeInfo subclass keeps the full generic type Container<FloatContainer>
     * available at runtime for Container.nnc.
     */
    public static Container<FloatContainer> nnc(Container<FloatContainer> orig) {
        return Container.nnc(new TypeInfo<Container<FloatContainer>>(){}, orig);
    }

    /**
     * Accesses native memory at byte offset index * Float.BYTES from its pointer.
     */
    private static class NativeData extends NativeDataCommon<FloatContainer> implements Impl {
        private NativeData(int size, boolean nativeControlled) {
            super(size, Float.BYTES, nativeControlled);
        }

        private NativeData(CootPointer address) {
            super(address, Float.BYTES);
        }

        /**
         * The lower bound is -offset(), so a shifted native container may read back to the start
         * of the block it was shifted from. Both bounds are skipped when the size is unknown (-1).
         */
        @Override public float get(int index) {
            assert size() == -1 || index >= -offset() : "index < " + (-offset());
            assert size() == -1 || index < size() : index + " >= " + size();
            return address.getFloat(index * Float.BYTES);
        }

        @Override public float set(int index, float value) {
            assert size() == -1 || index >= -offset() : "index < " + (-offset());
            assert size() == -1 || index < size() : index + " >= " + size();
            address.setFloat(index * Float.BYTES, value);
            return value;
        }

        /**
         * Makes a pointer offset by offset * 4 bytes. A resulting address of zero yields null,
         * matching from(long).
         */
        @Override public FloatContainer shift(FloatContainer parent, int offset) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert offset != 0 : "offset == 0";

            CootPointer shiftedAddress = address.share(offset * Float.BYTES);
            return Pointer.nativeValue(shiftedAddress) == 0 ? null : new FloatContainer(shiftedAddress);
        }

        /**
         * Moves the values back into a Java array. The new JavaData is installed as parent.impl
         * first. This object keeps its pointer and serves as the source for the copy loop below.
         */
        @Override public void resize(FloatContainer parent, int newSize) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert newSize >= 0 : newSize + " < 0";
            assert address instanceof BasePointer : "Invalid memory state: " + address.getClass().getSimpleName();

            JavaData newData = new JavaData(address.isNativeControlled(), newSize);
            float[] data = newData.data;
            parent.impl = newData;

            int oldSize;
            if (address instanceof JavaPointer) {
                int byteSize = (int)((JavaPointer)address).getSize();
                oldSize = byteSize / Float.BYTES;
                address.setNativeControlled(false);

                // If the byte size is not a whole number of floats and the container grows, the
                // block is copied into a buffer rounded up to the next float so the trailing
                // partial float can be read. For example, 10 bytes gives oldSize 2, a 12-byte
                // buffer, then oldSize 3.
                if (byteSize % Float.BYTES != 0 && newSize > oldSize) {
                    JavaPointer newAddress = new JavaPointer((oldSize + 1) * Float.BYTES);
                    NativeHelper.MemoryFunctions.memcpy(newAddress, address, byteSize);
                    address = newAddress;

                    oldSize++;
                }
            }
            else {
                // Other pointers are reallocated to newSize floats and wrapped. oldSize is set to
                // newSize, so all newSize floats are then read from the reallocated block.
                address.setNativeControlled(true);
                address = new JavaPointer(NativeHelper.MemoryFunctions.realloc(address, newSize * Float.BYTES), newSize * Float.BYTES, false);
                oldSize = newSize;
            }

            // Reads through this.get, which uses the possibly replaced address, and copies only
            // the overlap of old and new sizes.
            for (int i=Math.min(oldSize, newSize)-1; i>=0; i--) {
                data[i] = get(i);
            }
        }
    }

    /**
     * All element access goes to origContainer, a flat container sized from size and
     * moreDimensions. calculateIndex maps index tuples onto it.
     */
    private static class DimensionsView extends DimensionsViewCommon<FloatContainer> implements Impl {
        private DimensionsView(boolean nativeControlled, int size, int... moreDimensions) {
            super(new FloatContainer(nativeControlled, multiply(size, moreDimensions)), size, moreDimensions);
        }

        @Override public float get(int index) {
            return origContainer.get(index);
        }

        @Override public float set(int index, float value) {
            return origContainer.set(index, value);
        }

        /**
         * A view has no storage of its own to resize. AssertionError is thrown even when
         * assertions are disabled.
         */
        @Override public void resize(FloatContainer parent, int newSize) {
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }
    }

    /**
     * Default storage for containers made in Java. It stays in use until toNative or a native
     * resize replaces it.
     */
    private static class JavaData extends JavaDataCommon<FloatContainer> implements Impl {
        private float[] data;

        private JavaData(boolean nativeControlled, int size) {
            super(nativeControlled);
            assert size >= 0 : size + " < 0";
            data = new float[size];
        }

        @Override public int size() {
            return data.length;
        }

        @Override public float get(int index) {
            assert index >= 0 : "index < 0";
            assert index < data.length : index + " >= " + data.length;
            return data[index];
        }

        @Override public float set(int index, float value) {
            assert index >= 0 : "index < 0";
            assert index < data.length : index + " >= " + data.length;
            data[index] = value;
            return value;
        }

        /**
         * The result is a view, not a copy, so writes through it change this container.
         */
        @Override public FloatContainer shift(FloatContainer parent, int offset) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert offset != 0 : "offset == 0";

            return new FloatContainer(new ShiftedView(parent, offset));
        }

        /**
         * Truncates or zero-pads. For example, resizing [1, 2] to 3 gives [1, 2, 0].
         */
        @Override public void resize(FloatContainer parent, int newSize) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert newSize >= 0 : newSize + " < 0";

            float[] newData = new float[newSize];
            System.arraycopy(data, 0, newData, 0, Math.min(data.length, newSize));
            data = newData;
        }

        /**
         * Allocates native memory of the same length, copies every value, and swaps the parent to
         * it. The Java array is no longer referenced by the parent afterwards.
         */
        @Override public CootPointer toNative(FloatContainer parent) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";

            NativeData nc = new NativeData(data.length, nativeControlled);
            for (int i=data.length-1; i>=0; i--) {
                nc.set(i, data[i]);
            }

            parent.impl = nc;
            return nc.address;
        }

        /**
         * Adopts caller-supplied memory. With copyData false, the memory keeps its current
         * contents and the Java values are dropped.
         */
        @Override public void toNative(FloatContainer parent, CootPointer address, boolean copyData) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert address != null : "address == null";
            assert Pointer.nativeValue(address) != 0 : "address == 0";

            NativeData nc = new NativeData(address);
            if (copyData) {
                for (int i=data.length-1; i>=0; i--) {
                    nc.set(i, data[i]);
                }
            }

            parent.impl = nc;
        }
    }

    /**
     * Adds typed float access to the operations shared by all container strategies.
     */
    private interface Impl extends ImplCommon<FloatContainer> {
        float get(int index);
        float set(int index, float value);
    }

    /**
     * Indices are translated by offset and sent through the parent's public methods. The view
     * therefore stays correct if the parent's storage later moves to native memory.
     */
    private static class ShiftedView extends ShiftedViewCommon<FloatContainer> implements Impl {
        private ShiftedView(FloatContainer origContainer, int offset) {
            super(origContainer, offset, Float.BYTES);
        }

        @Override public float get(int index) {
            return origContainer.get(index + offset);
        }

        @Override public float set(int index, float value) {
            return origContainer.set(index + offset, value);
        }

        @Override public void resize(FloatContainer parent, int newSize) {
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }
    }

    /**
     * Buffers the field's values in a Java array while the owning NativeClass has no native memory
     * yet.
     */
    private static class StructFieldView extends StructFieldViewCommon<FloatContainer> implements Impl {
        private final float[] data;

        private StructFieldView(NativeClass nativeClass, FloatContainer container, int size) {
            super(nativeClass, container);
            assert size >= 0 : size + " < 0";
            data = new float[size];
        }

        /**
         * An index outside the buffer makes the owner go native. The retry through container.impl
         * relies on that call having replaced this view.
         */
        @Override public float get(int index) {
            if (index >= 0 && index < data.length) return data[index];
            else {
                nativeClass.toNative();
                return container.impl.get(index);
            }
        }

        /**
         * Same fallback as get: out-of-range writes trigger conversion of the owner and are
         * retried on the new storage.
         */
        @Override public float set(int index, float value) {
            if (index >= 0 && index < data.length) {
                data[index] = value;
                return value;
            } else {
                nativeClass.toNative();
                return container.impl.set(index, value);
            }
        }

        @Override public FloatContainer shift(FloatContainer parent, int offset) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert parent == container : "parent != container";
            assert offset != 0 : "offset == 0";

            return new FloatContainer(new ShiftedView(parent, offset));
        }

        @Override public void resize(FloatContainer parent, int newSize) {
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }

        /**
         * Called when the owning struct gets its native memory. With copyData set, the buffered
         * values are written there before the container switches to native storage.
         */
        @Override public void toNative(FloatContainer parent, CootPointer address, boolean copyData) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert parent == container : "parent != container";
            assert address != null : "address == null";
            assert Pointer.nativeValue(address) != 0 : "address == 0";

            NativeData nc = new NativeData(address);
            if (copyData) {
                for (int i=data.length-1; i>=0; i--) {
                    nc.set(i, data[i]);
                }
            }

            parent.impl = nc;
        }

        /**
         * Reports the field's length in elements or in bytes. For example, 3 floats give 3 or 12.
         */
        @Override int fieldSize(boolean byteSize) {
            return byteSize ? data.length*Float.BYTES : data.length;
        }
    }
}
