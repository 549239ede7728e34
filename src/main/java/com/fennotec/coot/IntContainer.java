/*
 * Holds a sequence of int values behind a replaceable Impl strategy, so one IntContainer can start
 * as a Java int array, a buffered struct field, a multi-dimensional view or a shifted view, and
 * later switch to native memory. Single-index element access and size queries forward to impl.
 * Operations such as toNative and resize assign a new Impl to the owning container through the
 * parent argument, so callers keep the same object while its storage changes. DimensionsView maps
 * index tuples onto a flat backing container, and ShiftedView adds a fixed offset to every index.
 * The nnc helpers substitute a shared placeholder for null so that shift, resize or copyFrom can
 * still be called.
 */
package com.fennotec.coot;

import static com.fennotec.coot.NativeInformation.INT_SIZE;

import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.Comparator;

public class IntContainer extends AbstractContainer {

    /**
     * Current storage strategy; not final because conversions such as toNative and
     * NativeData.resize assign a new Impl to it through the parent argument.
     */
    private Impl impl;

    /**
     * Placeholder returned by nnc in place of null: its Impl rejects every call with
     * UnsupportedOperationException, and the overrides below give the few operations that make
     * sense on null a result instead.
     */
    private static final IntContainer NULL_INT_CONTAINER = new IntContainer(new Impl() {
        @Override
        public int size() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int offset() {
            throw new UnsupportedOperationException();
        }

        @Override
        public IntContainer shift(IntContainer parent, int offset) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resize(IntContainer parent, int newSize) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CootPointer toNative(IntContainer parent) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void toNative(IntContainer parent, CootPointer address, boolean copyData) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int get(int index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int set(int index, int value) {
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
        // Treats the element offset as a raw address by multiplying it by INT_SIZE and passing it
        // to from(long), so an offset of 0 yields null.
        @Override
        public IntContainer shift(int... offsets) {
            assert offsets != null;
            assert offsets.length == 1;
            return from(offsets[0] * INT_SIZE);
        }

        // Resizing the placeholder allocates a fresh native-controlled container of the requested
        // size and leaves the shared instance unchanged.
        @Override
        public IntContainer resize(int newSize) {
            assert newSize >= 0 : newSize + " < 0";
            return new IntContainer(true, newSize);
        }

        // Only an empty copy into null is allowed, and the result stays null.
        @Override
        public IntContainer copyFrom(IntContainer other, int size) {
            assert size == 0;
            return null;
        }

        @Override
        public IntContainer copyFrom(int[] other, int size) {
            assert size == 0;
            return null;
        }

        // Overridden so that toggling native control on the shared placeholder does not reach the
        // throwing Impl.
        @Override
        public void setNativeControlled(boolean nativeControlled) {
            // do nothing
        }
    };

    /**
     * Creates a new IntContainer that is not native controlled (isNativeControlled() returns {@code false})
     *
     * @param size the size to preallocate
     * @param moreDimensions sizes of any further dimensions
     */
    public IntContainer(int size, int... moreDimensions) {
        assert size >= 0 : size + " < 0";
        assert moreDimensions != null : "moreDimensions == null";
        assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";
        // With no extra dimensions the values live in a plain Java array; otherwise DimensionsView
        // allocates one flat backing container for all dimensions.
        this.impl = moreDimensions.length == 0 ? new JavaData(false, size) : new DimensionsView(false, size, moreDimensions);
    }

    /**
     * Creates a new IntContainer
     *
     * @param nativeControlled whether AbstractContainer.isNativeControlled() returns {@code true}
     * @param size the size to preallocate
     * @param moreDimensions sizes of any further dimensions
     */
    public IntContainer(boolean nativeControlled, int size, int... moreDimensions) {
        assert size >= 0 : size + " < 0";
        assert moreDimensions != null : "moreDimensions == null";
        assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";
        this.impl = moreDimensions.length == 0 ? new JavaData(nativeControlled, size) : new DimensionsView(nativeControlled, size, moreDimensions);
    }

    /**
     * Creates a new IntContainer as a field of a NativeClass
     *
     * @param parentNativeClass the NativeClass that contains this field
     */
    public IntContainer(NativeClass parentNativeClass, int size, int... moreDimensions) {
        assert parentNativeClass != null : "parentNativeClass == null";
        assert size >= 0 : size + " < 0";
        assert moreDimensions != null : "moreDimensions == null";
        assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";
        // Only the first size is used for struct fields; moreDimensions is not passed on to
        // StructFieldView.
        assert moreDimensions.length == 0 : "Multiple dimensions not yet implemented.";
        // The view keeps this container so that it can later forward accesses to whatever Impl the
        // container holds after the parent struct moves to native memory.
        impl = new StructFieldView(parentNativeClass, this, size);
    }

    /**
     * Wraps existing native memory without copying; a zero address is rejected by assertion,
     * whereas the public from(long) maps it to null.
     */
    IntContainer(CootPointer address) {
        assert address != null : "address == null";
        assert Pointer.nativeValue(address) != 0 : "address == 0";
        this.impl = new NativeData(address);
    }

    /**
     * Used to wrap views and the null placeholder's Impl in a container.
     */
    private IntContainer(Impl impl) {
        assert impl != null : "impl == null";
        this.impl = impl;
    }

    public static IntContainer fromData(int... data) {
        assert data != null : "data == null";
        return fromPartialData(data.length, data);
    }

    /**
     * Positions from data.length up to size keep the zero default of the new Java array; for
     * example, fromPartialData(4, 7, 8) gives [7, 8, 0, 0].
     */
    public static IntContainer fromPartialData(int size, int... data) {
        assert data != null : "data == null";
        assert size >= data.length : data.length + " > " + size;
        IntContainer c = new IntContainer(size);
        for (int i = data.length - 1; i >= 0; i--) {
            c.set(i, data[i]);
        }
        return c;
    }

    public static IntContainer fromPartialData(int dimension1, int dimension2, int[][] data) {
        assert dimension1 >= 0 : "dimension1 < 0";
        assert dimension2 >= 0 : "dimension2 < 0";
        assert data != null : "data == null";
        assert data.length <= dimension1 : data.length + " > " + dimension1;
        assert Arrays.stream(data).allMatch(dimension2Data -> dimension2Data != null && dimension2Data.length <= dimension2) : "Invalid data.";
        // Builds a DimensionsView container. Value (a, b) lands at the flat index calculateIndex
        // gives for that pair, and rows or columns missing from data stay zero.
        IntContainer result = new IntContainer(dimension1, dimension2);
        for (int a = data.length - 1; a >= 0; a--) {
            int[] bData = data[a];
            for (int b = bData.length - 1; b >= 0; b--) {
                result.set(a, b, bData[b]);
            }
        }
        return result;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public static IntContainer fromPartialData(int dimension1, int dimension2, int dimension3, int[][][] data) {
        assert dimension1 >= 0 : "dimension1 < 0";
        assert dimension2 >= 0 : "dimension2 < 0";
        assert dimension3 >= 0 : "dimension3 < 0";
        assert data != null : "data == null";
        assert data.length <= dimension1 : data.length + " > " + dimension1;
        assert Arrays.stream(data).allMatch(dimension2Data -> dimension2Data != null && dimension2Data.length <= dimension2 &&
                Arrays.stream(dimension2Data).allMatch(dimension3Data -> dimension3Data != null && dimension3Data.length <= dimension3)) : "Invalid data.";
        // Same as the two-dimensional form: each (a, b, c) goes through calculateIndex, and
        // positions not covered by the jagged input stay zero.
        IntContainer result = new IntContainer(dimension1, dimension2, dimension3);
        for (int a = data.length - 1; a >= 0; a--) {
            int[][] bData = data[a];
            for (int b = bData.length - 1; b >= 0; b--) {
                int[] cData = bData[b];
                for (int c = cData.length - 1; c >= 0; c--) {
                    result.set(a, b, c, cData[c]);
                }
            }
        }
        return result;
    }

    /**
     * Returns the same object when data already is an IntContainer; any other AbstractData is
     * converted with toNative, and the new container wraps the address that call returns.
     */
    public static IntContainer from(AbstractData data) {
        if (data == null) return null;
        if (data instanceof IntContainer) return (IntContainer) data;
        return new IntContainer(data.toNative());
    }

    /**
     * Address 0 means there is no container, so null is returned instead of a container over a
     * null pointer.
     */
    public static IntContainer from(long address) {
        return address == 0 ? null : new IntContainer(new NativePointer(address));
    }

    // instance methods
    @Override
    public int size() {
        return impl.size();
    }

    @Override
    public int offset() {
        return impl.offset();
    }

    public int get(int index) {
        return impl.get(index);
    }

    public int set(int index, int value) {
        return impl.set(index, value);
    }

    @Override
    public IntContainer shift(int... offsets) {
        assert offsets != null;
        // Accepts either one flat offset, or one offset per dimension for a DimensionsView
        // container, which calculateIndex folds into a single flat offset.
        assert offsets.length == 1 || impl instanceof DimensionsView && offsets.length == ((DimensionsView) impl).dimensions.length;
        int offset = offsets.length == 1 ? offsets[0] : ((DimensionsView) impl).calculateIndex(offsets);
        // A zero offset returns this container itself, which also keeps the Impl shift methods,
        // which assert a non-zero offset, from ever seeing 0.
        return offset == 0 ? this : impl.shift(this, offset);
    }

    @Override
    public IntContainer resize(int newSize) {
        assert newSize >= 0 : newSize + " < 0";
        // impl.resize runs even for size 0, so with Java-array storage a reference kept by the
        // caller sees an empty container, while the method returns null.
        impl.resize(this, newSize);
        return newSize == 0 ? null : this;
    }

    // multidimensional
    public int[] getDimensions() {
        // The dimensions array is copied so that callers cannot change the view's shape; a
        // one-dimensional container reports its size as the only dimension.
        if (impl instanceof DimensionsView) {
            int[] dimensions = ((DimensionsView) impl).dimensions;
            return Arrays.copyOf(dimensions, dimensions.length);
        }
        else {
            return new int[] {size()};
        }
    }

    /**
     * Reads element 0, which suits containers that stand for a single int.
     */
    public int get() {
        return impl.get(0);
    }

    /**
     * A call with one plain int argument binds to get(int) instead of this varargs form; tuples
     * are mapped through calculateIndex onto the flat backing container.
     */
    public int get(int... dimensions) {
        if (impl instanceof DimensionsView) {
            DimensionsView dv = (DimensionsView) impl;
            return dv.origContainer.get(dv.calculateIndex(dimensions));
        }
        else {
            throw new IllegalArgumentException("Not a multidimensional container.");
        }
    }

    public int set(int value) {
        return impl.set(0, value);
    }

    public int set(int dimension1, int dimension2, int value) {
        return set(new int[] {dimension1, dimension2}, value);
    }

    public int set(int dimension1, int dimension2, int dimension3, int value) {
        return set(new int[] {dimension1, dimension2, dimension3}, value);
    }

    /**
     * Only DimensionsView containers accept index tuples; any other Impl throws
     * IllegalArgumentException, even for a one-element array.
     */
    public int set(int[] dimensions, int value) {
        if (impl instanceof DimensionsView) {
            DimensionsView dv = (DimensionsView) impl;
            return dv.origContainer.set(dv.calculateIndex(dimensions), value);
        }
        else {
            throw new IllegalArgumentException("Not a multidimensional container.");
        }
    }

    // utilities
    public IntContainer copyFrom(IntContainer other, int size) {
        assert size >= 0;
        assert other != null || size == 0;
        // A size() of -1 means the length is unknown, so the bound check is skipped for that
        // container.
        assert other == null || other.size() == -1 || size <= other.size();
        assert size() == -1 || size <= size();
        // Reading everything into a temporary array before writing keeps the result right when
        // other and this overlap. For example, with c = [1, 2, 3] and this = c.shift(1),
        // copyFrom(c, 2) gives [1, 1, 2], while copying element by element would give [1, 1, 1].
        int[] copied = new int[size];
        for (int i = 0; i < size; i++) {
            copied[i] = other.get(i);
        }
        for (int i = 0; i < size; i++) {
            set(i, copied[i]);
        }
        return this;
    }

    public IntContainer copyFrom(int[] other, int size) {
        assert size >= 0;
        assert other != null || size == 0;
        assert other == null || size <= other.length;
        assert size() == -1 || size <= size();
        // The source is a separate Java array, so values are written directly without a temporary
        // copy.
        for (int i = 0; i < size; i++) {
            set(i, other[i]);
        }
        return this;
    }

    /**
     * Fills the half-open range from fromIndex inclusive to toIndex exclusive; equal indices
     * change nothing.
     */
    public IntContainer fill(int fromIndex, int toIndex, int value) {
        assert fromIndex <= toIndex;
        assert size() == -1 || toIndex <= size();
        for (int i = fromIndex; i < toIndex; i++) {
            set(i, value);
        }
        return this;
    }

    public IntContainer sort(int fromIndex, int toIndex) {
        assert fromIndex <= toIndex;
        assert size() == -1 || toIndex <= size();
        // The storage need not be a Java array, so the range is copied out, sorted with
        // Arrays.sort and written back. For example, [5, 3, 9, 1] with sort(1, 4) becomes [5, 1,
        // 3, 9].
        int[] a = new int[toIndex - fromIndex];
        for (int i = fromIndex; i < toIndex; i++) {
            a[i - fromIndex] = get(i);
        }
        Arrays.sort(a);
        for (int i = fromIndex; i < toIndex; i++) {
            set(i, a[i - fromIndex]);
        }
        return this;
    }

    public IntContainer sort(int fromIndex, int toIndex, Comparator<Integer> c) {
        assert fromIndex <= toIndex;
        assert size() == -1 || toIndex <= size();
        // Boxed Integer values are needed because Arrays.sort takes a Comparator only for object
        // arrays; set unboxes them again.
        Integer[] a = new Integer[toIndex - fromIndex];
        for (int i = fromIndex; i < toIndex; i++) {
            a[i - fromIndex] = get(i);
        }
        Arrays.sort(a, c);
        for (int i = fromIndex; i < toIndex; i++) {
            set(i, a[i - fromIndex]);
        }
        return this;
    }

    @Override
    public String toString() {
        int size = size();
        // A size of -1 means the length is not known, so no elements can be listed.
        if (size == -1) {
            return "[Unknown Size]";
        }
        else if (size == 0) {
            return "[]";
        }
        else {
            int[] dimensions = getDimensions();

            // number of elements after which each dimension level closes its brackets
            int[] braceLocations = new int[dimensions.length];
            // braceLocations[i] is the element count of one block at level i. The last entry is
            // the innermost dimension, and each outer entry multiplies by its own dimension, so
            // dimensions [2, 3] give [6, 3].
            braceLocations[dimensions.length - 1] = dimensions[dimensions.length - 1];
            //noinspection StatementWithEmptyBody
            for (int i = dimensions.length - 2; i >= 0; braceLocations[i] = braceLocations[i + 1] * dimensions[i--]) { }

            StringBuilder sb = new StringBuilder();
            //noinspection StatementWithEmptyBody
            for (int i = braceLocations.length - 1; i >= 0; sb.append("[")) { i--; }
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    int braceCount = 0;
                    // Each level whose block size divides i closes a block before element i. With
                    // [6, 3], i = 3 matches only 3 and adds one bracket pair, so six elements
                    // print as [[1, 2, 3], [4, 5, 6]].
                    for (int j = braceLocations.length - 1; j >= 0; j--) {
                        if (i % braceLocations[j] == 0) {
                            braceCount++;
                        }
                    }
                    //noinspection StatementWithEmptyBody
                    for (int j = braceCount; j >= 1; sb.append("]")) { j--; }
                    sb.append(", ");
                    //noinspection StatementWithEmptyBody
                    for (int j = braceCount; j >= 1; sb.append("[")) { j--; }
                }
                sb.append(get(i));
            }
            //noinspection StatementWithEmptyBody
            for (int i = braceLocations.length - 1; i >= 0; sb.append("]")) { i--; }
            return sb.toString();
        }
    }

    // internal management methods
    @Override
    public CootPointer toNative() {
        // The Impl may replace this.impl with native storage, and it returns the address that now
        // backs the data.
        return impl.toNative(this);
    }

    @Override
    void toNative(CootPointer address, boolean copyData) {
        // Switches the storage to the given address, copying the current values there only when
        // copyData is true.
        impl.toNative(this, address, copyData);
    }

    @Override
    ImplCommon<?> getImpl() {
        return impl;
    }

    /**
     * Gives callers a non-null receiver: null becomes the shared NULL_INT_CONTAINER.
     */
    public static IntContainer nnc(IntContainer orig) {
        return orig == null ? NULL_INT_CONTAINER : orig;
    }

    public static Container<IntContainer> nnc(Container<IntContainer> orig) {
        // The anonymous TypeInfo subclass records the full generic type Container<IntContainer>
        // for Container.nnc.
        return Container.nnc(new TypeInfo<Container<IntContainer>>() {}, orig);
    }

    /* Implementations */
    private interface Impl extends ImplCommon<IntContainer> {
        int get(int index);

        /**
         * Implementations return the value they stored.
         */
        int set(int index, int value);
    }

    private static class JavaData extends JavaDataCommon<IntContainer> implements Impl {

        /**
         * Owned element storage. resize replaces it with a new array instead of growing it, and
         * the parent stops using it once toNative moves the container to native memory.
         */
        private int[] data;

        private JavaData(boolean nativeControlled, int size) {
            super(nativeControlled);
            assert size >= 0 : size + " < 0";
            this.data = new int[size];
        }

        @Override
        public int size() {
            return data.length;
        }

        @Override
        public int get(int index) {
            // These asserts only run with assertions enabled; without them an out-of-range index
            // still fails at the array access with ArrayIndexOutOfBoundsException.
            assert index >= 0 : "index < 0";
            assert index < data.length : index + " >= " + data.length;
            return data[index];
        }

        @Override
        public int set(int index, int value) {
            assert index >= 0 : "index < 0";
            assert index < data.length : index + " >= " + data.length;
            data[index] = value;
            return value;
        }

        @Override
        public IntContainer shift(IntContainer parent, int offset) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert offset != 0 : "offset == 0";
            // A Java array cannot be addressed at an offset, so the shifted container is a
            // ShiftedView that adds offset to each index of parent.
            return new IntContainer(new ShiftedView(parent, offset));
        }

        @Override
        public void resize(IntContainer parent, int newSize) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert newSize >= 0 : newSize + " < 0";
            // New elements beyond the old length are zero. For example, [1, 2, 3] resized to 5
            // becomes [1, 2, 3, 0, 0], and resized to 2 becomes [1, 2].
            int[] newData = new int[newSize];
            System.arraycopy(data, 0, newData, 0, Math.min(data.length, newSize));
            data = newData;
        }

        @Override
        public CootPointer toNative(IntContainer parent) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            // Copies the values into newly allocated native memory of the same length, then makes
            // that the parent's Impl, so later accesses go to native memory.
            NativeData nc = new NativeData(data.length, nativeControlled);
            for (int i = data.length - 1; i >= 0; i--) {
                nc.set(i, data[i]);
            }
            parent.impl = nc;
            return nc.address;
        }

