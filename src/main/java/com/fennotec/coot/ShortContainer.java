/*
 * Stores 16-bit shorts behind a replaceable Impl strategy held in the field impl, and every public
 * accessor forwards to it. Storage can be a Java array (JavaData), memory behind a pointer
 * (NativeData), an offset view of another container (ShiftedView), a flat container addressed by
 * coordinates (DimensionsView), or a Java buffer for a struct field (StructFieldView). Some
 * operations swap impl in place: toNative moves JavaData or StructFieldView contents into
 * NativeData, and NativeData.resize moves them back into JavaData. The container object keeps its
 * identity through these swaps. NULL_SHORT_CONTAINER, handed out by nnc, stands in for a null
 * container.
 */
package com.fennotec.coot;

import static com.fennotec.coot.NativeInformation.SHORT_SIZE;

import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.Comparator;

public class ShortContainer extends AbstractContainer {
  private static final ShortContainer NULL_SHORT_CONTAINER = new ShortContainer(new Impl() {
    @Override
    public int size() {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public int offset() {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public ShortContainer shift(final ShortContainer parent, final int offset) {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public void resize(final ShortContainer parent, final int newSize) {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public AbstractContainer.CootPointer toNative(final ShortContainer parent) {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public void toNative(final ShortContainer parent, final AbstractContainer.CootPointer address,
            final boolean copyData) {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public short get(final int index) {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public short set(final int index, final short value) {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean isNativeControlled() {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public void setNativeControlled(final boolean nativeControlled) {
      throw new UnsupportedOperationException();
    }
  }) {
    @Override
    public ShortContainer shift(final int... offsets) {
      assert offsets != null;
      assert offsets.length == 1;
      // Shifting null by n elements yields the raw address n * SHORT_SIZE, wrapped by from(long);
      // n == 0 gives address 0 and therefore null.
      return from(offsets[0] * SHORT_SIZE);
    }
    
    @Override
    public ShortContainer resize(final int newSize) {
      assert newSize >= 0 : newSize + " < 0";
      // Resizing null allocates a new native-controlled JavaData container, much as C realloc on a
      // null pointer allocates. Unlike the regular resize, newSize 0 still returns an empty
      // container rather than null.
      return new ShortContainer(true, newSize);
    }
    
    @Override
    public ShortContainer copyFrom(final ShortContainer other, final int size) {
      // Copying zero elements onto null is the only permitted case, and the result stays null.
      assert size == 0;
      return null;
    }
    
    @Override
    public ShortContainer copyFrom(final short[] other, final int size) {
      assert size == 0;
      return null;
    }
    
    // Ignored rather than thrown, so callers may set the flag on a possibly-null container.
    @Override
    public void setNativeControlled(final boolean nativeControlled) {
      // NOP
    }
  };
  
  /**
   * Not final, because toNative and resize on the nested Impls replace it; those Impls assert
   * parent.impl == this before they act.
   */
  private Impl impl;
  
  /**
   * With no extra dimensions the container is a flat JavaData array; otherwise it is a
   * DimensionsView over a flat container holding the product of all dimensions. The container is
   * created as not native-controlled.
   */
  public ShortContainer(final int size, final int... moreDimensions) {
    assert size >= 0 : size + " < 0";
    assert moreDimensions != null : "moreDimensions == null";
    assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";
    impl = moreDimensions.length == 0 ? new JavaData(false, size)
            : new DimensionsView(false, size, moreDimensions);
  }
  
  public ShortContainer(final boolean nativeControlled, final int size,
          final int... moreDimensions) {
    assert size >= 0 : size + " < 0";
    assert moreDimensions != null : "moreDimensions == null";
    assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";
    impl = moreDimensions.length == 0 ? new JavaData(nativeControlled, size)
            : new DimensionsView(nativeControlled, size, moreDimensions);
  }
  
  /**
   * Values live in StructFieldView's own array until the owning NativeClass goes native. Passing
   * this lets the view later replace this container's impl.
   */
  public ShortContainer(final NativeClass parentNativeClass, final int size,
          final int... moreDimensions) {
    assert parentNativeClass != null : "parentNativeClass == null";
    assert size >= 0 : size + " < 0";
    assert moreDimensions != null : "moreDimensions == null";
    assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";
    assert moreDimensions.length == 0 : "Multiple dimensions not yet implemented.";
    impl = new StructFieldView(parentNativeClass, this, size);
  }
  
  /**
   * Wraps an existing nonzero address without allocating or copying.
   */
  ShortContainer(final AbstractContainer.CootPointer address) {
    assert address != null : "address == null";
    assert Pointer.nativeValue(address) != 0 : "address == 0";
    impl = new NativeData(address);
  }
  
  private ShortContainer(final Impl impl) {
    assert impl != null : "impl == null";
    this.impl = impl;
  }
  
  /**
   * The new container's size is exactly data.length.
   */
  public static ShortContainer fromData(final short... data) {
    assert data != null : "data == null";
    return fromPartialData(data.length, data);
  }
  
  /**
   * Elements past data.length keep the zero default of the fresh array. For example,
   * fromPartialData(4, (short) 1, (short) 2) holds [1, 2, 0, 0].
   */
  public static ShortContainer fromPartialData(final int size, final short... data) {
    assert data != null : "data == null";
    assert size >= data.length : data.length + " > " + size;
    final ShortContainer c = new ShortContainer(size);
    for (int i = data.length - 1; i >= 0; i--) {
      c.set(i, data[i]);
    }
    return c;
  }
  
  /**
   * Rows shorter than dimension2 and missing rows stay zero; each set(a, b, value) is flattened by
   * the DimensionsView.
   */
  public static ShortContainer fromPartialData(final int dimension1, final int dimension2,
          final short[][] data) {
    assert dimension1 >= 0 : "dimension1 < 0";
    assert dimension2 >= 0 : "dimension2 < 0";
    assert data != null : "data == null";
    assert data.length <= dimension1 : data.length + " > " + dimension1;
    assert Arrays.stream(data).allMatch(
            dimension2Data -> dimension2Data != null && dimension2Data.length <= dimension2)
                          : "Invalid data.";
    final ShortContainer result = new ShortContainer(dimension1, dimension2);
    for (int a = data.length - 1; a >= 0; a--) {
      final short[] bData = data[a];
      for (int b = bData.length - 1; b >= 0; b--) {
        result.set(a, b, bData[b]);
      }
    }
    return result;
  }
  
  /**
   * Same as the two-dimensional form, one level deeper; all three sizes fix the shape, and absent
   * data stays zero.
   */
  public static ShortContainer fromPartialData(final int dimension1, final int dimension2,
          final int dimension3, final short[][][] data) {
    assert dimension1 >= 0 : "dimension1 < 0";
    assert dimension2 >= 0 : "dimension2 < 0";
    assert dimension3 >= 0 : "dimension3 < 0";
    assert data != null : "data == null";
    assert data.length <= dimension1 : data.length + " > " + dimension1;
    assert Arrays.stream(data)
                 .allMatch(dimension2Data -> dimension2Data != null
                                             && dimension2Data.length <= dimension2
                                             && Arrays.stream(dimension2Data)
                                                      .allMatch(
                                                              dimension3Data -> dimension3Data != null
                                                                                && dimension3Data.length <= dimension3))
                          : "Invalid data.";
    final ShortContainer result = new ShortContainer(dimension1, dimension2, dimension3);
    for (int a = data.length - 1; a >= 0; a--) {
      final short[][] bData = data[a];
      for (int b = bData.length - 1; b >= 0; b--) {
        final short[] cData = bData[b];
        for (int c = cData.length - 1; c >= 0; c--) {
          result.set(a, b, c, cData[c]);
        }
      }
    }
    return result;
  }
  
  /**
   * An existing ShortContainer is returned as is, with no copy. Any other data is reinterpreted as
   * shorts at the address its toNative returns.
   */
  public static ShortContainer from(final AbstractData data) {
    if (data == null) {
      return null;
    } else if (data instanceof ShortContainer) {
      return (ShortContainer) data;
    }
    return new ShortContainer(data.toNative());
  }
  
  /**
   * Address 0 maps to null, matching C's null pointer.
   */
  public static ShortContainer from(final long address) {
    return address == 0 ? null : new ShortContainer(new AbstractContainer.NativePointer(address));
  }
  
  @Override
  public int size() {
    return impl.size();
  }
  
  @Override
  public int offset() {
    return impl.offset();
  }
  
  public short get(final int index) {
    return impl.get(index);
  }
  
  public short set(final int index, final short value) {
    return impl.set(index, value);
  }
  
  /**
   * A single offset counts elements. A full coordinate tuple is accepted only by a DimensionsView,
   * which flattens it with calculateIndex.
   */
  @Override
  public ShortContainer shift(final int... offsets) {
    assert offsets != null;
    assert offsets.length == 1
           || impl instanceof DimensionsView && offsets.length == ((DimensionsView) impl).dimensions.length;
    final int offset = offsets.length == 1 ? offsets[0]
            : ((DimensionsView) impl).calculateIndex(offsets);
    // A zero offset returns this same object; impl.shift asserts the offset is nonzero.
    return offset == 0 ? this : impl.shift(this, offset);
  }
  
  /**
   * The impl may change class here: NativeData becomes JavaData. Returning null for size 0 follows
   * C realloc, which frees on zero.
   */
  @Override
  public ShortContainer resize(final int newSize) {
    assert newSize >= 0 : newSize + " < 0";
    impl.resize(this, newSize);
    return newSize == 0 ? null : this;
  }
  
  /**
   * Returns a copy, so callers cannot alter a view's shape; a flat container reports a single
   * dimension equal to size().
   */
  public int[] getDimensions() {
    if (impl instanceof DimensionsView) {
      final int[] dimensions = ((DimensionsView) impl).dimensions;
      return Arrays.copyOf(dimensions, dimensions.length);
    }
    return new int[] { size() };
  }
  
  public short get() {
    return impl.get(0);
  }
  
  /**
   * Coordinates index the flat origContainer. A call with one int selects the get(int) overload
   * instead, because Java prefers non-varargs methods.
   */
  public short get(final int... dimensions) {
    if (impl instanceof DimensionsView) {
      final DimensionsView dv = ((DimensionsView) impl);
      return dv.origContainer.get(dv.calculateIndex(dimensions));
    }
    throw new IllegalArgumentException("Not a multidimensional container.");
  }
  
  public short set(final short value) {
    return impl.set(0, value);
  }
  
  public short set(final int dimension1, final int dimension2, final short value) {
    return set(new int[] { dimension1, dimension2 }, value);
  }
  
  public short set(final int dimension1, final int dimension2, final int dimension3,
          final short value) {
    return set(new int[] { dimension1, dimension2, dimension3 }, value);
  }
  
  /**
   * The two- and three-coordinate set overloads funnel here; a flat container throws
   * IllegalArgumentException.
   */
  public short set(final int[] dimensions, final short value) {
    if (impl instanceof DimensionsView) {
      final DimensionsView dv = ((DimensionsView) impl);
      return dv.origContainer.set(dv.calculateIndex(dimensions), value);
    }
    throw new IllegalArgumentException("Not a multidimensional container.");
  }
  
  /**
   * The source is buffered first, so overlapping ranges behave like memmove. For example, copying
   * from c.shift(1) into c moves each element down one place without reading values already
   * overwritten. A size() of -1 means unknown size and skips the bounds assertions.
   */
  public ShortContainer copyFrom(final ShortContainer other, final int size) {
    assert size >= 0;
    assert other != null || size == 0;
    assert other == null || other.size() == -1 || size <= other.size();
    assert size() == -1 || size <= size();
    final short[] copied = new short[size];
    for (int i = 0; i < size; i++) {
      copied[i] = other.get(i);
    }
    for (int i = 0; i < size; i++) {
      set(i, copied[i]);
    }
    return this;
  }
  
  /**
   * A Java array cannot alias this container, so elements are written directly.
   */
  public ShortContainer copyFrom(final short[] other, final int size) {
    assert size >= 0;
    assert other != null || size == 0;
    assert other == null || size <= other.length;
    assert size() == -1 || size <= size();
    for (int i = 0; i < size; i++) {
      set(i, other[i]);
    }
    return this;
  }
  
  /**
   * Writes value into the half-open range fromIndex to toIndex; an empty range changes nothing.
   */
  public ShortContainer fill(final int fromIndex, final int toIndex, final short value) {
    assert fromIndex <= toIndex;
    assert size() == -1 || toIndex <= size();
    for (int i = fromIndex; i < toIndex; i++) {
      set(i, value);
    }
    return this;
  }
  
  /**
   * The range is copied out, sorted as signed numbers and written back, so sorting works the same
   * for every impl.
   */
  public ShortContainer sort(final int fromIndex, final int toIndex) {
    assert fromIndex <= toIndex;
    assert size() == -1 || toIndex <= size();
    final short[] values = new short[toIndex - fromIndex];
    for (int i = fromIndex; i < toIndex; i++) {
      values[i - fromIndex] = get(i);
    }
    Arrays.sort(values);
    for (int i = fromIndex; i < toIndex; i++) {
      set(i, values[i - fromIndex]);
    }
    return this;
  }
  
  /**
   * The values are boxed because Arrays.sort takes a Comparator only for object arrays.
   */
  public ShortContainer sort(final int fromIndex, final int toIndex, final Comparator<Short> c) {
    assert fromIndex <= toIndex;
    assert size() == -1 || toIndex <= size();
    final Short[] values = new Short[toIndex - fromIndex];
    for (int i = fromIndex; i < toIndex; i++) {
      values[i - fromIndex] = get(i);
    }
    Arrays.sort(values, c);
    for (int i = fromIndex; i < toIndex; i++) {
      set(i, values[i - fromIndex]);
    }
    return this;
  }
  
  /**
   * An unknown size (-1) and an empty container have fixed texts; otherwise values are grouped by
   * the dimensions.
   */
  @Override
  public String toString() {
    final int size = size();
    if (size == -1) {
      return "[Unknown Size]";
    } else if (size == 0) {
      return "[]";
    }
    final int[] dimensions = getDimensions();
    // braceLocations[i] is the product of dimensions i to the end. For dimensions {2, 3} it is {6,
    // 3}.
    final int[] braceLocations = new int[dimensions.length];
    braceLocations[dimensions.length - 1] = dimensions[dimensions.length - 1];
    for (int i = dimensions.length - 2; i >= 0; i--) {
      braceLocations[i] = braceLocations[i + 1] * dimensions[i];
    }
    final StringBuilder sb = new StringBuilder();
    for (int i = braceLocations.length - 1; i >= 0; i--) {
      sb.append("[");
    }
    for (int i = 0; i < size; i++) {
      // Before element i, one bracket level is closed and reopened for each braceLocations entry
      // dividing i. With {6, 3} and size 6, i = 3 gives "], [", producing [[a, b, c], [d, e, f]].
      if (i > 0) {
        int braceCount = 0;
        for (int j = braceLocations.length - 1; j >= 0; j--) {
          if (i % braceLocations[j] == 0) {
            braceCount++;
          }
        }
        for (int j = braceCount; j >= 1; j--) {
          sb.append("]");
        }
        sb.append(", ");
        for (int j = braceCount; j >= 1; j--) {
          sb.append("[");
        }
      }
      sb.append(get(i));
    }
    for (int i = braceLocations.length - 1; i >= 0; i--) {
      sb.append("]");
    }
    return sb.toString();
  }
  
  /**
   * May replace impl, so later accesses go to the native memory at the returned address.
   */
  @Override
  public AbstractContainer.CootPointer toNative() {
    return impl.toNative(this);
  }
  
  @Override
  void toNative(final AbstractContainer.CootPointer address, final boolean copyData) {
    impl.toNative(this, address, copyData);
  }
  
  @Override
  AbstractContainer.ImplCommon<?> getImpl() {
    return impl;
  }
  
  /**
   * Lets callers shift or resize a possibly-null container without a null check.
   */
  public static ShortContainer nnc(final ShortContainer orig) {
    return orig == null ? NULL_SHORT_CONTAINER : orig;
  }
  
  public static Container<ShortContainer> nnc(final Container<ShortContainer> orig) {
    return Container.nnc(new TypeInfo<Container<ShortContainer>>() {}, orig);
  }
  
  /**
   * Adds element access to the shared operations from AbstractContainer.ImplCommon.
   */
  private interface Impl extends AbstractContainer.ImplCommon<ShortContainer> {
    short get(final int index);
    
    short set(final int index, final short value);
  }
  
  /**
   * The shape is fixed at construction: values live in a flat origContainer whose length is the
   * product of all dimensions, and resize is refused.
   */
  private static class DimensionsView
          extends AbstractContainer.DimensionsViewCommon<ShortContainer>
          implements Impl {
    private DimensionsView(final boolean nativeControlled, final int size,
            final int... moreDimensions) {
      super(new ShortContainer(nativeControlled, multiply(size, moreDimensions)), size,
              moreDimensions);
    }
    
    @Override
    public short get(final int index) {
      return origContainer.get(index);
    }
    
    @Override
    public short set(final int index, final short value) {
      return origContainer.set(index, value);
    }
    
    @Override
    public void resize(final ShortContainer parent, final int newSize) {
      throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
    }
  }
  
  /**
   * Plain Java-array storage. It is the starting point for most containers, and it is also the
   * result of resizing native data.
   */
  private static class JavaData extends AbstractContainer.JavaDataCommon<ShortContainer>
          implements Impl {
    private short[] data;
    
    private JavaData(final boolean nativeControlled, final int size) {
      super(nativeControlled);
      assert size >= 0 : size + " < 0";
      data = new short[size];
    }
    
    @Override
    public int size() {
      return data.length;
    }
    
    @Override
    public short get(final int index) {
      assert index >= 0 : "index < 0";
      assert index < data.length : index + " >= " + data.length;
      return data[index];
    }
    
    @Override
    public short set(final int index, final short value) {
      assert index >= 0 : "index < 0";
      assert index < data.length : index + " >= " + data.length;
      data[index] = value;
      return value;
    }
    
    /**
     * Returns a view, not a copy. The view holds the parent container rather than the array, so it
     * follows the parent if the parent later moves to native memory.
     */
    @Override
    public ShortContainer shift(final ShortContainer parent, final int offset) {
      assert parent != null : "parent == null";
      assert parent.impl == this : "parent.impl != this";
      assert offset != 0 : "offset == 0";
      return new ShortContainer(new ShiftedView(parent, offset));
    }
    
    /**
     * Truncates or zero-pads. For example, [1, 2, 3] resized to 5 gives [1, 2, 3, 0, 0], and
     * resized to 2 gives [1, 2].
     */
    @Override
    public void resize(final ShortContainer parent, final int newSize) {
      assert parent != null : "parent == null";
      assert parent.impl == this : "parent.impl != this";
      assert newSize >= 0 : newSize + " < 0";
      final short[] newData = new short[newSize];
      System.arraycopy(data, 0, newData, 0, Math.min(data.length, newSize));
      data = newData;
    }
    
    /**
     * Copies every element into a new NativeData of the same length and installs it as the
     * parent's impl. After that, the Java array is no longer reachable through the parent.
     */
    @Override
    public AbstractContainer.CootPointer toNative(final ShortContainer parent) {
      assert parent != null : "parent == null";
      assert parent.impl == this : "parent.impl != this";
      final NativeData nc = new NativeData(data.length, nativeControlled);
      for (int i = data.length - 1; i >= 0; i--) {
        nc.set(i, data[i]);
      }
      parent.impl = nc;
      return nc.address;
    }
    
    /**
     * Adopts memory supplied by the caller. With copyData false, whatever that memory already
     * holds becomes the contents.
     */
    @Override
    public void toNative(final ShortContainer parent, final AbstractContainer.CootPointer address,
            final boolean copyData) {
      assert parent != null : "parent == null";
      assert parent.impl == this : "parent.impl != this";
      assert address != null : "address == null";
      assert Pointer.nativeValue(address) != 0 : "address == 0";
      final NativeData nc = new NativeData(address);
      if (copyData) {
        for (int i = data.length - 1; i >= 0; i--) {
          nc.set(i, data[i]);
        }
      }
      parent.impl = nc;
    }
  }
  
  /**
   * Element i is at byte offset i * SHORT_SIZE from address. Negative indexes down to -offset()
   * reach memory before a shifted address. The bounds are asserted only when the size is known.
   */
  private static class NativeData extends AbstractContainer.NativeDataCommon<ShortContainer>
          implements Impl {
    private NativeData(final int size, final boolean nativeControlled) {
      super(size, SHORT_SIZE, nativeControlled);
    }
    
    private NativeData(final AbstractContainer.CootPointer address) {
      super(address, SHORT_SIZE);
    }
    
    @Override
    public short get(final int index) {
      assert size() == -1 || index >= -offset() : "index < " + -offset();
      assert size() == -1 || index < size() : index + " >= " + size();
      return address.getShort(index * SHORT_SIZE);
    }
    
    @Override
    public short set(final int index, final short value) {
      assert size() == -1 || index >= -offset() : "index < " + -offset();
      assert size() == -1 || index < size() : index + " >= " + size();
      address.setShort(index * SHORT_SIZE, value);
      return value;
    }
    
    /**
     * Shares the same memory at a byte offset; a result at address 0 becomes null, as in
     * from(long).
     */
    @Override
    public ShortContainer shift(final ShortContainer parent, final int offset) {
      assert parent != null : "parent == null";
      assert parent.impl == this : "parent.impl != this";
      assert offset != 0 : "offset == 0";
      final AbstractContainer.CootPointer shiftedAddress = address.share(offset * SHORT_SIZE);
      return Pointer.nativeValue(shiftedAddress) == 0 ? null : new ShortContainer(shiftedAddress);
    }
    
    /**
     * Converts the parent back to JavaData. The parent's impl is swapped first, yet the copy loop
     * below still reads through this object's own address field.
     */
    @Override
    public void resize(final ShortContainer parent, final int newSize) {
      assert parent != null : "parent == null";
      assert parent.impl == this : "parent.impl != this";
      assert newSize >= 0 : newSize + " < 0";
      assert address instanceof AbstractContainer.BasePointer : "Invalid memory state: "
                                                                + address.getClass().getSimpleName();
      final JavaData newData = new JavaData(address.isNativeControlled(), newSize);
      final short[] data = newData.data;
      parent.impl = newData;
      int oldSize;
      // A JavaPointer knows its byte size, so the old element count is derived from it, and the
      // block is marked not native-controlled.
      if (address instanceof AbstractContainer.JavaPointer) {
        final int byteSize = (int) ((AbstractContainer.JavaPointer) address).getSize();
        oldSize = byteSize / SHORT_SIZE;
        address.setNativeControlled(false);
        // A trailing partial element is kept when growing. A block of 2 * SHORT_SIZE + 1 bytes
        // gives oldSize 2, then 3, and the bytes are copied into a 3 * SHORT_SIZE block so that
        // the third element can be read.
        if (byteSize % SHORT_SIZE != 0 && newSize > oldSize) {
          oldSize++;
          final AbstractContainer.JavaPointer newAddress = new AbstractContainer.JavaPointer(
                  oldSize * SHORT_SIZE);
          NativeHelper.MemoryFunctions.memcpy(newAddress, address, byteSize);
          address = newAddress;
        }
      } else {
        // For other pointers the size is unknown. The memory is reallocated to newSize elements,
        // and oldSize is set to newSize so every element is read back.
        address.setNativeControlled(true);
        address = new AbstractContainer.JavaPointer(
                NativeHelper.MemoryFunctions.realloc(address, newSize * SHORT_SIZE), newSize * SHORT_SIZE, false);
        oldSize = newSize;
      }
      // address has been replaced before this loop, so get reads from the resized block.
      for (int i = Math.min(oldSize, newSize) - 1; i >= 0; i--) {
        data[i] = get(i);
      }
    }
  }
  
  /**
   * Maps index i to origContainer index i + offset. Negative indexes reach elements before the
   * shift point.
   */
  private static class ShiftedView extends AbstractContainer.ShiftedViewCommon<ShortContainer>
          implements Impl {
    private ShiftedView(final ShortContainer origContainer, final int offset) {
      super(origContainer, offset, SHORT_SIZE);
    }
    
    @Override
    public short get(final int index) {
      return origContainer.get(index + offset);
    }
    
    @Override
    public short set(final int index, final short value) {
      return origContainer.set(index + offset, value);
    }
    
    @Override
    public void resize(final ShortContainer parent, final int newSize) {
      throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
    }
  }
  
  /**
   * Buffers a struct field in Java until the owning NativeClass is converted, for example through
   * an out-of-range access.
   */
  private static class StructFieldView extends AbstractContainer.StructFieldViewCommon<ShortContainer>
          implements Impl {
    private final short[] data;
    
    private StructFieldView(final NativeClass nativeClass, final ShortContainer container,
            final int size) {
      super(nativeClass, container);
      assert size >= 0 : size + " < 0";
      data = new short[size];
    }
    
    @Override
    public short get(final int index) {
      if (index >= 0 && index < data.length) {
        return data[index];
      }
      // After the NativeClass conversion, container.impl is read again rather than this view, so
      // the access lands on whatever storage the container now holds.
      nativeClass.toNative();
      return container.impl.get(index);
    }
    
    @Override
    public short set(final int index, final short value) {
      if (index >= 0 && index < data.length) {
        data[index] = value;
        return value;
      }
      nativeClass.toNative();
      return container.impl.set(index, value);
    }
    
    /**
     * Shifting is allowed only from the container that owns this view.
     */
    @Override
    public ShortContainer shift(final ShortContainer parent, final int offset) {
      assert parent != null : "parent == null";
      assert parent.impl == this : "parent.impl != this";
      assert parent == container : "parent != container";
      assert offset != 0 : "offset == 0";
      return new ShortContainer(new ShiftedView(parent, offset));
    }
    
    @Override
    public void resize(final ShortContainer parent, final int newSize) {
      throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
    }
    
    /**
     * Same takeover as JavaData's toNative, with the extra check that the parent is the owning
     * container.
     */
    @Override
    public void toNative(final ShortContainer parent, final AbstractContainer.CootPointer address,
            final boolean copyData) {
      assert parent != null : "parent == null";
      assert parent.impl == this : "parent.impl != this";
      assert parent == container : "parent != container";
      assert address != null : "address == null";
      assert Pointer.nativeValue(address) != 0 : "address == 0";
      final NativeData nc = new NativeData(address);
      if (copyData) {
        for (int i = data.length - 1; i >= 0; i--) {
          nc.set(i, data[i]);
        }
      }
      parent.impl = nc;
    }
    
    @Override
    int fieldSize(final boolean byteSize) {
      return byteSize ? data.length * SHORT_SIZE : data.length;
    }
  }
}
