/*
 * Defines the shared machinery behind containers whose elements live either in Java-allocated
 * memory or at native addresses. Each container delegates to an ImplCommon implementation:
 * Java-held data, a native memory block, a shifted view, a multidimensional view, or a struct
 * field view that first forces its owning NativeClass to native form. Memory is held by
 * CootPointer subclasses. JavaPointer owns a calloc'd block and frees it on finalization unless
 * the block is marked native-controlled, while SharedJavaPointer and NativePointer point into
 * existing memory. Views forward ownership flags and toNative calls to their original container,
 * adjusting offsets as they go.
 */
package com.fennotec.coot;

import static com.sun.jna.Pointer.nativeValue;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.Arrays;

/**
 * The native-control flag is read and written through getImpl(), so replacing a container's impl
 * changes which object answers these calls.
 */
public abstract class AbstractContainer implements AbstractData {
	// API

	public abstract int size();

	public abstract int offset();

	public abstract AbstractContainer shift(final int... dimensions);

	public abstract AbstractContainer resize(final int newSize);

	public abstract String toString();

	@Override
	public boolean isNativeControlled() {
		return getImpl().isNativeControlled();
	}

	@Override
	public void setNativeControlled(final boolean nativeControlled) {
		getImpl().setNativeControlled(nativeControlled);
	}

	// intern

	abstract static class CootPointer extends Pointer {
		CootPointer(final long peer) {
			super(peer);
		}

		/**
		 * Native-controlled memory is left alone by BasePointer.finalize instead of being freed.
		 */
		abstract boolean isNativeControlled();

		abstract void setNativeControlled(boolean nativeControlled);

		@Override
		public abstract CootPointer share(long offset);
	}

	/**
	 * Moves this container's data to the given native address, copying the current contents first
	 * when copyData is true.
	 */
	abstract void toNative(final CootPointer address, final boolean copyData);

	abstract ImplCommon<?> getImpl();

	interface ImplCommon<T extends AbstractContainer> {

		int size();

		int offset();

		T shift(final T parent, final int offset);

		void resize(final T parent, final int newSize);

		CootPointer toNative(final T parent);

		void toNative(final T parent, final CootPointer address, final boolean copyData);

		boolean isNativeControlled();

		void setNativeControlled(final boolean nativeControlled);
	}

	/**
	 * Implemented only by Java-allocated pointers, whose byte size and offset from the block start
	 * are known; NativeDataCommon reports size -1 for any pointer without it.
	 */
	interface PointerWithSizeAndOffset {
		long getSize();

		long getOffset();
	}

	static abstract class BasePointer extends CootPointer {
		/**
		 * When false, the finalizer frees peer; when true, the memory is left to native code.
		 */
		boolean nativeControlled;

		BasePointer(final long peer, final boolean nativeControlled) {
			super(peer);
			this.nativeControlled = nativeControlled;
		}

		@Override
		final boolean isNativeControlled() {
			return nativeControlled;
		}

		@Override
		final void setNativeControlled(boolean nativeControlled) {
			this.nativeControlled = nativeControlled;
		}

		@Override
		public final void finalize() {
			if (!nativeControlled) {
				Native.free(peer);
			}
		}
	}

	static class JavaPointer extends BasePointer implements PointerWithSizeAndOffset {
		final long size;

		JavaPointer(final long size) {
			this(size, false);
		}

		JavaPointer(final long size, final boolean nativeControlled) {
			// calloc returns zeroed memory, so a new container starts with every element zero; a
			// zero peer signals a failed allocation and becomes an OutOfMemoryError.
			this(NativeHelper.MemoryFunctions.calloc(size), size, nativeControlled);
			if (peer == 0) { throw new OutOfMemoryError("Cannot allocate " + size + " bytes"); }
		}

		JavaPointer(final long peer, final long size, final boolean nativeControlled) {
			super(peer, nativeControlled);
			assert (size >= 0);
			this.size = size;
		}

		@Override
		public long getSize() {
			return size;
		}

		@Override
		public long getOffset() {
			return 0;
		}

		@Override
		public CootPointer share(final long offset) {
			// Offset 0 returns the same object, so no extra view is created.
			return offset == 0 ? this : new SharedJavaPointer(this, offset);
		}
	}

	static class SharedJavaPointer extends CootPointer implements PointerWithSizeAndOffset {
		/**
		 * Holding base keeps the owning JavaPointer reachable, so its finalizer cannot free the
		 * block while this view is still in use.
		 */
		final JavaPointer base;
		final long offset;

