/*
 * Holds a sequence of 64-bit longs that can live either in a Java array or in native memory, and
 * lets callers index, shift, resize, reshape and copy it the same way. The public LongContainer
 * delegates element access to a swappable impl: JavaData keeps a long[], NativeData reads and
 * writes through a CootPointer, ShiftedView and DimensionsView remap indexes onto another
 * container, and StructFieldView buffers a struct field until its owning NativeClass goes native.
 * Calls such as toNative and resize replace impl in place, so the same container object keeps
 * working while its storage moves between Java and native memory. A shared null object stands in
 * for absent containers through nnc.
 */
package com.fennotec.coot;

import static com.fennotec.coot.NativeInformation.LONG_SIZE;

import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.Comparator;

@SuppressWarnings("Duplicates")
public class LongContainer extends AbstractContainer {
    /**
     * Current storage strategy; the impl classes reassign it during toNative and resize, so it
     * should not be cached outside a single call.
     */
    private Impl impl;

    /**
     * Element access contract shared by the storage strategies; set returns the value that was
     * stored.
     */
    private static interface Impl extends ImplCommon<LongContainer> {
        long get(int index);

        long set(int index, long value);
    }

    //region Possible property implementations
    private static class JavaData extends JavaDataCommon<LongContainer> implements Impl {
        /**
         * Backing array; resize replaces it with a new array, so its length is always the
         * container size.
         */
        private long[] data;

        private JavaData(boolean nativeControlled, int size) {
            super(nativeControlled);

            assert (size >= 0) : (size + " < 0");
            data = new long[size];
        }

        @Override
        public int size() {
            return data.length;
        }

        @Override
        public long get(int index) {
            assert (index >= 0) : "index < 0";
            assert (index < data.length) : (index + " >= " + data.length);

            return data[index];
        }

        @Override
        public long set(int index, long value) {
            assert (index >= 0) : "index < 0";
            assert (index < data.length) : (index + " >= " + data.length);

            // The assignment expression yields the stored value, which satisfies the set contract.
            return (data[index] = value);
        }

        @Override
        public LongContainer shift(LongContainer parent, int offset) {
            assert (parent != null) : "parent == null";
            assert (parent.impl == this) : "parent.impl != this";
            assert (offset != 0) : "offset == 0";

            // A Java array cannot be offset in place, so shifting wraps the parent in a view that
            // adds the offset to each index; because the view goes through the parent's impl, it
            // keeps working if the parent later moves to native memory.
            return new LongContainer(new ShiftedView(parent, offset));
        }

        @Override
        public void resize(LongContainer parent, int newSize) {
            assert (parent != null) : "parent == null";
            assert (parent.impl == this) : "parent.impl != this";
            assert (newSize >= 0) : (newSize + " < 0");

            // Copies min(old, new) elements, so growing leaves the tail zero and shrinking drops
            // it; e.g. length 3 resized to 5 keeps indexes 0 to 2 and zeros indexes 3 and 4.
            long[] newData = new long[newSize];

            //noinspection SuspiciousSystemArraycopy
            System.arraycopy(data, 0, newData, 0, Math.min(data.length, newSize));

            data = newData;
        }

        @Override
        public CootPointer toNative(LongContainer parent) {
            assert (parent != null) : "parent == null";
            assert (parent.impl == this) : "parent.impl != this";

            // Allocates native storage of the same length and copies every element, then switches
            // the parent to it and returns its address; the parent no longer refers to this
            // JavaData afterwards.
            NativeData nativeData = new NativeData(data.length, nativeControlled);

            for (int i = data.length - 1; i >= 0; i--)
                nativeData.set(i, data[i]);

            parent.impl = nativeData;

            return nativeData.address;
        }

