package com.fennotec.coot;

import com.fennotec.coot.AbstractContainer.CootPointer;
import com.fennotec.coot.AbstractContainer.DimensionsViewCommon;
import com.fennotec.coot.AbstractContainer.ImplCommon;
import com.fennotec.coot.AbstractContainer.JavaDataCommon;
import com.fennotec.coot.AbstractContainer.NativeDataCommon;
import com.fennotec.coot.AbstractContainer.NativePointer;
import com.fennotec.coot.AbstractContainer.ShiftedViewCommon;
import com.fennotec.coot.AbstractContainer.StructFieldViewCommon;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Class for getting native information about Java objects: their
 * memory layout and that of classes inheriting {@link NativeClass}.
 */
public class NativeInformation {

  /** The size in bytes of a {@link BooleanContainer}’s element. */
  public final static int BOOLEAN_SIZE  = 1;
  /** The size in bytes of a native byte. */
  public final static int BYTE_SIZE     = 1;
  /** The size in bytes of a {@link ShortContainer}’s element. */
  public final static int SHORT_SIZE    = 2;
  /** The size in bytes of an {@link IntContainer}’s element. */
  public final static int INT_SIZE      = 4;
  /** The size in bytes of a {@link LongContainer}’s element. */
  public final static int LONG_SIZE     = 8;
  /** The size in bytes of a {@link FloatContainer}’s element. */
  public final static int FLOAT_SIZE    = 4;
  /** The size in bytes of a {@link DoubleContainer}’s element. */
  public final static int DOUBLE_SIZE   = 8;
  /** The size in bytes of a {@link Pointer}. */
  public final static int POINTER_SIZE  = Native.POINTER_SIZE;

  // Memory alignments in bytes
  static final int BOOLEAN_ALIGN  = 1;
  static final int BYTE_ALIGN     = 1;
  static final int SHORT_ALIGN    = 2;
  static final int INT_ALIGN      = 4;
  static final int LONG_ALIGN     = 8;
  static final int FLOAT_ALIGN    = 4;
  static final int DOUBLE_ALIGN   = 8;
  /**
   * Every alignment equals its type's size, and the pointer alignment follows POINTER_SIZE.
   */
  static final int POINTER_ALIGN  = POINTER_SIZE;


  /**
   * Get the address in memory of a data instance that inherits {@link AbstractData}.
   * @param container The data object to get the address of.
   * @return The address pointer to the container’s first element, or
   *         {@code 0} (no warning) if the container is {@code null}.
   */
  public static long dataAddress(AbstractData container) {
    // The result is the address of the first element, which may lie inside a larger block for
    // views.
    return (container == null) ? 0 : Pointer.nativeValue(container.toNative());
  }

  /**
   * Calculate the distance between two instances of the {@link AbstractData}
   * classes’ objects in elements.
   * @param x The origin/start pointer.
   * @param y The target/end pointer.
   * @return The number of elements by which `y` lies after `x`.
   */
  public static long dataDistance(BooleanContainer x, BooleanContainer y) {
    // Each overload only allows two containers of the same type. All of them share
    // dataDistanceImpl.
    return dataDistanceImpl(x, y);
  }
  public static long dataDistance(String8 x, String8 y) {
    return dataDistanceImpl(x, y);
  }
  public static long dataDistance(ShortContainer x, ShortContainer y) {
    return dataDistanceImpl(x, y);
  }
  public static long dataDistance(IntContainer x, IntContainer y) {
    return dataDistanceImpl(x, y);
  }
  public static long dataDistance(LongContainer x, LongContainer y) {
    return dataDistanceImpl(x, y);
  }
  public static long dataDistance(FloatContainer x, FloatContainer y) {
    return dataDistanceImpl(x, y);
  }
  public static long dataDistance(DoubleContainer x, DoubleContainer y) {
    return dataDistanceImpl(x, y);
  }
  public static <T extends ContainerElement>
  long dataDistance(Container<T> x, Container<T> y) {
    return dataDistanceImpl(x, y);
  }

  /**
   * Calculate the size of the native class in bytes.
   * @param nativeClass The native class.
   * @return The size (including padding) in bytes.
   */
  public static int classSize(NativeClass nativeClass) {
    assert nativeClass != null;
    // Only a top-level instance is accepted; a NativeClass nested in a parent container is
    // rejected when assertions are enabled.
    assert nativeClass.parentContainer == null;

    return nativeClass.byteSize();
  }

  /**
   * Determine the size of a field of a native class in bytes.
   * @param nativeClassField The field (the exact array instance!) of the corresponding
   *                         native class whose size should be determined.
   * @return The size of the field (including padding) in bytes.
   */
  public static int fieldSize(AbstractContainer nativeClassField) {
    assert nativeClassField != null;
    assert nativeClassField.getImpl() instanceof StructFieldViewCommon;

    return ((StructFieldViewCommon<?>)nativeClassField.getImpl()).fieldSize(true);
  }

  /**
   * Determine the byte offset of the field of a native class.
   * @param nativeClassField The field (the exact array instance!) of the corresponding
   *                         native class whose offset should be determined.
   * @return The field’s offset (in bytes) from the native class’ start address.
   */
  public static int fieldOffset(AbstractContainer nativeClassField) { 
    assert nativeClassField != null;
    assert nativeClassField.getImpl() instanceof StructFieldViewCommon;

    NativeClass nativeClass = ((StructFieldViewCommon<?>)nativeClassField.getImpl()).nativeClass;

    // offsets() runs parallel to fields, and the field is found by its position there, so the
    // exact field instance must be passed.
    int offset = nativeClass.offsets()[nativeClass.fields.indexOf(nativeClassField)];

    // A nested class adds its own offset in the parent, with its index there. For example, a
    // struct at 16 holding a field at 4 gives 20, and as the second of two 8-byte structs 28.
    if (nativeClass.parentContainer != null) {
      int index = 0;
      while (nativeClass.parentContainer.get(index) != nativeClass)
        index++;
      return fieldOffset(nativeClass.parentContainer) + index * nativeClass.byteSize() + offset;
    } else
      return offset;
  }