		SharedJavaPointer(final JavaPointer base, final long offset) {
			super(nativeValue(base) + offset);
			this.base = base;
			this.offset = offset;
			assert (base != null);
			assert (offset != 0);
		}

		@Override
		public long getSize() {
			// Example: a 40-byte base shared at byte offset 16 reports 24 remaining bytes.
			return base.size - offset;
		}

		@Override
		public long getOffset() {
			return offset;
		}

		@Override
		final boolean isNativeControlled() {
			return base.nativeControlled;
		}

		@Override
		final void setNativeControlled(boolean nativeControlled) {
			// The flag lives on the base, so marking any shared view native-controlled also stops
			// the whole block from being freed.
			base.nativeControlled = nativeControlled;
		}

		@Override
		public CootPointer share(final long offset) {
			final long sumOffset = offset + this.offset;
			// Offsets are summed against the base rather than chained: a view at 16 shared by -16
			// returns the base itself, and one shared by 8 becomes a view at 24.
			return sumOffset == 0 ? base : new SharedJavaPointer(base, sumOffset);
		}
	}

	/**
	 * Wraps memory owned by native code; it is always native-controlled and has no known size, so
	 * containers over it report size -1.
	 */
	static class NativePointer extends BasePointer {
		NativePointer(final long peer) {
			super(peer, true);
		}

		@Override
		public CootPointer share(final long offset) {
			return offset == 0 ? this : new NativePointer(peer + offset);
		}
	}

	/**
	 * Base for containers whose elements are held in Java; offset is always zero and the
	 * native-control flag is a plain field.
	 */
	static abstract class JavaDataCommon<T extends AbstractContainer> implements ImplCommon<T> {
		boolean nativeControlled;

		JavaDataCommon(final boolean nativeControlled) {
			this.nativeControlled = nativeControlled;
		}

		@Override
		public final int offset() {
			return 0;
		}

		@Override
		public boolean isNativeControlled() {
			return nativeControlled;
		}

		@Override
		public void setNativeControlled(boolean nativeControlled) {
			this.nativeControlled = nativeControlled;
		}
	}

	static abstract class NativeDataCommon<T extends AbstractContainer> implements ImplCommon<T> {
		CootPointer address;
		/**
		 * Bytes per element, used to turn the pointer's byte size and byte offset into element
		 * counts.
		 */
		final int elementByteSize;

		NativeDataCommon(final int size, final int elementByteSize, final boolean nativeControlled) {
			assert (size >= 0) : size + " < 0";
			assert (elementByteSize >= 1) : elementByteSize + " < 1";
			// The block is size times elementByteSize bytes, zero-filled by JavaPointer.
			this.address = new JavaPointer(size * elementByteSize, nativeControlled);
			this.elementByteSize = elementByteSize;
		}

		NativeDataCommon(final CootPointer address, final int elementByteSize) {
			assert (address != null) : "address == null";
			assert (nativeValue(address) != 0) : "address == 0";
			this.address = address;
			this.elementByteSize = elementByteSize;
		}

		@Override
		public final int size() {
			// Example: a 40-byte JavaPointer with 8-byte elements gives 5; a view shared at byte
			// 16 of it gives (40 - 16) / 8 = 3, with offset 16 / 8 = 2.
			return address instanceof PointerWithSizeAndOffset ? (int) (((PointerWithSizeAndOffset) address)
					.getSize() / elementByteSize) : -1;
		}

		@Override
		public final int offset() {
			return address instanceof PointerWithSizeAndOffset ? (int) (((PointerWithSizeAndOffset) address)
					.getOffset() / elementByteSize) : 0;
		}

		@Override
		public final CootPointer toNative(final T parent) {
			assert (parent != null) : "parent == null";
			assert (parent.getImpl() == this) : "parent.impl != this";
			return address;
		}

		@Override
		public void toNative(final T parent, final CootPointer newAddress, final boolean copyData) {
			assert (parent != null) : "parent == null";
			assert (parent.getImpl() == this) : "parent.impl != this";
			assert (newAddress != null) : "newAddress == null";
			assert (nativeValue(newAddress) != 0) : "newAddress == 0";
			// Only a container still on its own Java block may move. The copy uses that block's
			// byte size, then the old pointer is dropped and, unless native-controlled, freed
			// later by its finalizer.
			assert (address instanceof PointerWithSizeAndOffset) && !address.isNativeControlled() : "already native?!";

			if (copyData) {
				NativeHelper.MemoryFunctions.memcpy(newAddress, address,
						((PointerWithSizeAndOffset) address).getSize());
			}

			address = newAddress;
		}

		@Override
		public boolean isNativeControlled() {
			return address.isNativeControlled();
		}