        @Override
        public void toNative(LongContainer parent, CootPointer address,
                             boolean copyData) {
            assert (parent != null) : "parent == null";
            assert (parent.impl == this) : "parent.impl != this";
            assert (address != null) : "address == null";
            assert (Pointer.nativeValue(address) != 0) : "address == 0";

            // Moves the parent onto caller-supplied native memory; with copyData false the native
            // contents are left untouched and the Java values are not carried over.
            NativeData nativeData = new NativeData(address);

            if (copyData)
                for (int i = data.length - 1; i >= 0; i--)
                    nativeData.set(i, data[i]);

            parent.impl = nativeData;
        }
    }

    /**
     * Element storage addressed through a CootPointer; size() may report -1 when the extent is
     * unknown, and in that case the bounds asserts are skipped.
     */
    private static class NativeData extends NativeDataCommon<LongContainer> implements Impl {
        private NativeData(int size, boolean nativeControlled) {
            super(size, LONG_SIZE, nativeControlled);
        }

        private NativeData(CootPointer address) {
            super(address, LONG_SIZE);
        }

        @Override
        public long get(int index) {
            // The lower bound is -offset(), so negative indexes down to -offset() are accepted and
            // reach memory before the shifted start.
            assert (size() == -1 || index >= -offset()) : ("index < " + -offset());
            assert (size() == -1 || index < size()) : (index + " >= " + size());

            // The byte offset is index times LONG_SIZE; e.g. index 3 reads the eight bytes
            // starting at byte 24 when LONG_SIZE is 8.
            return address.getLong(index * LONG_SIZE);
        }

        @Override
        public long set(int index, long value) {
            assert (size() == -1 || index >= -offset()) : ("index < " + -offset());
            assert (size() == -1 || index < size()) : (index + " >= " + size());

            address.setLong(index * LONG_SIZE, value);

            return value;
        }

        @Override
        public LongContainer shift(LongContainer parent, int offset) {
            assert (parent != null) : "parent == null";
            assert (parent.impl == this) : "parent.impl != this";
            assert (offset != 0) : "offset == 0";

            // Native memory can be offset directly, so the shifted container shares this memory
            // through a pointer moved by offset * LONG_SIZE bytes instead of going through a view.
            CootPointer shiftedAddress = address.share(offset * LONG_SIZE);

            // A shift that lands on address 0 yields null instead of a container, matching
            // from(long).
            return ((Pointer.nativeValue(shiftedAddress) == 0) ?
                    null :
                    new LongContainer(shiftedAddress));
        }

        @Override
        public void resize(LongContainer parent, int newSize) {
            assert (parent != null) : "parent == null";
            assert (parent.impl == this) : "parent.impl != this";
            assert (newSize >= 0) : (newSize + " < 0");
            assert (address instanceof BasePointer) :
                    ("Invalid memory state: " + address.getClass().getSimpleName());

            // Converts native storage back into a Java array of newSize that inherits the current
            // native-control flag; the parent switches to it immediately, and the old elements are
            // then read from this NativeData's own address.
            JavaData newData = new JavaData(address.isNativeControlled(), newSize);
            long[] data = newData.data;

            parent.impl = newData;

            int oldSize;

            // A JavaPointer carries its byte size, so the old element count is that size divided
            // by LONG_SIZE.
            if (address instanceof JavaPointer) {
                int byteSize = (int) ((JavaPointer) address).getSize();

                oldSize = byteSize / LONG_SIZE; //Rounding down on mod

                address.setNativeControlled(false); //Freeing native control because array is no more in use

                // When the byte size is not a multiple of LONG_SIZE and the array grows, the
                // trailing partial element is counted as well, and the bytes are copied into a
                // buffer rounded up to whole elements so the last get reads only allocated bytes;
                // e.g. 20 bytes with LONG_SIZE 8 gives oldSize 2, raised to 3 with a 24-byte
                // buffer.
                if (((byteSize % LONG_SIZE) != 0) && (newSize > oldSize)) {
                    oldSize++;

                    JavaPointer newAddress = new JavaPointer(oldSize * LONG_SIZE);

                    NativeHelper.MemoryFunctions.memcpy(newAddress, address, byteSize);

                    address = newAddress;
                }
            } else {
                // For any other pointer the byte size is not read here; instead the memory is
                // reallocated to exactly newSize elements and wrapped in a JavaPointer, and
                // oldSize is set to newSize so every element gets copied.
                address.setNativeControlled(true);

                address = new JavaPointer(NativeHelper.MemoryFunctions.realloc(address, newSize * LONG_SIZE),
                        newSize * LONG_SIZE, false);

                oldSize = newSize;
            }

            // get(i) here is this NativeData's own method working on the reassigned address, not
            // the parent's, whose impl is already the new JavaData.
            for (int i = Math.min(oldSize, newSize) - 1; i >= 0; i--)
                data[i] = get(i);
        }
    }