        @Override
        public void toNative(IntContainer parent, CootPointer address, boolean copyData) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert address != null : "address == null";
            assert Pointer.nativeValue(address) != 0 : "address == 0";
            // Unlike toNative(parent), the caller supplies the target memory; the Java values
            // overwrite it only when copyData is true.
            NativeData nc = new NativeData(address);
            if (copyData) {
                for (int i = data.length - 1; i >= 0; i--) {
                    nc.set(i, data[i]);
                }
            }
            parent.impl = nc;
        }
    }

    private static class StructFieldView extends StructFieldViewCommon<IntContainer> implements Impl {

        /**
         * Holds the field's values while the owning NativeClass has not yet been converted with
         * toNative.
         */
        private final int[] data;

        private StructFieldView(NativeClass nativeClass, IntContainer container, int size) {
            super(nativeClass, container);
            assert size >= 0 : size + " < 0";
            this.data = new int[size];
        }

        @Override
        public int get(final int index) {
            // An index outside the buffered range converts the owning NativeClass with toNative
            // and then retries on container.impl. That field is read again after the conversion,
            // so the call reaches whatever Impl the container holds at that point.
            if (index >= 0 && index < data.length) {
                return data[index];
            }
            else {
                nativeClass.toNative();
                return container.impl.get(index);
            }
        }

        @Override
        public int set(final int index, int value) {
            if (index >= 0 && index < data.length) {
                data[index] = value;
                return value;
            }
            else {
                nativeClass.toNative();
                return container.impl.set(index, value);
            }
        }

        @Override
        public IntContainer shift(IntContainer parent, int offset) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert parent == container : "parent != container";
            assert offset != 0 : "offset == 0";
            return new IntContainer(new ShiftedView(parent, offset));
        }

        @Override
        public void resize(IntContainer parent, int newSize) {
            // Resizing a struct field is rejected with an AssertionError whether or not assertions
            // are enabled.
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }

        @Override
        public void toNative(IntContainer parent, CootPointer address, boolean copyData) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert parent == container : "parent != container";
            assert address != null : "address == null";
            assert Pointer.nativeValue(address) != 0 : "address == 0";
            // Used when the field is given its native address: buffered values are written there
            // if copyData is true, and the container then reads and writes that memory directly.
            NativeData nc = new NativeData(address);
            if (copyData) {
                for (int i = data.length - 1; i >= 0; i--) {
                    nc.set(i, data[i]);
                }
            }
            parent.impl = nc;
        }

        @Override
        int fieldSize(boolean byteSize) {
            // Reports the field's footprint either in bytes or as an element count; for example, 3
            // elements give 3 * INT_SIZE bytes.
            return byteSize ? data.length * INT_SIZE : data.length;
        }
    }

    private static class DimensionsView extends DimensionsViewCommon<IntContainer> implements Impl {

        private DimensionsView(boolean nativeControlled, int size, int... moreDimensions) {
            // The backing container is a plain one-dimensional container whose size multiply
            // derives from size and moreDimensions, and it uses the same nativeControlled flag as
            // this view.
            super(new IntContainer(nativeControlled, multiply(size, moreDimensions)), size, moreDimensions);
        }

        @Override
        public int get(int index) {
            // Flat indices pass straight to the backing container; the outer get and set methods
            // convert tuple indices with calculateIndex.
            return origContainer.get(index);
        }

        @Override
        public int set(int index, int value) {
            return origContainer.set(index, value);
        }

        @Override
        public void resize(IntContainer parent, int newSize) {
            // The shape is fixed once built, so resize always throws.
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }
    }

    private static class ShiftedView extends ShiftedViewCommon<IntContainer> implements Impl {

        private ShiftedView(IntContainer origContainer, int offset) {
            super(origContainer, offset, INT_SIZE);
        }

        @Override
        public int get(int index) {
            // Index 0 of the view is element offset of the original; for example, with offset 2,
            // get(1) reads original index 3.
            return origContainer.get(index + offset);
        }

        @Override
        public int set(int index, int value) {
            return origContainer.set(index + offset, value);
        }

        @Override
        public void resize(IntContainer parent, int newSize) {
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }
    }

    /**
     * A container that stores its data in native memory.
     */
    private static class NativeData extends NativeDataCommon<IntContainer> implements Impl {

        private NativeData(int size, boolean nativeControlled) {
            // Allocates native storage for size elements of INT_SIZE bytes each.
            super(size, INT_SIZE, nativeControlled);
        }

        private NativeData(CootPointer address) {
            // Wraps memory at an existing address instead of allocating new memory.
            super(address, INT_SIZE);
        }

        @Override
        public int get(int index) {
            // Indices down to -offset() are allowed, so a shifted container can reach elements
            // before its own start; the bounds checks are skipped when size() is -1.
            assert size() == -1 || index >= -offset() : "index < " + (-offset());
            assert size() == -1 || index < size() : index + " >= " + size();
            // The element index is scaled to a byte offset; index 3 reads the int 3 * INT_SIZE
            // bytes past address.
            return address.getInt(index * INT_SIZE);
        }

        @Override
        public int set(int index, int value) {
            assert size() == -1 || index >= -offset() : "index < " + (-offset());
            assert size() == -1 || index < size() : index + " >= " + size();
            address.setInt(index * INT_SIZE, value);
            return value;
        }

        @Override
        public IntContainer shift(IntContainer parent, int offset) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert offset != 0 : "offset == 0";
            // Shifting native memory needs no view: the new container wraps the address offset *
            // INT_SIZE bytes further on, and a shifted pointer whose native value is 0 gives null.
            CootPointer shiftedAddress = address.share(offset * INT_SIZE);
            return Pointer.nativeValue(shiftedAddress) == 0 ? null : new IntContainer(shiftedAddress);
        }

        @Override
        public void resize(IntContainer parent, int newSize) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert newSize >= 0 : newSize + " < 0";
            // Only BasePointer addresses can be resized.
            assert address instanceof BasePointer : "Invalid memory state: " + address.getClass().getSimpleName();

            // The Java copy becomes the parent's Impl before any values are read; this object
            // keeps reading through its own address field in the copy loop below.
            JavaData newData = new JavaData(address.isNativeControlled(), newSize);
            int[] data = newData.data;
            parent.impl = newData;

            int oldSize;
            if (address instanceof JavaPointer) {
                // For Java-side memory, the old element count is the byte size divided by
                // INT_SIZE, which drops any partial trailing element at this point.
                int byteSize = (int) ((JavaPointer) address).getSize();
                oldSize = byteSize / INT_SIZE;
                address.setNativeControlled(false);
                // For example, 2 * INT_SIZE + 1 bytes give oldSize 2, which the rounding raises to
                // 3. The address field then points at the rounded copy, so the loop below reads
                // three elements.
                if (byteSize % INT_SIZE != 0 && newSize > oldSize) {
                    // round up so the trailing partial element can still be read
                    JavaPointer newAddress = new JavaPointer((++oldSize) * INT_SIZE);
                    NativeHelper.MemoryFunctions.memcpy(newAddress, address, byteSize);
                    address = newAddress;
                }
            }
            else {
                // Any other memory is reallocated to exactly newSize elements and wrapped as a
                // JavaPointer, so oldSize is set to newSize and the loop reads all of them.
                address.setNativeControlled(true);
                address = new JavaPointer(NativeHelper.MemoryFunctions.realloc(address, newSize * INT_SIZE), newSize * INT_SIZE, false);
                oldSize = newSize;
            }
            // Copies min(oldSize, newSize) elements from the old memory into the new Java array;
            // any later elements keep their zero default.
            for (int i = Math.min(oldSize, newSize) - 1; i >= 0; i--) {
                data[i] = get(i);
            }
        }
    }
}