		@Override
		public void setNativeControlled(boolean nativeControlled) {
			address.setNativeControlled(nativeControlled);
		}
	}

	/**
	 * View that starts offset elements into origContainer without copying; every call is
	 * redirected to the original with the offset applied.
	 */
	static abstract class ShiftedViewCommon<T extends AbstractContainer> implements ImplCommon<T> {
		final T origContainer;
		final int offset;
		final int elementByteSize;

		ShiftedViewCommon(final T origContainer, final int offset, final int elementByteSize) {
			assert (origContainer != null) : "origContainer == null";
			// The original must hold real storage (Java data, a native Container, or a struct
			// field view), so offsets here never stack on another shifted view.
			assert (origContainer.getImpl() instanceof JavaDataCommon)
					|| (origContainer.getImpl() instanceof NativeDataCommon) && (origContainer instanceof Container)
					|| (origContainer.getImpl() instanceof StructFieldViewCommon) : "Invalid mode: "
					+ origContainer.getImpl().getClass().getSimpleName();
			assert (offset != 0) : "offset == 0";
			assert (elementByteSize >= 1) : elementByteSize + " < 1";
			this.origContainer = origContainer;
			this.offset = offset;
			this.elementByteSize = elementByteSize;
		}

		@Override
		public final int size() {
			final int size = origContainer.getImpl().size();
			// Example: an original size of 10 with offset 3 gives 7; an unknown size of -1 stays
			// -1.
			return size == -1 ? -1 : size - offset;
		}

		@Override
		public final int offset() {
			return offset + origContainer.getImpl().offset();
		}

		@Override
		@SuppressWarnings("unchecked")
		public final T shift(final T parent, final int offset) {
			assert (parent != null) : "parent == null";
			assert (parent.getImpl() == this) : "parent.impl != this";
			assert (offset != 0) : "offset == 0";
			// Offsets are added on the original instead of nesting views, so shifting a view at 2
			// by 3 yields origContainer.shift(5).
			return (T) origContainer.shift(this.offset + offset);
		}

		@Override
		public final CootPointer toNative(final T parent) {
			assert (parent != null) : "parent == null";
			assert (parent.getImpl() == this) : "parent.impl != this";

			// The element offset is converted to bytes; for example, offset 3 with 4-byte elements
			// shares the original pointer at byte 12.
			return origContainer.toNative().share(offset * elementByteSize);
		}

		@Override
		public final void toNative(final T parent, final CootPointer address, final boolean copyData) {
			assert (parent != null) : "parent == null";
			assert (parent.getImpl() == this) : "parent.impl != this";
			assert (address != null) : "address == null";
			assert (nativeValue(address) != 0) : "address == 0";

			// The given address is where this view's first element goes, so the original is moved
			// to an address offset * elementByteSize bytes earlier.
			origContainer.toNative(address.share(-offset * elementByteSize), copyData);
		}

		@Override
		public boolean isNativeControlled() {
			return origContainer.getImpl().isNativeControlled();
		}

		@Override
		public void setNativeControlled(boolean nativeControlled) {
			origContainer.getImpl().setNativeControlled(nativeControlled);
		}
	}

	/**
	 * Presents origContainer as a multidimensional array; storage, size, offset and native
	 * handling all come from the original, and only index mapping is added here.
	 */
	static abstract class DimensionsViewCommon<T extends AbstractContainer> implements ImplCommon<T> {
		final T origContainer;
		final int[] dimensions;
		final int[] dimensionSizes;

		DimensionsViewCommon(final T origContainer, final int size, final int... moreDimensions) {
			assert (origContainer != null) : "origContainer == null";
			assert (size >= 0) : "size < 0";
			assert (moreDimensions != null) : "moreDimensions == null";
			assert Arrays.stream(moreDimensions).allMatch((d) -> d >= 0) : "dimension < 0";

			this.origContainer = origContainer;
			dimensions = new int[1 + moreDimensions.length];
			dimensions[0] = size;
			System.arraycopy(moreDimensions, 0, dimensions, 1, moreDimensions.length);

			// Row-major strides: each entry is the product of all later dimensions, so dimensions
			// {2,3,4} give {12,4,1}.
			dimensionSizes = new int[dimensions.length];
			dimensionSizes[dimensions.length - 1] = 1;
			for (int i = dimensions.length - 2; i >= 0; i--) {
				dimensionSizes[i] = dimensionSizes[i + 1] * dimensions[i + 1];
			}
		}

		@Override
		public final int size() {
			return origContainer.getImpl().size();
		}