    /**
     * Reads and writes another container at a fixed index offset; e.g. a view shifted by 2 maps
     * get(0) to the original's get(2).
     */
    private static class ShiftedView extends ShiftedViewCommon<LongContainer> implements Impl {
        private ShiftedView(LongContainer origContainer, int offset) {
            super(origContainer, offset, LONG_SIZE);
        }

        @Override
        public long get(int index) {
            //origContainer checks all
            return origContainer.get(index + offset);
        }

        @Override
        public long set(int index, long value) {
            //origContainer checks all
            return origContainer.set(index + offset, value);
        }

        @Override
        public void resize(LongContainer parent, int newSize) {
            // Views own no storage, so they cannot be resized.
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }
    }

    /**
     * Presents a multidimensional shape over a flat LongContainer built from all the dimensions;
     * one-index get and set pass flat indexes straight through, while the multi-index accessors
     * convert with calculateIndex.
     */
    private static class DimensionsView extends DimensionsViewCommon<LongContainer> implements Impl {
        private DimensionsView(boolean nativeControlled, int size, int... moreDimensions) {
            super(new LongContainer(nativeControlled, multiply(size, moreDimensions)), size, moreDimensions);
        }

        @Override
        public long get(int index) {
            //origContainer checks all
            return origContainer.get(index);
        }

        @Override
        public long set(int index, long value) {
            //origContainer checks all
            return origContainer.set(index, value);
        }

        @Override
        public void resize(LongContainer parent, int newSize) {
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }
    }

    /**
     * Struct field storage that keeps values in a local array; toNative later writes them into the
     * struct's native memory and replaces the container's impl.
     */
    private static class StructFieldView extends StructFieldViewCommon<LongContainer> implements Impl {
        private final long[] data;

        private StructFieldView(NativeClass nativeClass, LongContainer container, int size) {
            super(nativeClass, container);

            assert (size >= 0) : (size + " < 0");
            data = new long[size];
        }

        @Override
        public long get(int index) {
            // Indexes inside the local array are served from Java; any other index makes the
            // owning struct convert to native, and the read then goes through container.impl as it
            // stands after that call.
            if ((index >= 0) && (index < data.length))
                return data[index];

            nativeClass.toNative();
            return container.impl.get(index);
        }

        @Override
        public long set(int index, long value) {
            if ((index >= 0) && (index < data.length))
                return (data[index] = value);

            // Same fallback as get: an out-of-range write first converts the owning struct and
            // then writes through the container's current impl.
            nativeClass.toNative();
            return container.impl.set(index, value);
        }

        @Override
        public LongContainer shift(LongContainer parent, int offset) {
            assert (parent != null) : "parent == null";
            assert (parent.impl == this) : "parent.impl != this";
            // The view is bound to the one container it was created for, so only that container
            // may shift it.
            assert (parent == container) : "parent != container";
            assert (offset != 0) : "offset == 0";

            return new LongContainer(new ShiftedView(parent, offset));
        }

        @Override
        public void resize(LongContainer parent, int newSize) {
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }

        @Override
        public void toNative(LongContainer parent, CootPointer address, boolean copyData) {
            assert (parent != null) : "parent == null";
            assert (parent.impl == this) : "parent.impl != this";
            assert (parent == container) : "parent != container";
            assert (address != null) : "address == null";
            assert (Pointer.nativeValue(address) != 0) : "address == 0";

            NativeData nativeData = new NativeData(address);

            if (copyData)
                for (int i = data.length - 1; i >= 0; i--)
                    nativeData.set(i, data[i]);

            parent.impl = nativeData;
        }

        @Override
        int fieldSize(boolean byteSize) {
            // Reports the field extent in bytes when byteSize is true and in elements otherwise;
            // e.g. 4 elements give 32 bytes when LONG_SIZE is 8.
            return byteSize ? (data.length * LONG_SIZE) : data.length;
        }
    }
    //endregion

    private static final LongContainer NULL_LONG_CONTAINER = new LongContainer(new Impl() {
        // The null object's impl rejects every operation; only the overrides on the outer
        // anonymous subclass give it usable behaviour.
        @Override
        public int size() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int offset() {
            throw new UnsupportedOperationException();
        }

        @Override
        public LongContainer shift(LongContainer parent, int offset) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resize(LongContainer parent, int newSize) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CootPointer toNative(LongContainer parent) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void toNative(LongContainer parent, CootPointer address, boolean copyData) {
            throw new UnsupportedOperationException();
        }

        @Override
        public long get(int index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public long set(int index, long value) {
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
        @Override
        public LongContainer shift(int... offsets) {
            assert (offsets != null);
            assert (offsets.length == 1);

            //noinspection ConstantConditions
            return from(offsets[0] * LONG_SIZE);
        }

        @Override
        public LongContainer resize(int newSize) {
            assert (newSize >= 0) : (newSize + " < 0");

            // Resizing allocates a fresh native-controlled Java container instead of changing the
            // shared null instance.
            return new LongContainer(true, newSize);
        }

        @Override
        public LongContainer copyFrom(LongContainer other, int size) {
            // Only empty copies are permitted, and they return null.
            assert (size == 0);
            return null;
        }

        @Override
        public LongContainer copyFrom(long[] other, int size) {
            assert (size == 0);
            return null;
        }

        @Override
        public void setNativeControlled(boolean nativeControlled) {
            //Ignore for NULL
        }
    };

    /**
     * Wraps a ready-made impl; the views and the null object are built through this constructor.
     */
    private LongContainer(Impl impl) {
        assert (impl != null) : "impl == null";

        this.impl = impl;
    }

    LongContainer(CootPointer address) {
        assert (address != null) : "address == null";
        assert (Pointer.nativeValue(address) != 0) : "address == 0";

        // Views existing native memory at a non-zero address as longs.
        impl = new NativeData(address);
    }

    public LongContainer(int size, int... moreDimensions) {
        assert (size >= 0) : (size + " < 0");
        assert (moreDimensions != null) : "moreDimensions == null";
        assert (Arrays.stream(moreDimensions).allMatch(d -> d >= 0)) :
                "dimension < 0";

        // Storage is Java-backed and not native controlled; any extra dimensions select a
        // DimensionsView over a flat container.
        impl = ((moreDimensions.length == 0) ?
                new JavaData(false, size) :
                new DimensionsView(false, size, moreDimensions));
    }

    public LongContainer(NativeClass parentNativeClass, int size, int... moreDimensions) {
        assert (parentNativeClass != null) : "parentNativeClass == null";
        assert (size >= 0) : (size + " < 0");
        assert (moreDimensions != null) : "moreDimensions == null";
        assert (Arrays.stream(moreDimensions).allMatch(d -> d >= 0)) :
                "dimension < 0";
        assert (moreDimensions.length == 0) :
                "Multiple dimensions not yet implemented.";

        // The container passes itself to the view, so the view can later replace this container's
        // impl; only a single dimension is accepted.
        impl = new StructFieldView(parentNativeClass, this, size);
    }

    public LongContainer(boolean nativeControlled, int size, int... moreDimensions) {
        assert (size >= 0) : (size + " < 0");
        assert (moreDimensions != null) : "moreDimensions == null";
        assert (Arrays.stream(moreDimensions).allMatch(d -> d >= 0)) :
                "dimension < 0";

        // Same as the two-argument constructor except that the native-control flag comes from the
        // caller.
        impl = ((moreDimensions.length == 0) ?
                new JavaData(nativeControlled, size) :
                new DimensionsView(nativeControlled, size, moreDimensions));
    }

    public static LongContainer fromData(long... data) {
        assert (data != null) : "data == null";

        return fromPartialData(data.length, data);
    }

    public static LongContainer fromPartialData(int size, long... data) {
        assert (data != null) : "data == null";
        assert (size >= data.length) : (data.length + " > " + size);

        // Creates a container of size elements and fills the first data.length of them, leaving
        // the rest zero; e.g. fromPartialData(4, 7, 8) gives [7, 8, 0, 0].
        LongContainer container = new LongContainer(size);

        for (int i = data.length - 1; i >= 0; i--)
            container.set(i, data[i]);

        return container;
    }

    public static LongContainer fromPartialData(int dimension1, int dimension2,
                                                long[][] data) {
        assert (dimension1 >= 0) : "dimension1 < 0";
        assert (dimension2 >= 0) : "dimension2 < 0";
        assert (data != null) : "data == null";
        assert (data.length <= dimension1) : (data.length + " > " +
                dimension1);
        assert (Arrays.stream(data).allMatch(dimension2Data -> (dimension2Data != null) &&
                (dimension2Data.length <= dimension2))) :
                "Invalid data.";

        // Two dimensions always produce a DimensionsView, and each value goes through the
        // two-index set; rows and columns beyond the jagged input stay zero.
        LongContainer result = new LongContainer(dimension1,dimension2);

        for (int i = data.length - 1; i >= 0; i--) {
            long[] bData = data[i];

            for (int j = bData.length - 1; j >= 0; j--)
                result.set(i, j, bData[j]);
        }

        return result;
    }

    public static LongContainer fromPartialData(int dimension1, int dimension2, int dimension3,
                                                long[][][] data) {
        assert (dimension1 >= 0) : "dimension1 < 0";
        assert (dimension2 >= 0) : "dimension2 < 0";
        assert (dimension3 >= 0) : "dimension3 < 0";
        assert (data != null) : "data == null";
        assert (data.length <= dimension1) : (data.length + " > " +
                dimension1);
        assert (Arrays.stream(data).allMatch(dimension2Data -> (dimension2Data != null) &&
                (dimension2Data.length <= dimension2) &&
                (Arrays.stream(dimension2Data).allMatch(dimension3Data -> (dimension3Data != null) &&
                        (dimension3Data.length <= dimension3))))) :
                "Invalid data.";

        // Same approach as the two-dimensional form, one level deeper.
        LongContainer result = new LongContainer(dimension1, dimension2, dimension3);

        for (int i = data.length - 1; i >= 0; i--) {
            long[][] bData = data[i];

            for (int j = bData.length - 1; j >= 0; j--) {
                long[] cData = bData[j];

                for (int k = cData.length - 1; k >= 0; k--)
                    result.set(i, j, k, cData[k]);
            }
        }

        return result;
    }

    public static LongContainer from(AbstractData data) {
        if (data == null)
            return null;

        // A LongContainer is returned as the same instance; any other data is wrapped around the
        // pointer returned by its toNative.
        if (data instanceof LongContainer)
            return (LongContainer) data;

        return new LongContainer(data.toNative());
    }

    public static LongContainer from(long address) {
        // Address 0 means no data and yields null.
        return ((address == 0L) ? null : new LongContainer(new NativePointer(address)));
    }

    //region Basic logic
    @Override
    public int size() {
        return impl.size();
    }

    @Override
    public int offset() {
        return impl.offset();
    }

    @Override
    public LongContainer shift(int... offsets) {
        assert (offsets != null);
        assert (offsets.length == 1) ||
                ((impl instanceof DimensionsView) &&
                        (offsets.length == ((DimensionsView) impl).dimensions.length));

        // A single offset is used as is, while one offset per dimension is turned into a flat
        // offset by the DimensionsView.
        int offset = ((offsets.length == 1) ?
                offsets[0] :
                ((DimensionsView) impl).calculateIndex(offsets));

        // A zero offset returns this container itself rather than a new view.
        return ((offset == 0) ? this : impl.shift(this, offset));
    }

    @Override
    public LongContainer resize(int newSize) {
        assert (newSize >= 0) : (newSize + " < 0");

        // Storage is resized in place; the method returns null for a new size of 0 and this
        // container otherwise.
        impl.resize(this, newSize);

        return ((newSize == 0) ? null : this);
    }
    //endregion

    //region One dimensional
    public long get(int index) {
        return impl.get(index);
    }

    public long set(int index, long value) {
        return impl.set(index, value);
    }
    //endregion

    //region Multiple dimensions
    public int[] getDimensions() {
        // Returns a copy, so changing the result does not alter the view's dimensions; a plain
        // container reports its size as its single dimension.
        if (impl instanceof DimensionsView) {
            int[] dimensions = ((DimensionsView) impl).dimensions;
            return Arrays.copyOf(dimensions, dimensions.length);
        } else
            return new int[]{size()};
    }

    public long get() {
        // Element 0, for scalar use.
        return impl.get(0);
    }

    public long get(int... dimensions) {
        // A call with one int picks the one-dimensional get(int) overload, not this one; this
        // varargs form needs a DimensionsView and indexes its flat container directly.
        if (impl instanceof DimensionsView) {
            DimensionsView view = (DimensionsView) impl;
            return view.origContainer.get(view.calculateIndex(dimensions));
        } else
            throw new IllegalArgumentException("Not a multidimensional container.");
    }

    public long set(long value) {
        return impl.set(0, value);
    }

    public long set(int dimension1, int dimension2, long value) {
        return set(new int[]{dimension1, dimension2}, value);
    }

    public long set(int dimension1, int dimension2, int dimension3, long value) {
        return set(new int[]{dimension1, dimension2, dimension3}, value);
    }

    public long set(int[] dimensions, long value) {
        // Requires a DimensionsView; the indexes are converted to one flat index into the backing
        // container.
        if (impl instanceof DimensionsView) {
            DimensionsView view = (DimensionsView) impl;
            return view.origContainer.set(view.calculateIndex(dimensions), value);
        } else
            throw new IllegalArgumentException("Not a multidimensional container.");
    }
    //endregion

    //region Additional operations
    public LongContainer copyFrom(LongContainer other, int size) {
        assert (size >= 0);
        assert ((other != null) || (size == 0));
        assert ((other == null) || (other.size() == -1) ||
                (size <= other.size()));
        assert ((size() == -1) || (size <= size()));

        // Reading all of other into a temporary array before writing means a source that shares
        // memory with this container, such as a shifted view, is not overwritten before it is
        // read.
        long[] copied = new long[size];

        //Reads from other
        for (int i = 0; i < size; i++)
            copied[i] = other.get(i);

        //Sets to this
        for (int i = 0; i < size; i++)
            set(i, copied[i]);

        return this;
    }

    public LongContainer copyFrom(long[] other, int size) {
        assert (size >= 0);
        // other may be null only when size is 0, and then nothing is written.
        assert ((other != null) || (size == 0));
        assert ((other == null) || (size <= other.length));
        assert ((size() == -1) || (size <= size()));

        //Sets to this
        for (int i = 0; i < size; i++)
            set(i, other[i]);

        return this;
    }

    public LongContainer fill(int fromIndex, int toIndex, long value) {
        assert (fromIndex <= toIndex);
        assert ((size() == -1) || (toIndex <= size()));

        // Fills the half-open range from fromIndex to toIndex, so equal indexes change nothing.
        for (int i = fromIndex; i < toIndex; i++)
            set(i, value);

        return this;
    }

    public LongContainer sort(int fromIndex, int toIndex) {
        assert (fromIndex <= toIndex);
        assert ((size() == -1) || (toIndex <= size()));

        // Copies the range out, sorts it and writes it back, so it works for any storage; e.g. [5,
        // 3, 9, 1] sorted from 1 to 4 becomes [5, 1, 3, 9].
        long[] values = new long[toIndex - fromIndex];

        for (int i = fromIndex; i < toIndex; i++)
            values[i - fromIndex] = get(i);

        Arrays.sort(values);

        for (int i = fromIndex; i < toIndex; i++)
            set(i, values[i - fromIndex]);

        return this;
    }

    public LongContainer sort(int fromIndex, int toIndex, Comparator<Long> comparator) {
        assert (fromIndex <= toIndex);
        assert ((size() == -1) || (toIndex <= size()));

        // Values are boxed to Long so the comparator can be applied; Arrays.sort treats a null
        // comparator as natural ordering.
        Long[] values = new Long[toIndex - fromIndex];

        for (int i = fromIndex; i < toIndex; i++)
            values[i - fromIndex] = get(i);

        Arrays.sort(values, comparator);

        for (int i = fromIndex; i < toIndex; i++)
            set(i, values[i - fromIndex]);

        return this;
    }
    //endregion

    //region Overrides
    @Override
    public String toString() {
        int size = size();

        // -1 means the extent is unknown, so no elements are printed.
        if (size == -1)
            return "[Unknown Size]";

        if (size == 0)
            return "[]";

        int[] dimensions = getDimensions();

        int[] braceLocations = new int[dimensions.length];

        // braceLocations[j] is the number of flat elements in one block at depth j: the last entry
        // is the innermost dimension, and each earlier entry multiplies in its own dimension; e.g.
        // dimensions [2, 3] give [6, 3].
        braceLocations[dimensions.length - 1] = dimensions[dimensions.length - 1];

        for (int i = dimensions.length - 2; i >= 0; i--)
            braceLocations[i] = braceLocations[i + 1] * dimensions[i];

        StringBuilder sb = new StringBuilder();

        for (int i = braceLocations.length - 1; i >= 0; i--)
            sb.append("[");

        for (int i = 0; i < size; i++) {
            if (i > 0) {
                int braceCount = 0;

                // Before element i, one bracket pair closes and reopens for each depth whose block
                // size divides i; with [6, 3], i = 3 matches only 3 and prints "], [", so six
                // elements print as [[a, b, c], [d, e, f]].
                for (int j = braceLocations.length - 1; j >= 0; j--)
                    if ((i % braceLocations[j]) == 0)
                        braceCount++;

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
    //endregion

    //region COOT
    @Override
    public CootPointer toNative() {
        // This may replace impl with native storage as a side effect, as JavaData.toNative does.
        return impl.toNative(this);
    }

    @Override
    void toNative(CootPointer address, boolean copyData) {
        impl.toNative(this, address, copyData);
    }

    @Override
    ImplCommon<?> getImpl() {
        return impl;
    }

    public static LongContainer nnc(LongContainer orig) {
        // Substitutes the shared null object for null; on it shift, resize, empty copyFrom and
        // setNativeControlled work, while any other call throws UnsupportedOperationException.
        return (orig == null) ? NULL_LONG_CONTAINER : orig;
    }

    public static Container<LongContainer> nnc(Container<LongContainer> orig) {
        // Delegates to Container.nnc with an anonymous TypeInfo subclass typed as
        // Container<LongContainer>.
        return Container.nnc(new TypeInfo<Container<LongContainer>>() {}, orig);
    }
    //endregion
}
