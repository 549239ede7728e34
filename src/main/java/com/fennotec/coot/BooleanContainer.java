/*
 * Stores a one- or multi-dimensional array of booleans behind a swappable Impl: a Java boolean[]
 * (JavaData), native memory with one element per BOOLEAN_SIZE bytes (NativeData), an offset view
 * (ShiftedView), a multi-index view over a flat container (DimensionsView), or a buffer for a
 * NativeClass field (StructFieldView). Public get, set, shift and resize forward to impl. Impls
 * also replace the owning container's impl: toNative moves Java data into native memory, and
 * NativeData.resize moves native data back into a Java array. Shifted and dimension views forward
 * to the container they wrap, so writes through them reach shared storage. A shared null object,
 * returned by nnc, lets callers shift, resize or copy into a missing container.
 */
package com.fennotec.coot;

import com.sun.jna.Pointer;

import java.util.Arrays;

import static com.fennotec.coot.NativeHelper.MemoryFunctions.memcpy;
import static com.fennotec.coot.NativeHelper.MemoryFunctions.realloc;
import static com.fennotec.coot.NativeInformation.BOOLEAN_SIZE;
import static java.lang.Math.min;
import static java.lang.System.arraycopy;

@SuppressWarnings({"unused", "WeakerAccess"})
public class BooleanContainer extends AbstractContainer {
    // Not final because toNative and NativeData.resize replace it in place, so one container
    // object can switch between Java and native storage.
    private Impl impl;

    // Creates Java-held storage that is not native controlled: with no extra dimensions, a flat
    // boolean[] of size elements, all false; otherwise a DimensionsView over one flat container
    // sized by multiply over all dimensions.
    public BooleanContainer(int size, int... moreDimensions) {
        assert size >= 0 : size + " < 0";
        assert moreDimensions != null : "moreDimensions == null";
        assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";
        impl = moreDimensions.length == 0
                ? new JavaData(false, size)
                : new DimensionsView(false, size, moreDimensions);
    }

    // Same as above, but passes nativeControlled to the backing storage; JavaData carries it over
    // to NativeData when the container later goes native.
    public BooleanContainer(boolean nativeControlled, int size, int... moreDimensions) {
        assert size >= 0 : size + " < 0";
        assert moreDimensions != null : "moreDimensions == null";
        assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";
        impl = moreDimensions.length == 0
                ? new JavaData(nativeControlled, size)
                : new DimensionsView(nativeControlled, size, moreDimensions);
    }

    // Binds the container to a field of parentNativeClass: values live in a StructFieldView buffer
    // until the parent goes native. Only one dimension is accepted.
    public BooleanContainer(NativeClass parentNativeClass, int size, int... moreDimensions) {
        assert parentNativeClass != null : "parentNativeClass == null";
        assert size >= 0 : size + " < 0";
        assert moreDimensions != null : "moreDimensions == null";
        assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";
        assert moreDimensions.length == 0 : "Multiple dimensions not yet implemented.";
        impl = new StructFieldView(parentNativeClass, this, size);
    }

    // Wraps an existing non-zero native address, so reads and writes go straight to that memory.
    BooleanContainer(CootPointer address) {
        assert address != null : "address == null";
        assert Pointer.nativeValue(address) != 0 : "address == 0";
        impl = new NativeData(address);
    }

    private BooleanContainer(Impl impl) {
        assert impl != null : "impl == null";
        this.impl = impl;
    }

    public static BooleanContainer fromData(boolean... data) {
        assert data != null : "data == null";
        return fromPartialData(data.length, data);
    }

    // Elements from data.length up to size keep the default false. For example, size 4 with {true}
    // gives [true, false, false, false].
    public static BooleanContainer fromPartialData(int size, boolean... data) {
        assert data != null : "data == null";
        assert size >= data.length : data.length + " > " + size;
        BooleanContainer c = new BooleanContainer(size, new int[0]);
        for (int i = data.length - 1; i >= 0; i--)
            c.set(i, data[i]);
        return c;
    }