		@Override
		public final int offset() {
			return origContainer.getImpl().offset();
		}

		@Override
		@SuppressWarnings("unchecked")
		public final T shift(final T parent, final int offset) {
			assert (parent != null) : "parent == null";
			assert (parent.getImpl() == this) : "parent.impl != this";
			assert (offset != 0) : "offset == 0";

			// The offset goes unchanged to the flat original, counted in elements, with no
			// dimension strides applied.
			return (T) origContainer.shift(offset);
		}

		@Override
		public final CootPointer toNative(final T parent) {
			assert (parent != null) : "parent == null";
			assert (parent.getImpl() == this) : "parent.impl != this";

			return origContainer.toNative();
		}

		@Override
		public final void toNative(final T parent, final CootPointer address, final boolean copyData) {
			assert (parent != null) : "parent == null";
			assert (parent.getImpl() == this) : "parent.impl != this";
			assert (address != null) : "address == null";
			assert (nativeValue(address) != 0) : "address == 0";

			origContainer.toNative(address, copyData);
		}

		@Override
		public boolean isNativeControlled() {
			return origContainer.getImpl().isNativeControlled();
		}

		@Override
		public void setNativeControlled(boolean nativeControlled) {
			origContainer.getImpl().setNativeControlled(nativeControlled);
		}

		final int calculateIndex(final int[] dimensions) {
			assert (dimensions != null) : "dimensions == null";
			assert (dimensions.length == this.dimensions.length) : "Wrong number of dimensions: " + dimensions.length
					+ " <-> " + this.dimensions.length;

			int index = 0;
			// Sums index times stride for each dimension; with strides {12,4,1}, indices {1,2,3}
			// give 12 + 8 + 3 = 23. Indices are not range-checked here.
			for (int i = dimensions.length - 1; i >= 0; i--) {
				index += dimensions[i] * dimensionSizes[i];
			}
			return index;
		}

		/**
		 * Total element count of a shape. The product uses int arithmetic, so it wraps past
		 * Integer.MAX_VALUE; with no further dimensions it is just size.
		 */
		static int multiply(final int size, final int... moreDimensions) {
			int res = size;
			for (final int d : moreDimensions) {
				res *= d;
			}
			return res;
		}
	}

	/**
	 * Container that is one field of a NativeClass. Before each query it calls
	 * nativeClass.toNative(), which the assertions expect to replace the container's impl, and
	 * then forwards to that new impl.
	 */
	static abstract class StructFieldViewCommon<T extends AbstractContainer> implements ImplCommon<T> {
		final NativeClass nativeClass;
		final T container;

		StructFieldViewCommon(final NativeClass nativeClass, final T container) {
			assert (nativeClass != null) : "nativeClass == null";
			assert (container != null) : "container == null";

			// Registers the container with its class at construction, before any query can trigger
			// the class's toNative.
			nativeClass.addField(container);

			this.nativeClass = nativeClass;
			this.container = container;
		}

		@Override
		public final int size() {
			nativeClass.toNative();
			assert (container.getImpl() != this);
			return container.getImpl().size();
		}

		@Override
		public final int offset() {
			nativeClass.toNative();
			assert (container.getImpl() != this);
			return container.getImpl().offset();
		}

		@Override
		@SuppressWarnings("unchecked")
		public final CootPointer toNative(final T parent) {
			assert (parent != null) : "parent == null";
			assert (parent.getImpl() == this) : "parent.impl != this";
			assert (parent == container) : "parent != container";

			nativeClass.toNative();
			assert (container.getImpl() != this);

			// Forwards to the replacement impl with the same parent; the cast drops the generic
			// type so the call compiles.
			return ((ImplCommon<AbstractContainer>) container.getImpl()).toNative(parent);
		}

		@Override
		public boolean isNativeControlled() {
			nativeClass.toNative();
			return container.getImpl().isNativeControlled();
		}

		@Override
		public void setNativeControlled(boolean nativeControlled) {
			nativeClass.toNative();
			container.getImpl().setNativeControlled(nativeControlled);
		}

		abstract int fieldSize(boolean byteSize);
	}

	/**
	 * Placeholder for a missing element: setting the native-control flag is ignored, while reading
	 * it or asking for a native pointer throws UnsupportedOperationException.
	 */
	static final AbstractData NULL_ABSTRACT_DATA = new AbstractData() {
		@Override
		public void setNativeControlled(boolean nativeControlled) {
		}

		@Override
		public boolean isNativeControlled() {
			throw new UnsupportedOperationException();
		}

		@Override
		public CootPointer toNative() {
			throw new UnsupportedOperationException();
		}
	};
}