  static long getRawPointer(CootPointer address, long offset) {
    assert address != null;

    // POINTER_SIZE decides the read width. A 4-byte value read by getInt is sign-extended when
    // widened to long.
    switch (POINTER_SIZE) {
    case 4:
      return address.getInt(offset);
    case 8:
      return address.getLong(offset);
    }
    throw new AssertionError("Unexpected pointer size: " + POINTER_SIZE);
  }
  static NativePointer getPointer(CootPointer address, long offset) {
    assert address != null;

    return new NativePointer(getRawPointer(address, offset));
  }

  static void setPointer(CootPointer address, long offset, CootPointer value) {
    assert address != null;

    // For 4-byte pointers the cast keeps only the low 32 bits.
    long rawPointer = Pointer.nativeValue(value);
    switch (POINTER_SIZE) {
    case 4:
      address.setInt(offset, (int)rawPointer);
      break;
    case 8:
      address.setLong(offset, rawPointer);
      break;
    default:
      throw new AssertionError("Unexpected pointer size: " + POINTER_SIZE);
    }
  }


  /**
   * The offset is counted in elements within the Java-backed storage jd.
   */
  private static class JavaDataInfo {
    final JavaDataCommon<?> jd;
    final int offset;
    JavaDataInfo(JavaDataCommon<?> jd, int offset) {
      assert jd != null;
      this.jd = jd;
      this.offset = offset;
    }
  }
  /**
   * The address is an absolute byte address that already includes the element offset.
   */
  private static class NativeDataInfo {
    final long address;
    final int elementByteSize;
    NativeDataInfo(long address, int elementByteSize) {
      assert elementByteSize >= 1;
      this.address = address;
      this.elementByteSize = elementByteSize;
    }
  }
  /**
   * Walks views down to their backing storage and accumulates the element offset. For native data
   * the result is address + offset * elementByteSize; for example, 1000 + 3 * 4 = 1012. Dimension
   * and struct-field views add no offset; a struct field is first moved to native memory with its
   * struct. A null container gives null.
   */
  private static Object getDataInfo(AbstractContainer c, int offset) {
    if (c == null) {
      return null;
    }
    ImplCommon<?> impl = c.getImpl();

    if (impl instanceof JavaDataCommon) {
      return new JavaDataInfo((JavaDataCommon<?>)impl, offset);
    } else if (impl instanceof NativeDataCommon) {
      NativeDataCommon<?> nd = (NativeDataCommon<?>)impl;
      return new NativeDataInfo(Pointer.nativeValue(nd.address) + offset * nd.elementByteSize, nd.elementByteSize);
    } else if (impl instanceof ShiftedViewCommon) {
      ShiftedViewCommon<?> v = (ShiftedViewCommon<?>)impl;
      return getDataInfo(v.origContainer, offset + v.offset);
    } else if (impl instanceof DimensionsViewCommon) {
      DimensionsViewCommon<?> v = (DimensionsViewCommon<?>)impl;
      return getDataInfo(v.origContainer, offset);
    } else if (impl instanceof StructFieldViewCommon) {
      StructFieldViewCommon<?> v = (StructFieldViewCommon<?>)impl;
      // Laying out the struct replaces the view with the field's native data.
      v.nativeClass.toNative();
      return getDataInfo(v.container, offset);
    } else {
      throw new AssertionError("TODO: " + impl.getClass().getSimpleName());
    }
  }
  /**
   * Two Java-backed containers are only related when they share the same storage; otherwise they
   * end in the IllegalArgumentException, as mixed Java and native data does. A native distance is
   * the byte difference divided by x's element size, truncated toward zero; for example, (1012 -
   * 1000) / 4 = 3. A null container counts as address 0.
   */
  private static <T extends AbstractContainer> long dataDistanceImpl(T x, T y) {
    Object diX = getDataInfo(x, 0);
    Object diY = getDataInfo(y, 0);

    if (diX instanceof JavaDataInfo && diY instanceof JavaDataInfo) {
      JavaDataInfo jdiX = (JavaDataInfo)diX;
      JavaDataInfo jdiY = (JavaDataInfo)diY;

      if (jdiX.jd == jdiY.jd)
        return jdiY.offset - jdiX.offset;
    } else if (diX instanceof NativeDataInfo && diY instanceof NativeDataInfo) {
      NativeDataInfo ndiX = (NativeDataInfo)diX;
      NativeDataInfo ndiY = (NativeDataInfo)diY;
      return (ndiY.address - ndiX.address) / ndiX.elementByteSize;
    } else if (diX instanceof NativeDataInfo && diY == null) {
      NativeDataInfo ndiX = (NativeDataInfo)diX;
      return -ndiX.address / ndiX.elementByteSize;
    } else if (diX == null && diY instanceof NativeDataInfo) {
      NativeDataInfo ndiY = (NativeDataInfo)diY;
      return ndiY.address / ndiY.elementByteSize;
    } else if (diX == null && diY == null) {
      return 0;
    }

    throw new IllegalArgumentException("Unrelated data.");
  }
 }