    // Rows shorter than dimension2, and missing rows, leave their elements false. Each value is
    // written through set(a, b, value), which goes through the DimensionsView index mapping.
    public static BooleanContainer fromPartialData(int dimension1, int dimension2, boolean[][] data) {
        assert dimension1 >= 0 : "dimension1 < 0";
        assert dimension2 >= 0 : "dimension2 < 0";
        assert data != null : "data == null";
        assert data.length <= dimension1 : data.length + " > " + dimension1;
        assert Arrays.stream(data).allMatch(dimension2Data ->
                dimension2Data != null && dimension2Data.length <= dimension2) : "Invalid data.";
        BooleanContainer result = new BooleanContainer(dimension1, new int[] {dimension2});
        for (int a = data.length - 1; a >= 0; a--) {
            boolean[] bData = data[a];
            for (int b = bData.length - 1; b >= 0; b--)
                result.set(a, b, bData[b]);
        }
        return result;
    }

    // Before anything is written, the assertion checks every nested row against dimension2 and
    // dimension3.
    public static BooleanContainer fromPartialData(int dimension1, int dimension2, int dimension3, boolean[][][] data) {
        assert dimension1 >= 0 : "dimension1 < 0";
        assert dimension2 >= 0 : "dimension2 < 0";
        assert dimension3 >= 0 : "dimension3 < 0";
        assert data != null : "data == null";
        assert data.length <= dimension1 : data.length + " > " + dimension1;
        assert Arrays.stream(data).allMatch(dimension2Data ->
                dimension2Data != null && dimension2Data.length <= dimension2 &&
                Arrays.stream(dimension2Data).allMatch(dimension3Data ->
                        dimension3Data != null && dimension3Data.length <= dimension3)) : "Invalid data.";
        BooleanContainer result = new BooleanContainer(dimension1, new int[] {dimension2, dimension3});
        for (int a = data.length - 1; a >= 0; a--) {
            boolean[][] bData = data[a];
            for (int b = bData.length - 1; b >= 0; b--) {
                boolean[] cData = bData[b];
                for (int c = cData.length - 1; c >= 0; c--)
                    result.set(a, b, c, cData[c]);
            }
        }
        return result;
    }

    // Null gives null, and an existing BooleanContainer is returned as the same object. Any other
    // data is converted to native memory, and that address is read as booleans.
    public static BooleanContainer from(AbstractData data) {
        if (data == null)
            return null;
        if (data instanceof BooleanContainer)
            return (BooleanContainer) data;

        return new BooleanContainer(data.toNative());
    }

    // Address zero maps to null, like a null argument to from(AbstractData).
    public static BooleanContainer from(long address) {
        //noinspection resource
        return address == 0 ? null : new BooleanContainer(new NativePointer(address));
    }

    @Override
    public int size() {
        return impl.size();
    }

    @Override
    public int offset() {
        return impl.offset();
    }

    // A single offset is a flat element offset. On a DimensionsView, a full index list is first
    // turned into a flat offset by calculateIndex. Offset 0 returns this container instead of a
    // new view.
    @Override
    public BooleanContainer shift(int... offsets) {
        assert offsets != null;
        assert offsets.length == 1 || (impl instanceof DimensionsView &&
                offsets.length == ((DimensionsView) impl).dimensions.length);
        int offset = offsets.length == 1 ? offsets[0] : ((DimensionsView) impl).calculateIndex(offsets);
        return offset == 0 ? this : impl.shift(this, offset);
    }

    // Resizes in place through impl, which may switch storage (NativeData becomes JavaData); view
    // impls throw AssertionError. A new size of 0 returns null, so callers must use the return
    // value.
    @Override
    public BooleanContainer resize(int newSize) {
        assert newSize >= 0 : newSize + " < 0";
        impl.resize(this, newSize);
        return newSize == 0 ? null : this;
    }

    // Returns a copy, so callers cannot change the view's dimensions. A flat container reports
    // size() as its only dimension, which can be -1.
    public int[] getDimensions() {
        if (impl instanceof DimensionsView) {
            int[] dimensions = ((DimensionsView) impl).dimensions;
            return Arrays.copyOf(dimensions, dimensions.length);
        }
        return new int[] {size()};
    }

