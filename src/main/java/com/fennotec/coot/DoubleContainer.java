/*
 * Stores a sequence of doubles that can live in a Java array, in native memory, inside a struct
 * field, or as a view over another container, and lets callers read, write, copy, sort, resize and
 * pass it to native code. Every public operation forwards to the Impl currently held in impl, and
 * some operations replace that Impl in place: toNative moves Java or struct-field data into native
 * memory, and resizing native data moves it back into a Java array. Shifted views keep a reference
 * to the container they wrap rather than to its Impl, so they follow such replacements. A shared
 * sentinel stands in for null references through nnc.
 */
package com.fennotec.coot;

import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.Comparator;

public class DoubleContainer extends AbstractContainer
{
    /**
     * Current storage strategy. It is not final because toNative and NativeData.resize swap it, so
     * never cache it across calls that may convert the container.
     */
    private Impl impl;

    /**
     * Sentinel returned by nnc for a null container. Its Impl throws UnsupportedOperationException
     * for every call, and the overrides below give null-like results instead.
     */
    private static final DoubleContainer NULL_DOUBLE_CONTAINER = new DoubleContainer(new Impl()
    {
        @Override
        public int size()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int offset()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public DoubleContainer shift(DoubleContainer parent, int offset)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resize(DoubleContainer parent, int newSize)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public CootPointer toNative(DoubleContainer parent)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void toNative(DoubleContainer parent, CootPointer address, boolean copyData)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public double get(int index)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public double set(int index, double value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isNativeControlled()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setNativeControlled(boolean nativeControlled)
        {
            throw new UnsupportedOperationException();
        }
    })
    {
        // Treats the null container as address zero: shifting by 3 elements gives a container at
        // address 24 via from(long), and a zero offset yields null.
        @Override
        public DoubleContainer shift(int... offsets)
        {
            assert offsets != null;
            assert offsets.length == 1;

            return from(offsets[0] * Double.BYTES);
        }

        // Resizing the sentinel allocates a fresh Java-backed container flagged native-controlled.
        // Unlike the regular resize, a size of 0 still returns a container, not null.
        @Override
        public DoubleContainer resize(int newSize)
        {
            assert newSize >= 0 : newSize + " < 0";

            return new DoubleContainer(true, newSize);
        }

        // Only an empty copy is allowed, and the result is null rather than the sentinel.
        @Override
        public DoubleContainer copyFrom(DoubleContainer other, int size)
        {
            assert size == 0;

            return null;
        }

        @Override
        public DoubleContainer copyFrom(double[] other, int size)
        {
            assert size == 0;

            return null;
        }

        // Ignored, so that setting ownership on a null container does nothing instead of throwing.
        @Override
        public void setNativeControlled(boolean nativeControlled)
        {
        }
    };

    /**
     * Creates Java-array storage for one dimension, or a DimensionsView over a flat Java-backed
     * container when extra dimensions are given; in both cases elements start at 0.0.
     */
    public DoubleContainer(int size, int... moreDimensions)
    {
        assert size >= 0 : size + " < 0";
        assert moreDimensions != null : "moreDimensions == null";
        assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";

        impl = moreDimensions.length == 0
                ? new JavaData(false, size) : new DimensionsView(false, size, moreDimensions);
    }

    public DoubleContainer(boolean nativeControlled, int size, int... moreDimensions)
    {
        assert size >= 0 : size + " < 0";
        assert moreDimensions != null : "moreDimensions == null";
        assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";

        impl = moreDimensions.length == 0
                ? new JavaData(nativeControlled, size)
                : new DimensionsView(nativeControlled, size, moreDimensions);
    }

    /**
     * Backs a field of parentNativeClass: values stay in a Java array until
     * StructFieldView.toNative repoints this container at the struct's native memory.
     */
    public DoubleContainer(NativeClass parentNativeClass, int size, int... moreDimensions)
    {
        assert parentNativeClass != null : "parentNativeClass == null";
        assert size >= 0 : size + " < 0";
        assert moreDimensions != null : "moreDimensions == null";
        assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";
        assert moreDimensions.length == 0 : "Multiple dimensions not yet implemented.";

        impl = new StructFieldView(parentNativeClass, this, size);
    }

    /**
     * Wraps existing native memory without copying it; the address must be non-zero.
     */
    DoubleContainer(CootPointer address)
    {
        assert address != null : "address == null";
        assert Pointer.nativeValue(address) != 0 : "address == 0";

        impl = new NativeData(address);
    }

    private DoubleContainer(Impl impl)
    {
        assert impl != null : "impl == null";

        this.impl = impl;
    }

    public static DoubleContainer fromData(double... data)
    {
        assert data != null : "data == null";

        return fromPartialData(data.length, data);
    }

    /**
     * Elements past data.length keep the zero default; for example fromPartialData(4, 1.0, 2.0)
     * gives [1.0, 2.0, 0.0, 0.0].
     */
    public static DoubleContainer fromPartialData(int size, double... data)
    {
        assert data != null : "data == null";
        assert size >= data.length : data.length + " > " + size;

        DoubleContainer c = new DoubleContainer(size);

        for (int i = data.length - 1; i >= 0; i--)
            c.set(i, data[i]);

        return c;
    }

    /**
     * Rows may be shorter than dimension2, and data may have fewer rows than dimension1; missing
     * cells stay 0.0. Each value is written at the flattened index computed by set(int[], double).
     */
    public static DoubleContainer fromPartialData(int dimension1, int dimension2, double[][] data)
    {
        assert dimension1 >= 0 : "dimension1 < 0";
        assert dimension2 >= 0 : "dimension2 < 0";
        assert data != null : "data == null";
        assert data.length <= dimension1 : data.length + " > " + dimension1;
        assert Arrays.stream(data).allMatch(dimension2Data ->
                dimension2Data != null && dimension2Data.length <= dimension2) : "Invalid data.";

        DoubleContainer result = new DoubleContainer(dimension1, dimension2);

        for (int a = data.length - 1; a >= 0; a--)
        {
            double[] bData = data[a];

            for (int b = bData.length - 1; b >= 0; b--)
                result.set(a, b, bData[b]);
        }

        return result;
    }

    /**
     * Same rule in three dimensions: any sub-array may be short, and cells it doesn't cover stay
     * 0.0.
     */
    public static DoubleContainer fromPartialData(int dimension1, int dimension2, int dimension3, double[][][] data)
    {
        assert dimension1 >= 0 : "dimension1 < 0";
        assert dimension2 >= 0 : "dimension2 < 0";
        assert dimension3 >= 0 : "dimension3 < 0";
        assert data != null : "data == null";
        assert data.length <= dimension1 : data.length + " > " + dimension1;
        assert Arrays.stream(data).allMatch(dimension2Data ->
                dimension2Data != null && dimension2Data.length <= dimension2
                        && Arrays.stream(dimension2Data).allMatch(dimension3Data ->
                        dimension3Data != null && dimension3Data.length <= dimension3)) : "Invalid data.";

        DoubleContainer result = new DoubleContainer(dimension1, dimension2, dimension3);

        for (int a = data.length - 1; a >= 0; a--)
        {
            double[][] bData = data[a];

            for (int b = bData.length - 1; b >= 0; b--)
            {
                double[] cData = bData[b];

                for (int c = cData.length - 1; c >= 0; c--)
                    result.set(a, b, c, cData[c]);
            }
        }

        return result;
    }

    /**
     * Returns DoubleContainers unchanged; any other AbstractData is converted with toNative, and
     * the returned address is wrapped without copying the values.
     */
    public static DoubleContainer from(AbstractData data)
    {
        if (data == null)
            return null;

        if (data instanceof DoubleContainer)
            return (DoubleContainer) data;

        return new DoubleContainer(data.toNative());
    }

    /**
     * Address 0 maps to null, matching the null-container convention of nnc.
     */
    public static DoubleContainer from(long address)
    {
        return address == 0 ? null : new DoubleContainer(new NativePointer(address));
    }

    @Override
    public int size()
    {
        return impl.size();
    }

    @Override
    public int offset()
    {
        return impl.offset();
    }

    public double get(int index)
    {
        return impl.get(index);
    }

    public double set(int index, double value)
    {
        return impl.set(index, value);
    }

    /**
     * Accepts either one element offset, or one coordinate per dimension of a DimensionsView,
     * which calculateIndex flattens. An offset of 0 returns this container itself; otherwise the
     * Impl builds a view or a shifted native pointer.
     */
    @Override
    public DoubleContainer shift(int... offsets)
    {
        assert offsets != null;
        assert offsets.length == 1 || (impl instanceof DimensionsView
                && offsets.length == ((DimensionsView) impl).dimensions.length);

        int offset = offsets.length == 1 ? offsets[0] : ((DimensionsView) impl).calculateIndex(offsets);

        return (offset == 0) ? this : impl.shift(this, offset);
    }

    /**
     * The Impl replaces or rewrites its storage in place, while views and struct fields throw
     * AssertionError. A new size of 0 makes this return null, though the container itself is left
     * at size 0.
     */
    @Override
    public DoubleContainer resize(int newSize)
    {
        assert newSize >= 0 : newSize + " < 0";

        impl.resize(this, newSize);

        return newSize == 0 ? null : this;
    }

    /**
     * Returns a copy so callers can't alter the view's dimensions. A one-dimensional container
     * reports its size, which is -1 when the size is unknown.
     */
    public int[] getDimensions()
    {
        if (impl instanceof DimensionsView)
        {
            int[] dimensions = ((DimensionsView) impl).dimensions;

            return Arrays.copyOf(dimensions, dimensions.length);
        }

        return new int[]{size()};
    }

    /**
     * Reads element 0, the only one for a single-value container.
     */
    public double get()
    {
        return impl.get(0);
    }

    /**
     * A single int argument resolves to get(int) instead, so this overload sees only two or more
     * coordinates or an explicit array. These are flattened by calculateIndex and read from the
     * backing flat container.
     */
    public double get(int... dimensions)
    {
        if (impl instanceof DimensionsView)
        {
            DimensionsView dv = (DimensionsView) impl;

            return dv.origContainer.get(dv.calculateIndex(dimensions));
        }
        else
            throw new IllegalArgumentException("Not a multidimensional container.");
    }

    public double set(double value)
    {
        return impl.set(0, value);
    }

    public double set(int dimension1, int dimension2, double value)
    {
        return set(new int[]{dimension1, dimension2}, value);
    }

    public double set(int dimension1, int dimension2, int dimension3, double value)
    {
        return set(new int[]{dimension1, dimension2, dimension3}, value);
    }

    /**
     * Only multidimensional containers accept coordinates; the value is written at the flattened
     * index in the backing flat container.
     */
    public double set(int[] dimensions, double value)
    {
        if (impl instanceof DimensionsView)
        {
            DimensionsView dv = (DimensionsView) impl;

            return dv.origContainer.set(dv.calculateIndex(dimensions), value);
        }
        else
            throw new IllegalArgumentException("Not a multidimensional container.");
    }

    /**
     * Bounds are asserted only where a size is known, since -1 marks an unknown length. The method
     * returns this so calls can be chained.
     */
    public DoubleContainer copyFrom(DoubleContainer other, int size)
    {
        assert size >= 0;
        assert other != null || size == 0;
        assert other == null || other.size() == -1 || size <= other.size();
        assert size() == -1 || size <= size();

        // Copy into a temporary array first in case other shares its data with this container.
        double[] copied = new double[size];

        for (int i = 0; i < size; i++)
            copied[i] = other.get(i);

        for (int i = 0; i < size; i++)
            set(i, copied[i]);

        return this;
    }

    /**
     * Writes other[0..size) into positions 0..size-1 through set, so struct-field and native
     * storage receive each value.
     */
    public DoubleContainer copyFrom(double[] other, int size)
    {
        assert size >= 0;
        assert other != null || size == 0;
        assert other == null || size <= other.length;
        assert size() == -1 || size <= size();

        for (int i = 0; i < size; i++)
            set(i, other[i]);

        return this;
    }

    /**
     * fromIndex is inclusive and toIndex exclusive, as with Arrays.fill; an empty range writes
     * nothing.
     */
    public DoubleContainer fill(int fromIndex, int toIndex, double value)
    {
        assert fromIndex <= toIndex;
        assert size() == -1 || toIndex <= size();

        for (int i = fromIndex; i < toIndex; i++)
            set(i, value);

        return this;
    }

    /**
     * Copies the range out, sorts it with Arrays.sort (which places -0.0 before 0.0 and NaN last),
     * and writes it back, so the same code works for every kind of storage.
     */
    public DoubleContainer sort(int fromIndex, int toIndex)
    {
        assert fromIndex <= toIndex;
        assert size() == -1 || toIndex <= size();

        double[] a = new double[toIndex - fromIndex];

        for (int i = fromIndex; i < toIndex; i++)
            a[i - fromIndex] = get(i);

        Arrays.sort(a);

        for (int i = fromIndex; i < toIndex; i++)
            set(i, a[i - fromIndex]);

        return this;
    }

    /**
     * The boxed copy lets a Comparator<Double> decide the order. Arrays.sort on objects is stable,
     * so equal values keep their relative order.
     */
    public DoubleContainer sort(int fromIndex, int toIndex, Comparator<Double> c)
    {
        assert fromIndex <= toIndex;
        assert size() == -1 || toIndex <= size();

        Double[] a = new Double[toIndex - fromIndex];

        for (int i = fromIndex; i < toIndex; i++)
            a[i - fromIndex] = get(i);

        Arrays.sort(a, c);

        for (int i = fromIndex; i < toIndex; i++)
            set(i, a[i - fromIndex]);

        return this;
    }

    @Override
    public String toString()
    {
        int size = size();

        if (size == -1)
            return "[Unknown Size]";

        if (size == 0)
            return "[]";

        int[] dimensions = getDimensions();
        int[] braceLocations = new int[dimensions.length];

        // braceLocations[i] is the product of the dimensions from i to the last, which is how many
        // elements each nesting level spans. For dimensions [2, 3] it is [6, 3]; at i = 3 only 3
        // divides evenly, which emits "], [" and produces [[a, b, c], [d, e, f]].
        braceLocations[dimensions.length - 1] = dimensions[dimensions.length - 1];

        for (int i = dimensions.length - 2; i >= 0; i--)
            braceLocations[i] = braceLocations[i + 1] * dimensions[i];

        StringBuilder sb = new StringBuilder();

        for (int i = braceLocations.length - 1; i >= 0; i--)
            sb.append("[");

        for (int i = 0; i < size; i++)
        {
            if (i > 0)
            {
                // Counts how many nesting levels end before element i, then closes and reopens
                // that many brackets.
                int braceCount = 0;

                for (int j = braceLocations.length - 1; j >= 0; j--)
                    if (i % braceLocations[j] == 0)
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

    /**
     * For Java-array storage, this allocates native memory, copies the values and switches this
     * container to it, so later reads and writes go to native memory.
     */
    @Override
    public CootPointer toNative()
    {
        return impl.toNative(this);
    }

    /**
     * Places the data at a caller-given address. With copyData false, the memory's existing
     * contents become the container's values.
     */
    @Override
    void toNative(CootPointer address, boolean copyData)
    {
        impl.toNative(this, address, copyData);
    }

    @Override
    ImplCommon<?> getImpl()
    {
        return impl;
    }

    /**
     * Returns the shared sentinel for null, so callers can invoke shift, resize or copyFrom
     * without a null check.
     */
    public static DoubleContainer nnc(DoubleContainer orig)
    {
        return orig == null ? NULL_DOUBLE_CONTAINER : orig;
    }

    /**
     * Same for a container of containers. The empty anonymous TypeInfo subclass is passed to
     * Container.nnc, with its type argument inferred from that call.
     */
    public static Container<DoubleContainer> nnc(Container<DoubleContainer> orig)
    {
        return Container.nnc(new TypeInfo<>()
        {
        }, orig);
    }

    /**
     * Storage strategy with typed element access; the remaining operations come from ImplCommon.
     */
    private interface Impl extends ImplCommon<DoubleContainer>
    {
        double get(int index);

        double set(int index, double value);
    }

    /**
     * Holds the values in a Java array. The nativeControlled flag is passed on when the data is
     * converted to native memory.
     */
    private static class JavaData extends JavaDataCommon<DoubleContainer> implements Impl
    {
        private double[] data;

        private JavaData(boolean nativeControlled, int size)
        {
            super(nativeControlled);

            assert size >= 0 : size + " < 0";

            data = new double[size];
        }

        @Override
        public int size()
        {
            return data.length;
        }

        @Override
        public double get(int index)
        {
            assert index >= 0 : "index < 0";
            assert index < data.length : index + " >= " + data.length;

            return data[index];
        }

        @Override
        public double set(int index, double value)
        {
            assert index >= 0 : "index < 0";
            assert index < data.length : index + " >= " + data.length;

            data[index] = value;

            return value;
        }

        /**
         * The view refers to parent, not to this array, so it keeps working after parent is
         * converted to native memory.
         */
        @Override
        public DoubleContainer shift(DoubleContainer parent, int offset)
        {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert offset != 0 : "offset == 0";

            return new DoubleContainer(new ShiftedView(parent, offset));
        }

        /**
         * Pads with zeros or truncates; for example, resizing [1, 2, 3] to 5 gives [1, 2, 3, 0,
         * 0].
         */
        @Override
        public void resize(DoubleContainer parent, int newSize)
        {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert newSize >= 0 : newSize + " < 0";

            double[] newData = new double[newSize];

            System.arraycopy(data, 0, newData, 0, Math.min(data.length, newSize));

            data = newData;
        }

        @Override
        public CootPointer toNative(DoubleContainer parent)
        {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";

            NativeData nc = new NativeData(data.length, nativeControlled);

            for (int i = data.length - 1; i >= 0; i--)
                nc.set(i, data[i]);

            // Swapping the Impl only after the loop means the container keeps reading the Java
            // array until the native copy is complete.
            parent.impl = nc;

            return nc.address;
        }

        @Override
        public void toNative(DoubleContainer parent, CootPointer address, boolean copyData)
        {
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

    /**
     * Reads and writes doubles in native memory at index * Double.BYTES bytes from its address, so
     * index 3 is at byte 24.
     */
    private static class NativeData extends NativeDataCommon<DoubleContainer> implements Impl
    {
        private NativeData(int size, boolean nativeControlled)
        {
            super(size, Double.BYTES, nativeControlled);
        }

        private NativeData(CootPointer address)
        {
            super(address, Double.BYTES);
        }

        @Override
        public double get(int index)
        {
            // Bounds are checked only when the size is known, and negative indices down to
            // -offset() are accepted.
            assert size() == -1 || index >= -offset() : "index < " + (-offset());
            assert size() == -1 || index < size() : index + " >= " + size();

            return address.getDouble(index * Double.BYTES);
        }

        @Override
        public double set(int index, double value)
        {
            assert size() == -1 || index >= -offset() : "index < " + (-offset());
            assert size() == -1 || index < size() : index + " >= " + size();

            address.setDouble(index * Double.BYTES, value);

            return value;
        }

        @Override
        public DoubleContainer shift(DoubleContainer parent, int offset)
        {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert offset != 0 : "offset == 0";

            // The offset counts elements, so shifting by 2 moves the pointer 16 bytes; a resulting
            // address of 0 is reported as null.
            CootPointer shiftedAddress = address.share(offset * Double.BYTES);

            return Pointer.nativeValue(shiftedAddress) == 0 ? null : new DoubleContainer(shiftedAddress);
        }

        @Override
        public void resize(DoubleContainer parent, int newSize)
        {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert newSize >= 0 : newSize + " < 0";
            assert address instanceof BasePointer : "Invalid memory state: "
                    + address.getClass().getSimpleName();

            // Converts back to a Java array. The parent switches to the new JavaData right away,
            // and the old values are then copied from memory that this NativeData still addresses.
            JavaData newData = new JavaData(address.isNativeControlled(), newSize);
            double[] data = newData.data;

            parent.impl = newData;

            int oldSize;

            if (address instanceof JavaPointer)
            {
                // For Java-allocated memory, the old element count comes from its byte size, and
                // ownership is dropped before copying.
                int byteSize = (int) ((JavaPointer) address).getSize();

                oldSize = byteSize / Double.BYTES;
                address.setNativeControlled(false);

                // A byte size that isn't a multiple of 8 leaves a partial last element, so when
                // growing, the bytes are copied into a buffer rounded up to whole doubles. For 20
                // bytes and newSize 5, oldSize goes from 2 to 3, and a 24-byte buffer receives the
                // 20 bytes.
                if (byteSize % Double.BYTES != 0 && newSize > oldSize)
                {
                    oldSize++;

                    JavaPointer newAddress = new JavaPointer(oldSize * Double.BYTES);

                    NativeHelper.MemoryFunctions.memcpy(newAddress, address, byteSize);

                    address = newAddress;
                }
            }
            else
            {
                // Other memory is reallocated to newSize doubles and wrapped as a Java pointer, so
                // all newSize elements are copied from it.
                address.setNativeControlled(true);

                address = new JavaPointer(
                        NativeHelper.MemoryFunctions.realloc(address, newSize * Double.BYTES),
                        newSize * Double.BYTES, false);
                oldSize = newSize;
            }

            // get reads through the reassigned address field rather than through parent, because
            // parent already holds the new JavaData.
            for (int i = Math.min(oldSize, newSize) - 1; i >= 0; i--)
                data[i] = get(i);
        }
    }

    /**
     * Element view that starts offset elements into another container, so get(0) after shift(2)
     * reads element 2 of the original. Indices pass through unchecked, so bounds depend on the
     * original's storage.
     */
    private static class ShiftedView extends ShiftedViewCommon<DoubleContainer> implements Impl
    {
        private ShiftedView(DoubleContainer origContainer, int offset)
        {
            super(origContainer, offset, Double.BYTES);
        }

        @Override
        public double get(int index)
        {
            return origContainer.get(index + offset);
        }

        @Override
        public double set(int index, double value)
        {
            return origContainer.set(index + offset, value);
        }

        /**
         * A view has no storage of its own, so resizing one signals an invalid state.
         */
        @Override
        public void resize(DoubleContainer parent, int newSize)
        {
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }
    }

    /**
     * Multidimensional front over a flat Java-backed container created here. Flat-index access
     * passes straight through, and coordinates are flattened by calculateIndex.
     */
    private static class DimensionsView extends DimensionsViewCommon<DoubleContainer> implements Impl
    {
        private DimensionsView(boolean nativeControlled, int size, int... moreDimensions)
        {
            super(new DoubleContainer(nativeControlled, multiply(size, moreDimensions)), size, moreDimensions);
        }

        @Override
        public double get(int index)
        {
            return origContainer.get(index);
        }

        @Override
        public double set(int index, double value)
        {
            return origContainer.set(index, value);
        }

        @Override
        public void resize(DoubleContainer parent, int newSize)
        {
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }
    }

    /**
     * Buffers a struct field's values in a Java array until the owning NativeClass is converted;
     * toNative then points the container at the struct's memory.
     */
    private static class StructFieldView extends StructFieldViewCommon<DoubleContainer> implements Impl
    {
        private final double[] data;

        private StructFieldView(NativeClass nativeClass, DoubleContainer container, int size)
        {
            super(nativeClass, container);

            assert size >= 0 : size + " < 0";

            data = new double[size];
        }

        @Override
        public double get(int index)
        {
            // An index outside the buffer converts the whole struct first and then retries through
            // container.impl, which toNative below may already have replaced with native storage.
            if (index < 0 || index >= data.length)
            {
                nativeClass.toNative();

                return container.impl.get(index);
            }

            return data[index];
        }

        @Override
        public double set(int index, double value)
        {
            if (index < 0 || index >= data.length)
            {
                nativeClass.toNative();

                return container.impl.set(index, value);
            }

            return (data[index] = value);
        }

        @Override
        public DoubleContainer shift(DoubleContainer parent, int offset)
        {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert parent == container : "parent != container";
            assert offset != 0 : "offset == 0";

            return new DoubleContainer(new ShiftedView(parent, offset));
        }

        @Override
        public void resize(DoubleContainer parent, int newSize)
        {
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }

        /**
         * Reports the field's length, in bytes when byteSize is true; for example, 4 elements give
         * 32.
         */
        @Override
        int fieldSize(boolean byteSize)
        {
            return byteSize ? data.length * Double.BYTES : data.length;
        }

        @Override
        public void toNative(DoubleContainer parent, CootPointer address, boolean copyData)
        {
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