    public boolean get(int index) {
        return impl.get(index);
    }

    public boolean get() {
        return impl.get(0);
    }

    // A single int argument resolves to get(int) instead, so this overload handles two or more
    // indices or an explicit array. The indices become a flat index into the backing container; a
    // flat container throws.
    public boolean get(int... dimensions) {
        if (impl instanceof DimensionsView) {
            DimensionsView dv = (DimensionsView) impl;
            return dv.origContainer.get(dv.calculateIndex(dimensions));
        }
        throw new IllegalArgumentException("Not a multidimensional container.");
    }

    // Returns the value just written, so it can be used as an expression.
    public boolean set(int index, boolean value) {
        return impl.set(index, value);
    }

    public boolean set(boolean value) {
        return impl.set(0, value);
    }

    public boolean set(int dimension1, int dimension2, boolean value) {
        return set(new int[] {dimension1, dimension2}, value);
    }

    public boolean set(int dimension1, int dimension2, int dimension3, boolean value) {
        return set(new int[] {dimension1, dimension2, dimension3}, value);
    }

    public boolean set(int[] dimensions, boolean value) {
        if (impl instanceof DimensionsView) {
            DimensionsView dv = (DimensionsView) impl;
            return dv.origContainer.set(dv.calculateIndex(dimensions), value);
        }
        throw new IllegalArgumentException("Not a multidimensional container.");
    }

    // Reads all size values into a temporary array before writing any. This keeps the copy correct
    // when other and this share storage, e.g. a ShiftedView of this container, where writing first
    // would overwrite values not yet read. A size of -1 on either side skips that bound check.
    public BooleanContainer copyFrom(BooleanContainer other, int size) {
        assert size >= 0;
        assert other != null || size == 0;
        assert other == null || other.size() == -1 || size <= other.size();
        assert size() == -1 || size <= size();
        boolean[] copied = new boolean[size];
        for (int i = 0; i < size; i++)
            copied[i] = other.get(i);
        for (int i = 0; i < size; i++)
            set(i, copied[i]);
        return this;
    }

    public BooleanContainer copyFrom(boolean[] other, int size) {
        assert size >= 0;
        assert other != null || size == 0;
        assert other == null || size <= other.length;
        assert size() == -1 || size <= size();
        for (int i = 0; i < size; i++)
            set(i, other[i]);
        return this;
    }

    // Fills the half-open range [fromIndex, toIndex); equal indices change nothing.
    public BooleanContainer fill(int fromIndex, int toIndex, boolean value) {
        assert fromIndex <= toIndex;
        assert (size() == -1 || toIndex <= size());
        for (int i = fromIndex; i < toIndex; i++)
            set(i, value);
        return this;
    }

    @Override
    public String toString() {
        // A size of -1 means the length is unknown, so no elements are read.
        int size = size();
        if (size == -1)
            return "[Unknown Size]";
        if (size == 0)
            return "[]";
        int[] dimensions = getDimensions();
        // braceLocations[j] is the element count of one block at depth j: the product of dimension
        // j and all later ones. Before element i, one closing and one opening bracket are emitted
        // for each depth whose block size divides i. For example, dimensions {2, 3} give {6, 3};
        // at i = 3 only 3 divides, giving [[false, false, false], [false, false, false]].
        int[] braceLocations = new int[dimensions.length];
        braceLocations[dimensions.length - 1] = dimensions[dimensions.length - 1];
        for (int i = dimensions.length - 2; i >= 0; i--)
            braceLocations[i] = braceLocations[i + 1] * dimensions[i];
        StringBuilder sb = new StringBuilder();
        for (int i = braceLocations.length - 1; i >= 0; i--)
            sb.append("[");
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                int braceCount = 0;
                for (int j = braceLocations.length - 1; j >= 0; j--) {
                    if (i % braceLocations[j] == 0)
                        braceCount++;
                }
                for (int j = braceCount; j >= 1; j--)
                    sb.append("]");
                sb.append(", ");
                for (int j = braceCount; j >= 1; j--)
                    sb.append("[");
            }
            sb.append(get(i));
        }
        for (int i = braceLocations.length - 1; i >= 0; i--)
            sb.append("]");
        return sb.toString();
    }

    // For Java-held data, this copies the values into newly allocated native memory and switches
    // impl to it, so later reads and writes go to native memory.
    @Override
    public CootPointer toNative() {
        return impl.toNative(this);
    }

    // Adopts the given address as storage. With copyData false, the memory keeps what it already
    // holds instead of receiving the current values.
    @Override
    void toNative(CootPointer address, boolean copyData) {
        impl.toNative(this, address, copyData);
    }

    @Override
    ImplCommon<?> getImpl() {
        return impl;
    }

    // non-null containers

    private static final BooleanContainer NULL_BOOLEAN_CONTAINER = new BooleanContainer(new Impl() {
        // The null object's storage supports nothing. Any call that reaches this Impl, including
        // get, set and size, throws UnsupportedOperationException.
        @Override
        public int size() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int offset() {
            throw new UnsupportedOperationException();
        }

        @Override
        public BooleanContainer shift(BooleanContainer parent, int offset) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resize(BooleanContainer parent, int newSize) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CootPointer toNative(BooleanContainer parent) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void toNative(BooleanContainer parent, CootPointer address, boolean copyData) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean get(int index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean set(int index, boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isNativeControlled() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setNativeControlled(boolean nativeControlled) {
            throw new UnsupportedOperationException();
        }
    }) {
        // Treats the missing container as address 0, so the result is the container at address
        // offsets[0] * BOOLEAN_SIZE, or null for offset 0.
        @Override
        public BooleanContainer shift(int... offsets) {
            assert offsets != null;
            assert offsets.length == 1;
            return from(offsets[0] * BOOLEAN_SIZE);
        }

        // Allocates a new, native-controlled, Java-backed container of newSize. The null object
        // itself never changes, so callers must use the result.
        @Override
        public BooleanContainer resize(int newSize) {
            assert newSize >= 0 : newSize + " < 0";
            return new BooleanContainer(true, newSize, new int[0]);
        }

        // Only an empty copy into a missing container is allowed, and it yields null.
        @Override
        public BooleanContainer copyFrom(BooleanContainer other, int size) {
            assert size == 0;
            return null;
        }

        @Override
        public BooleanContainer copyFrom(boolean[] other, int size) {
            assert size == 0;
            return null;
        }

        // Overridden as a no-op, so the null object accepts this call instead of failing.
        @Override
        public void setNativeControlled(boolean nativeControlled) {
            // do nothing
        }
    };

    // Substitutes the shared null object for null. Callers can then use shift, resize or copyFrom
    // without a null check and get null or a new container back.
    public static BooleanContainer nnc(BooleanContainer orig) {
        return orig == null ? NULL_BOOLEAN_CONTAINER : orig;
    }

    // Same for a container of containers, passing Container.nnc the full generic type through an
    // anonymous TypeInfo subclass.
    public static Container<BooleanContainer> nnc(Container<BooleanContainer> orig) {
        return Container.nnc(new TypeInfo<Container<BooleanContainer>>() {}, orig);
    }

    // ImplCommon operations plus element access by flat index.
    private interface Impl extends ImplCommon<BooleanContainer> {
        boolean get(int index);

        boolean set(int index, boolean value);
    }

    private static class JavaData extends JavaDataCommon<BooleanContainer> implements Impl {
        private boolean[] data;

        private JavaData(boolean nativeControlled, int size) {
            super(nativeControlled);
            assert size >= 0 : size + " < 0";
            data = new boolean[size];
        }

        @Override
        public int size() {
            return data.length;
        }

        @Override
        public boolean get(int index) {
            assert index >= 0 : "index < 0";
            assert index < data.length : index + " >= " + data.length;
            return data[index];
        }

        @Override
        public boolean set(int index, boolean value) {
            assert index >= 0 : "index < 0";
            assert index < data.length : index + " >= " + data.length;
            data[index] = value;
            return value;
        }

        @Override
        public BooleanContainer shift(BooleanContainer parent, int offset) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert offset != 0 : "offset == 0";
            return new BooleanContainer(new ShiftedView(parent, offset));
        }

        /**
         * Grows with false or truncates. For example, 3 to 5 keeps three values and adds two
         * false; 5 to 2 keeps the first two.
         */
        @Override
        public void resize(BooleanContainer parent, int newSize) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert newSize >= 0 : newSize + " < 0";
            boolean[] newData = new boolean[newSize];
            arraycopy(data, 0, newData, 0, min(data.length, newSize));
            data = newData;
        }

        /**
         * Copies the elements into freshly allocated native memory with the same native-controlled
         * flag, then makes the parent use it; this JavaData is no longer the parent's impl.
         */
        @Override
        public CootPointer toNative(BooleanContainer parent) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            NativeData nc = new NativeData(data.length, nativeControlled);
            for (int i = data.length - 1; i >= 0; i--)
                nc.set(i, data[i]);
            parent.impl = nc;
            return nc.address;
        }

        @Override
        public void toNative(BooleanContainer parent, CootPointer address, boolean copyData) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert address != null : "address == null";
            assert Pointer.nativeValue(address) != 0 : "address == 0";
            NativeData nc = new NativeData(address);
            if (copyData)
                for (int i = data.length - 1; i >= 0; i--)
                    nc.set(i, data[i]);
            parent.impl = nc;
        }
    }

    private static class NativeData extends NativeDataCommon<BooleanContainer> implements Impl {
        private NativeData(int size, boolean nativeControlled) {
            super(size, BOOLEAN_SIZE, nativeControlled);
        }

        private NativeData(CootPointer address) {
            super(address, BOOLEAN_SIZE);
        }

        /**
         * Any non-zero byte reads as true. Indexes down to -offset() pass the check, and with size
         * -1 no bounds are checked at all.
         */
        @Override
        public boolean get(int index) {
            assert size() == -1 || index >= -offset() : "index < " + (-offset());
            assert size() == -1 || index < size() : index + " >= " + size();
            return address.getByte(index * BOOLEAN_SIZE) != 0x00;
        }

        /**
         * Writes 1 or 0 into the first byte of the element's BOOLEAN_SIZE-byte slot.
         */
        @Override
        public boolean set(int index, boolean value) {
            assert size() == -1 || index >= -offset() : "index < " + (-offset());
            assert size() == -1 || index < size() : index + " >= " + size();
            address.setByte(index * BOOLEAN_SIZE, (byte) (value ? 0x01 : 0x00));
            return value;
        }

        /**
         * Returns a new container on a shared pointer moved by offset elements, not a ShiftedView.
         * A shifted address of 0 gives null.
         */
        @Override
        public BooleanContainer shift(BooleanContainer parent, int offset) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert offset != 0 : "offset == 0";
            CootPointer shiftedAddress = address.share(offset * BOOLEAN_SIZE);
            return Pointer.nativeValue(shiftedAddress) == 0 ? null : new BooleanContainer(shiftedAddress);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void resize(BooleanContainer parent, int newSize) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert newSize >= 0 : newSize + " < 0";
            assert address instanceof BasePointer : "Invalid memory state: " + address.getClass().getSimpleName();
            // Moves the data back into a Java array. The parent switches to the new JavaData at
            // once, while this NativeData, no longer the parent's impl, stays the source that the
            // final loop reads through get.
            JavaData newData = new JavaData(address.isNativeControlled(), newSize);
            boolean[] data = newData.data;
            parent.impl = newData;
            int oldSize;
            // When the byte size is known, the old element count is byteSize / BOOLEAN_SIZE. If a
            // trailing partial element exists and the array grows, the bytes go into a buffer
            // rounded up to whole elements, so that element is copied too. For example, with an
            // element size of 4, 10 bytes give 2 elements, then 3 with a 12-byte buffer.
            if (address instanceof JavaPointer) {
                int byteSize = (int) ((JavaPointer) address).getSize();
                oldSize = byteSize / BOOLEAN_SIZE;
                address.setNativeControlled(false);
                if (byteSize % BOOLEAN_SIZE != 0 && newSize > oldSize) {
                    oldSize++;
                    JavaPointer newAddress = new JavaPointer(oldSize * BOOLEAN_SIZE);
                    memcpy(newAddress, address, byteSize);
                    address = newAddress;
                }
            }
            else {
                // Without a known byte size, the memory is reallocated to newSize elements, and
                // newSize elements are then read from it.
                address.setNativeControlled(true);
                address = new JavaPointer(realloc(address, newSize * BOOLEAN_SIZE), newSize * BOOLEAN_SIZE, false);
                oldSize = newSize;
            }
            // Copies min(oldSize, newSize) elements; any further ones stay false.
            for (int i = min(oldSize, newSize) - 1; i >= 0; i--)
                data[i] = get(i);
        }
    }

    // Element i of the view is element i + offset of the wrapped container, so offset 2 maps view
    // index 0 to element 2. It has no storage of its own, so resizing is rejected.
    private static class ShiftedView extends ShiftedViewCommon<BooleanContainer> implements Impl {
        private ShiftedView(BooleanContainer origContainer, int offset) {
            super(origContainer, offset, BOOLEAN_SIZE);
        }

        @Override
        public boolean get(int index) {
            return origContainer.get(index + offset);
        }

        @Override
        public boolean set(int index, boolean value) {
            return origContainer.set(index + offset, value);
        }

        @Override
        public void resize(BooleanContainer parent, int newSize) {
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }
    }

    // Holds a flat container sized by multiply over all dimensions. Flat indexes pass straight
    // through, and multi-index access is mapped by calculateIndex in the outer class.
    private static class DimensionsView extends DimensionsViewCommon<BooleanContainer> implements Impl {
        private DimensionsView(boolean nativeControlled, int size, int... moreDimensions) {
            super(new BooleanContainer(nativeControlled, multiply(size, moreDimensions), new int[0]),
                    size, moreDimensions);
        }

        @Override
        public boolean get(int index) {
            return origContainer.get(index);
        }

        @Override
        public boolean set(int index, boolean value) {
            return origContainer.set(index, value);
        }

        @Override
        public void resize(BooleanContainer parent, int newSize) {
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }
    }

    // Buffers a NativeClass field in a Java array until the owning object goes native.
    private static class StructFieldView extends StructFieldViewCommon<BooleanContainer> implements Impl {
        private final boolean[] data;

        private StructFieldView(NativeClass nativeClass, BooleanContainer container, int size) {
            super(nativeClass, container);
            assert size >= 0 : size + " < 0";
            data = new boolean[size];
        }

        /**
         * Reports the field's length in bytes or in elements, depending on byteSize.
         */
        @Override
        int fieldSize(boolean byteSize) {
            return byteSize ? data.length * BOOLEAN_SIZE : data.length;
        }

        /**
         * In-range indexes use the local buffer. Other indexes first force the owning NativeClass
         * into native memory, which can replace container.impl through toNative below, then repeat
         * the access on the container's current impl.
         */
        @Override
        public boolean get(int index) {
            if (index >= 0 && index < data.length)
                return data[index];
            nativeClass.toNative();
            return container.impl.get(index);
        }

        @Override
        public boolean set(int index, boolean value) {
            if (index >= 0 && index < data.length)
                return data[index] = value;
            nativeClass.toNative();
            return container.impl.set(index, value);
        }

        @Override
        public BooleanContainer shift(BooleanContainer parent, int offset) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert parent == container : "parent != container";
            assert offset != 0 : "offset == 0";
            return new BooleanContainer(new ShiftedView(parent, offset));
        }

        @Override
        public void resize(BooleanContainer parent, int newSize) {
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }

        /**
         * Receives the field's place in native memory. copyData copies the buffered values in, and
         * from then on the container reads that memory directly.
         */
        @Override
        public void toNative(BooleanContainer parent, CootPointer address, boolean copyData) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert parent == container : "parent != container";
            assert address != null : "address == null";
            assert Pointer.nativeValue(address) != 0 : "address == 0";
            NativeData nc = new NativeData(address);
            if (copyData)
                for (int i = data.length - 1; i >= 0; i--)
                    nc.set(i, data[i]);
            parent.impl = nc;
        }
    }
}
