package com.fennotec.coot;

import static com.fennotec.coot.NativeInformation.POINTER_SIZE;

import com.sun.jna.Pointer;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Containers (arrays, vectors, etc.) of Java objects that are similar to arrays of data items in a native class.
 * The data is kept either in Java memory or in native memory.
 *
 * @param <T> The type of elements in the container. Must be a subclass of {@link ContainerElement}.
 */
public abstract class Container<T extends ContainerElement> extends AbstractContainer {

    abstract static class ElementType {

        /**
         * Reads the element type from the runtime class's generic superclass. The public
         * constructors therefore work only on subclasses that extend Container with a concrete
         * type argument, for example an anonymous subclass. A raw subclass fails the
         * ParameterizedType cast.
         */
        static ElementType get(Container<?> container) {
            assert container != null;
            return get((ParameterizedType) container.getClass().getGenericSuperclass());
        }

        /**
         * Only the first type argument is used. Unsupported element types throw AssertionError
         * whether or not assertions are enabled.
         */
        static ElementType get(ParameterizedType containerType) {
            assert containerType != null;

            // Get the element type.
            Type elementType = containerType.getActualTypeArguments()[0];
            Class<?> rawElementType = CootUtilities.getRawType(elementType);

            // Is NativeClass?
            if (NativeClass.class.isAssignableFrom(rawElementType)) {
                // NativeClass itself cannot be instantiated through a no-argument constructor, so
                // a concrete subclass is required.
                assert rawElementType != NativeClass.class : "Must be a subclass of NativeClass";
                return new NativeClassElementType(rawElementType);
            }

            // Is AbstractData?
            if (AbstractData.class.isAssignableFrom(rawElementType)) {
                return new AbstractDataElementType(elementType);
            }

            assert rawElementType != ContainerElement.class : "Must be a subclass of ContainerElement";
            throw new AssertionError("Unsupported element type: " + elementType);
        }

        abstract <T extends ContainerElement> Impl<T> newJavaData(boolean nativeControlled, int size);

        abstract <T extends ContainerElement> Impl<T> newNativeData(CootPointer address);

        abstract int byteSize();

        @Override
        public abstract boolean equals(Object o);

        @Override
        public abstract int hashCode();

        @Override
        public abstract String toString();
    }

    /**
     * This ElementType is used by {@link Container} implementations to instantiate {@link NativeClass} elements.
     *
     * This component is not thread safe.
     */
    static class NativeClassElementType extends ElementType {

        private final Class<?> type;
        private Constructor<?> constructor;

        private int byteSize = -1;

        NativeClassElementType(Class<?> type) {
            assert type != null;
            assert NativeClass.class.isAssignableFrom(type);
            assert type != NativeClass.class;
            this.type = type;
        }

        /**
         * The first call looks up and caches the no-argument constructor and records the element
         * byte size from that instance. The lazy fields make this class unsafe to share between
         * threads.
         */
        final NativeClass newInstance() {
            try {
                if (constructor == null) {
                    constructor = type.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    NativeClass instance = (NativeClass) constructor.newInstance();
                    byteSize = instance.byteSize();
                    return instance;
                } else
                    return (NativeClass) constructor.newInstance();
            } catch (Exception ex) {
                // Reflection failures, including a missing no-argument constructor, surface as
                // unchecked exceptions.
                throw new RuntimeException(ex);
            }
        }

        @Override
        <T extends ContainerElement> Impl<T> newJavaData(boolean nativeControlled, int size) {
            return new NativeClassJavaData<>(this, nativeControlled, size);
        }

        @Override
        <T extends ContainerElement> Impl<T> newNativeData(CootPointer address) {
            return new NativeClassNativeData<>(this, address);
        }

        /**
         * Before the size is known, a throwaway instance is created just to measure it.
         */
        @Override
        int byteSize() {
            // If byteSize is -1, it means it hasn't been determined yet.
            if (byteSize == -1) newInstance();
            return byteSize;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this)
                return true;
            if (!(other instanceof NativeClassElementType))
                return false;
            return type.equals(((NativeClassElementType) other).type);
        }

        @Override
        public int hashCode() {
            return type.hashCode();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + '<' + CootUtilities.printType(type) + '>';
        }
    }

    /**
     * This ElementType is used by {@link Container} implementations to instantiate {@link AbstractData} elements.
     *
     * This component is not thread safe.
     */
    static class AbstractDataElementType extends ElementType {

        private final Type type;

        AbstractDataElementType(Type type) {
            assert type != null;
            assert AbstractData.class.isAssignableFrom(CootUtilities.getRawType(type));
            this.type = type;
        }

        /**
         * Picks the concrete wrapper from the raw type. A nested Container gets the element type
         * of its own type argument. A bare AbstractData is read as a String8.
         */
        @SuppressWarnings("unchecked")
        private AbstractData newInstance(CootPointer address) {
            if (type instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) type;
                Class<?> rawType = (Class<?>) pt.getRawType();

                if (rawType == Container.class)
                    return new Container<AbstractData>(ElementType.get(pt), address) {
                    };

                else if (rawType == VoidMethodRef1.class)
                    return NativeVoidMethodRef1.get(address, pt);
                else if (rawType == VoidMethodRef2.class)
                    return NativeVoidMethodRef2.get(address, pt);
                else if (rawType == VoidMethodRef3.class)
                    return NativeVoidMethodRef3.get(address, pt);
                else if (rawType == VoidMethodRef4.class)
                    return NativeVoidMethodRef4.get(address, pt);
                else if (rawType == VoidMethodRef5.class)
                    return NativeVoidMethodRef5.get(address, pt);
                else if (rawType == VoidMethodRef6.class)
                    return NativeVoidMethodRef6.get(address, pt);
                else if (rawType == VoidMethodRef7.class)
                    return NativeVoidMethodRef7.get(address, pt);
                else if (rawType == VoidMethodRef8.class)
                    return NativeVoidMethodRef8.get(address, pt);
                else if (rawType == VoidMethodRef9.class)
                    return NativeVoidMethodRef9.get(address, pt);
                else if (rawType == VoidMethodRef10.class)
                    return NativeVoidMethodRef10.get(address, pt);
                else if (rawType == VoidMethodRef11.class)
                    return NativeVoidMethodRef11.get(address, pt);

                else if (rawType == MethodRef0.class)
                    return NativeMethodRef0.get(address, pt);
                else if (rawType == MethodRef1.class)
                    return NativeMethodRef1.get(address, pt);
                else if (rawType == MethodRef2.class)
                    return NativeMethodRef2.get(address, pt);
                else if (rawType == MethodRef3.class)
                    return NativeMethodRef3.get(address, pt);
                else if (rawType == MethodRef4.class)
                    return NativeMethodRef4.get(address, pt);
                else if (rawType == MethodRef5.class)
                    return NativeMethodRef5.get(address, pt);
                else if (rawType == MethodRef6.class)
                    return NativeMethodRef6.get(address, pt);
                else if (rawType == MethodRef7.class)
                    return NativeMethodRef7.get(address, pt);
                else if (rawType == MethodRef8.class)
                    return NativeMethodRef8.get(address, pt);
                else if (rawType == MethodRef9.class)
                    return NativeMethodRef9.get(address, pt);
                else if (rawType == MethodRef10.class)
                    return NativeMethodRef10.get(address, pt);
                else if (rawType == MethodRef11.class)
                    return NativeMethodRef11.get(address, pt);

            } else {

                if (type == BooleanContainer.class)
                    return new BooleanContainer(address);
                else if (type == String8.class)
                    return new String8(address);
                else if (type == ShortContainer.class)
                    return new ShortContainer(address);
                else if (type == IntContainer.class)
                    return new IntContainer(address);
                else if (type == LongContainer.class)
                    return new LongContainer(address);
                else if (type == FloatContainer.class)
                    return new FloatContainer(address);
                else if (type == DoubleContainer.class)
                    return new DoubleContainer(address);

                else if (type == AbstractData.class)
                    return new String8(address);

                else if (type == VoidMethodRef0.class)
                    return NativeVoidMethodRef0.get(address);
            }

            throw new AssertionError("Unknown element type: " + type);
        }

        @Override
        <T extends ContainerElement> Impl<T> newJavaData(boolean nativeControlled, int size) {
            return new AbstractDataJavaData<>(this, nativeControlled, size);
        }

        @Override
        <T extends ContainerElement> Impl<T> newNativeData(CootPointer address) {
            return new AbstractDataNativeData<>(this, address);
        }

        /**
         * Elements are stored by pointer, so every slot is POINTER_SIZE bytes whatever the element
         * type.
         */
        @Override
        int byteSize() {
            return POINTER_SIZE;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this)
                return true;
            if (!(other instanceof AbstractDataElementType))
                return false;
            return type.equals(((AbstractDataElementType) other).type);
        }

        @Override
        public int hashCode() {
            return type.hashCode();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + '<' + CootUtilities.printType(type) + '>';
        }
    }

    private interface Impl<T extends ContainerElement> extends ImplCommon<Container<T>> {

        ElementType getElementType();

        T get(Container<T> parent, int index);

        T set(Container<T> parent, int index, T value);
    }

    /**
     * Base for the Java side implementation used by {@link NullContainer}.
     */
    private abstract static class JavaData<T extends ContainerElement> extends JavaDataCommon<Container<T>> implements Impl<T> {

        private JavaData(boolean nativeControlled) {
            super(nativeControlled);
        }
    }

    /**
     * This implementation maintains {@link AbstractData} elements in Java memory.
     * This component is not thread safe.
     */
    private static class AbstractDataJavaData<T extends ContainerElement>
            extends JavaDataCommon<Container<T>> implements Impl<T> {

        private final AbstractDataElementType elementType;
        @SuppressWarnings("unchecked")
        private T[] data;

        private AbstractDataJavaData(AbstractDataElementType elementType, boolean nativeControlled, int size) {
            super(nativeControlled);
            assert elementType != null : "elementType == null";
            assert size >= 0 : size + " < 0";

            this.elementType = elementType;
            this.data = (T[]) new AbstractData[size];
        }

        @Override
        public ElementType getElementType() {
            return elementType;
        }

        @Override
        public int size() {
            return data.length;
        }

        @Override
        public T get(Container<T> parent, int index) {
            assert parent != null : "parent == null";
            assert parent.impl == this || (parent.impl instanceof StructFieldView && ((StructFieldView<T>) parent.impl).data == this) : "parent.impl != this";
            assert index >= 0 : "index < 0";
            assert index < data.length : index + " >= " + data.length;
            return data[index];
        }

        @Override
        public T set(Container<T> parent, int index, T value) {
            assert parent != null : "parent == null";
            assert parent.impl == this || (parent.impl instanceof StructFieldView && ((StructFieldView<T>) parent.impl).data == this) : "parent.impl != this";
            assert index >= 0 : "index < 0";
            assert index < data.length : index + " >= " + data.length;
            data[index] = value;
            return value;
        }

        @Override
        public Container<T> shift(Container<T> parent, int offset) {
            assert parent != null : "parent == null";
            assert parent.impl == this || (parent.impl instanceof StructFieldView && ((StructFieldView<T>) parent.impl).data == this) : "parent.impl != this";
            assert offset != 0 : "offset == 0";
            return new Container<T>(new ShiftedView<>(parent, offset)) {
            };
        }

        @Override
        public void resize(Container<T> parent, int newSize) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert newSize >= 0 : newSize + " < 0";

            // Shrinking drops the trailing elements and growing adds null slots.
            AbstractData[] newData = new AbstractData[newSize];
            System.arraycopy(data, 0, newData, 0, Math.min(data.length, newSize));
            data = (T[]) newData;
        }

        @Override
        public CootPointer toNative(Container<T> parent) {
            assert parent != null : "parent == null";
            assert parent.impl == this || (parent.impl instanceof StructFieldView && ((StructFieldView<T>) parent.impl).data == this) : "parent.impl != this";

            AbstractDataNativeData<T> nc = new AbstractDataNativeData<>(elementType, data.length, nativeControlled);
            // parent.impl must point at the new native data before copying, because its set()
            // asserts parent.impl == nc. Null elements are written as zero pointers.
            parent.impl = nc;

            for (int i = data.length - 1; i >= 0; i--)
                nc.set(parent, i, data[i]);

            return nc.address;
        }

        @Override
        public void toNative(Container<T> parent, CootPointer address, boolean copyData) {
            assert parent != null : "parent == null";
            assert parent.impl == this || (parent.impl instanceof StructFieldView && ((StructFieldView<T>) parent.impl).data == this) : "parent.impl != this";
            assert address != null : "address == null";
            assert Pointer.nativeValue(address) != 0 : "address == 0";

            AbstractDataNativeData<T> nc = new AbstractDataNativeData<>(elementType, address);
            parent.impl = nc;

            // Without copyData the existing content of the given memory is kept and the Java
            // elements are dropped.
            if (copyData)
                for (int i = data.length - 1; i >= 0; i--)
                    nc.set(parent, i, data[i]);
        }
    }

    /**
     * This implementation maintains {@link NativeClass} elements in Java memory.
     * This component is not thread safe.
     */
    private static class NativeClassJavaData<T extends ContainerElement>
            extends JavaDataCommon<Container<T>> implements Impl<T> {

        private final NativeClassElementType elementType;
        @SuppressWarnings("unchecked")
        private T[] data;

        private NativeClassJavaData(NativeClassElementType elementType, boolean nativeControlled, int size) {
            super(nativeControlled);
            assert elementType != null : "elementType == null";
            assert size >= 0 : size + " < 0";

            this.elementType = elementType;
            this.data = (T[]) new NativeClass[size];
        }

        @Override
        public ElementType getElementType() {
            return elementType;
        }

        @Override
        public int size() {
            return data.length;
        }

        @Override
        public T get(Container<T> parent, int index) {
            assert parent != null : "parent == null";
            assert parent.impl == this || (parent.impl instanceof StructFieldView && ((StructFieldView<T>) parent.impl).data == this) : "parent.impl != this";
            assert index >= 0 : "index < 0";
            assert index < data.length : index + " >= " + data.length;

            T ret = data[index];
            // Elements are created on first read, so get() never returns null here. The new
            // element records this container as its owner.
            if (ret == null) {
                ret = (T) elementType.newInstance();
                ((NativeClass) ret).parentContainer = parent;
                data[index] = ret;
            }

            return ret;
        }

        @Override
        public T set(Container<T> parent, int index, T value) {
            assert parent != null : "parent == null";
            assert parent.impl == this || (parent.impl instanceof StructFieldView && ((StructFieldView<T>) parent.impl).data == this) : "parent.impl != this";
            assert index >= 0 : "index < 0";
            assert index < data.length : index + " >= " + data.length;
            // An element can belong to only one container at a time. The new value is claimed and
            // any element it replaces is released.
            assert value == null || ((NativeClass) value).parentContainer == null : "Already in a container.";

            if (value != null)
                ((NativeClass) value).parentContainer = parent;
            if (data[index] != null)
                ((NativeClass) data[index]).parentContainer = null;

            data[index] = value;
            return value;
        }

        @Override
        public Container<T> shift(Container<T> parent, int offset) {
            assert parent != null : "parent == null";
            assert parent.impl == this || (parent.impl instanceof StructFieldView && ((StructFieldView<T>) parent.impl).data == this) : "parent.impl != this";
            assert offset != 0 : "offset == 0";
            return new Container<T>(new ShiftedView<>(parent, offset)) {
            };
        }

        @Override
        public void resize(Container<T> parent, int newSize) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert newSize >= 0 : newSize + " < 0";

            // Shrinking drops the trailing elements. Growing adds null slots, which get() fills
            // with new elements on first read.
            NativeClass[] newData = new NativeClass[newSize];
            System.arraycopy(data, 0, newData, 0, Math.min(data.length, newSize));
            data = (T[]) newData;
        }

        @Override
        public CootPointer toNative(Container<T> parent) {
            assert parent != null : "parent == null";
            assert parent.impl == this || (parent.impl instanceof StructFieldView && ((StructFieldView<T>) parent.impl).data == this) : "parent.impl != this";

            NativeClassNativeData<T> nc = new NativeClassNativeData<>(elementType, data.length, nativeControlled);
            parent.impl = nc;

            for (int i = data.length - 1; i >= 0; i--) {
                T cur = data[i];
                if (cur != null) {
                    ((NativeClass) cur).parentContainer = null;
                    nc.set(parent, i, cur);
                }
            }

            return nc.address;
        }

        @Override
        public void toNative(Container<T> parent, CootPointer address, boolean copyData) {
            assert parent != null : "parent == null";
            assert parent.impl == this || (parent.impl instanceof StructFieldView && ((StructFieldView<T>) parent.impl).data == this) : "parent.impl != this";
            assert address != null : "address == null";
            assert Pointer.nativeValue(address) != 0 : "address == 0";

            NativeClassNativeData<T> nc = new NativeClassNativeData<>(elementType, address);
            parent.impl = nc;

            if (copyData)
                for (int i = data.length - 1; i >= 0; i--) {
                    T cur = data[i];
                    if (cur != null) {
                        ((NativeClass) cur).parentContainer = null;
                        nc.set(parent, i, cur);
                    }
                }
        }
    }

    /**
     * This implementation maintains pointers to {@link AbstractData} elements in native memory.
     * This component is not thread safe.
     */
    private static class AbstractDataNativeData<T extends ContainerElement> extends NativeDataCommon<Container<T>> implements Impl<T> {

        private final AbstractDataElementType elementType;

        // Caches the objects created for the pointers read during get().
        // Access is non-volatile because the container should only be accessed from one thread.
        private final Map<Integer, T> cache = new HashMap<>();

        /**
         * Allocates size pointer slots of POINTER_SIZE bytes each.
         */
        private AbstractDataNativeData(AbstractDataElementType elementType, int size, boolean nativeControlled) {
            super(size, POINTER_SIZE, nativeControlled);
            assert elementType != null : "elementType == null";
            this.elementType = elementType;
        }

        /**
         * Wraps existing memory whose length may be unknown.
         */
        private AbstractDataNativeData(AbstractDataElementType elementType, CootPointer address) {
            super(address, POINTER_SIZE);
            assert elementType != null : "elementType == null";
            this.elementType = elementType;
        }

        public final ElementType getElementType() {
            return elementType;
        }

        @Override
        public final T get(Container<T> parent, int index) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            // Bounds are checked only when the size is known; -1 means unknown. Negative indices
            // are allowed down to -offset() for shifted views.
            assert size() == -1 || index >= -offset() : "index < " + -offset();
            assert size() == -1 || index < size() : index + " >= " + size();

            // Each slot is one pointer, POINTER_SIZE bytes wide, so slot i is at byte i * POINTER_SIZE.
            long rawPointer = NativeInformation.getRawPointer(address, index * POINTER_SIZE);
            // A zero pointer reads as null and drops any wrapper cached for that index.
            if (rawPointer == 0) {
                cache.remove(index);
                return null;

            } else {
                // Check the cache to see if the pointer we stored is consistent. If so, return that object.
                T cached = cache.get(index);
                // A cached wrapper is reused only while the slot still holds the same pointer it
                // wraps. If native code stores a different pointer, a new wrapper is created and
                // replaces the cached one.
                if (cached != null) {
                    long cachedPointer = Pointer.nativeValue(((AbstractData) cached).toNative());
                    if (rawPointer == cachedPointer)
                        return cached;
                }

                // Create a new object from the pointer.
                cached = (T) elementType.newInstance(new NativePointer(rawPointer));
                cache.put(index, cached);
                return cached;
            }
        }

        @Override
        public final T set(Container<T> parent, int index, T value) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert size() == -1 || index >= -offset() : "index < " + -offset();
            assert size() == -1 || index < size() : index + " >= " + size();

            int offset = index * POINTER_SIZE;
            if (value == null) {
                NativeInformation.setPointer(address, offset, null);
                cache.remove(index);
            } else {
                // Storing calls value.toNative(), which places the value in native memory if
                // needed. The value is cached so that get() returns the same object while the
                // pointer is unchanged.
                NativeInformation.setPointer(address, offset, ((AbstractData) value).toNative());
                cache.put(index, value);
            }
            return value;
        }

        @Override
        public final Container<T> shift(Container<T> parent, int offset) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert offset != 0 : "offset == 0";
            return new Container<T>(new ShiftedView<>(parent, offset)) {
            };
        }

        @Override
        public void resize(Container<T> parent, int newSize) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert newSize >= 0 : newSize + " < 0";
            assert address instanceof BasePointer : "Invalid memory state: " + address.getClass().getSimpleName();

            AbstractDataJavaData<T> newData = new AbstractDataJavaData<>(
                    elementType, address.isNativeControlled(), newSize);
            ContainerElement[] data = newData.data;

            // Determine the current size.
            int oldSize;
            if (address instanceof JavaPointer) {
                // For JavaPointers, we can determine the size directly.
                int byteSize = (int) ((JavaPointer) address).getSize();
                oldSize = byteSize / POINTER_SIZE;
                address.setNativeControlled(false);

                // The allocation may end in a partial element. When growing, that element is
                // counted and the bytes are moved to a buffer rounded up to whole slots. For
                // example, 20 bytes with 8-byte pointers give oldSize 2, which becomes 3 with a
                // 24-byte buffer.
                if (byteSize % POINTER_SIZE != 0 && newSize > oldSize) {
                    // Round up to cover the trailing partial element.
                    oldSize++;
                    JavaPointer newAddress = new JavaPointer(oldSize * POINTER_SIZE);
                    NativeHelper.MemoryFunctions.memcpy(newAddress, address, byteSize);
                    address = newAddress;
                }

            } else {
                // Reallocate the native memory.
                address.setNativeControlled(true);
                // Memory not allocated as a JavaPointer has no known length. It is reallocated to
                // exactly newSize slots, and newSize is then taken as the old size.
                address = new JavaPointer(NativeHelper.MemoryFunctions.realloc(address, newSize * POINTER_SIZE), newSize * POINTER_SIZE, false);
                oldSize = newSize;
            }

            // Copy data
            for (int i = Math.min(oldSize, newSize) - 1; i >= 0; i--)
                data[i] = get(parent, i);

            // The new Java data is installed only after the copy loop, because get() asserts that
            // parent.impl is still this native data. The loop reads from the reassigned address.
            parent.impl = newData;
        }
    }

    /**
     * This implementation maintains {@link NativeClass} elements in native memory.
     * This component is not thread safe.
     */
    private static class NativeClassNativeData<T extends ContainerElement> extends NativeDataCommon<Container<T>> implements Impl<T> {

        private final NativeClassElementType elementType;

        // It's easier to cache the NativeClasses that are accessed during get().
        // Access is non-volatile because the container should only be accessed from one thread.
        private final Map<Integer, T> cache = new HashMap<>();

        /**
         * Asking for byteSize() here may create a throwaway element to measure it.
         */
        private NativeClassNativeData(NativeClassElementType elementType, int size, boolean nativeControlled) {
            super(size, elementType.byteSize(), nativeControlled);
            this.elementType = elementType;
        }

        private NativeClassNativeData(NativeClassElementType elementType, CootPointer address) {
            super(address, elementType.byteSize());
            this.elementType = elementType;
        }

        public final ElementType getElementType() {
            return elementType;
        }

        @Override
        public final T get(Container<T> parent, int index) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";

            T cached = cache.get(index);
            if (cached == null) {

                // Create the new object, store it in the cache and map it onto the element's memory.
                cache.put(index, cached = (T) elementType.newInstance());
                // The element object is mapped onto its slot without copying, so it reads the
                // bytes already in native memory. It is cached so every get() of the index returns
                // the same object.
                CootPointer baseAddress = address.share(index * elementType.byteSize());

                ((NativeClass) cached).toNative(baseAddress, false);
                ((NativeClass) cached).parentContainer = parent;
            }

            return cached;
        }

        @Override
        public final T set(Container<T> parent, int index, T value) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert size() == -1 || index >= -offset() : "index < " + -offset();
            assert size() == -1 || index < size() : index + " >= " + size();
            assert value == null || ((NativeClass) value).parentContainer == null : "Already in a container.";

            // The cache holds the stored value, or null. After a null store the next get() maps a
            // new element onto the cleared slot.
            cache.put(index, value);
            CootPointer baseAddress = address.share(index * elementType.byteSize());
            if (value == null) {
                baseAddress.clear(elementType.byteSize());
            } else {
                ((NativeClass) value).toNative(baseAddress, true);
                ((NativeClass) value).parentContainer = parent;
            }
            return value;
        }

        @Override
        public final Container<T> shift(Container<T> parent, int offset) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert offset != 0 : "offset == 0";
            return new Container<T>(new ShiftedView<>(parent, offset)) {
            };
        }

        @Override
        public void resize(Container<T> parent, int newSize) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert newSize >= 0 : newSize + " < 0";
            assert address instanceof BasePointer : "Invalid memory state: " + address.getClass().getSimpleName();

            NativeClassJavaData<T> newData = new NativeClassJavaData<>(elementType, address.isNativeControlled(), newSize);
            ContainerElement[] data = newData.data;

            // Determine the current size.
            int oldSize;
            if (address instanceof JavaPointer) {
                // For JavaPointers, we can determine the size directly.
                int byteSize = (int) ((JavaPointer) address).getSize();
                oldSize = byteSize / elementType.byteSize();
                address.setNativeControlled(false);

                // Same rounding as for pointer slots, but with the element's byte size. For
                // example, 30 bytes with 8-byte elements give oldSize 3, which becomes 4 with a
                // 32-byte buffer when growing.
                if (byteSize % elementType.byteSize() != 0 && newSize > oldSize) {
                    // Round up to cover the trailing partial element.
                    oldSize++;
                    JavaPointer newAddress = new JavaPointer(oldSize * elementType.byteSize());
                    NativeHelper.MemoryFunctions.memcpy(newAddress, address, byteSize);
                    address = newAddress;
                }

            } else {
                // Reallocate the native memory.
                address.setNativeControlled(true);
                address = new JavaPointer(NativeHelper.MemoryFunctions.realloc(address, newSize * elementType.byteSize()), newSize * elementType.byteSize(), false);
                oldSize = newSize;
                // The cached elements are mapped onto the old memory, which realloc may free.
                cache.clear();
            }

            // Copy data: get() keeps the cached elements and maps the others onto the memory that
            // address now holds.
            for (int i = Math.min(oldSize, newSize) - 1; i >= 0; i--)
                data[i] = get(parent, i);

            // The new Java data is installed only after the copy loop, because get() asserts that
            // parent.impl is still this native data.
            parent.impl = newData;
        }

        @Override
        public void toNative(Container<T> parent, CootPointer newAddress, boolean copyData) {
            super.toNative(parent, newAddress, copyData);

            // Update the cached NativeClasses to point to the same address.
            for (Map.Entry<Integer, T> e : cache.entrySet()) {
                int index = e.getKey();
                NativeClass nc = (NativeClass) e.getValue();
                nc.parentContainer = null;
                nc.toNative(newAddress.share(index * elementType.byteSize()), false);
                nc.parentContainer = parent;
            }
        }
    }

    /**
     * A view of another container, shifted by an offset.
     */
    private static class ShiftedView<T extends ContainerElement> extends ShiftedViewCommon<Container<T>> implements Impl<T> {

        private ShiftedView(Container<T> origContainer, int offset) {
            // Byte size of one element, taken from the container being shifted.
            super(origContainer, offset, origContainer.impl.getElementType().byteSize());
        }

        @Override
        public ElementType getElementType() {
            return ((Container<T>) origContainer).impl.getElementType();
        }

        @Override
        public T get(Container<T> parent, int index) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            // The shifted index is passed through the original container's public get(), so its
            // own bounds rules apply.
            return ((Container<T>) origContainer).get(index + offset);
        }

        @Override
        public T set(Container<T> parent, int index, T value) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            return ((Container<T>) origContainer).set(index + offset, value);
        }

        /**
         * Views have no storage of their own to resize.
         */
        @Override
        public void resize(Container<T> parent, int newSize) {
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }
    }

    /**
     * A multidimensional view over a one-dimensional container.
     */
    private static class DimensionsView<T extends ContainerElement> extends DimensionsViewCommon<Container<T>> implements Impl<T> {

        private DimensionsView(ElementType elementType, boolean nativeControlled, int size, int... moreDimensions) {
            // The backing store is one flat Java container sized by all dimensions multiplied
            // together.
            super(new Container<T>(elementType.newJavaData(nativeControlled, multiply(size, moreDimensions))) {
            }, size, moreDimensions);
        }

        @Override
        public ElementType getElementType() {
            return origContainer.impl.getElementType();
        }

        @Override
        public T get(Container<T> parent, int index) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            // The index here is already flat, a position in the backing container.
            return origContainer.get(index);
        }

        @Override
        public T set(Container<T> parent, int index, T value) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            return origContainer.set(index, value);
        }

        @Override
        public void resize(Container<T> parent, int newSize) {
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }
    }

    /**
     * Used when modifying a native struct by accessing a field.
     */
    private static class StructFieldView<T extends ContainerElement> extends StructFieldViewCommon<Container<T>> implements Impl<T> {

        private final Impl<T> data;

        private StructFieldView(ElementType elementType, NativeClass nativeClass, Container<T> container, int size) {
            super(nativeClass, container);
            assert elementType != null : "elementType == null";
            assert size >= 0 : size + " < 0";
            // The field starts in Java memory with exactly size slots and is not
            // native-controlled.
            this.data = elementType.newJavaData(false, size);
        }

        @Override
        public ElementType getElementType() {
            return data.getElementType();
        }

        @Override
        public T get(Container<T> parent, int index) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert parent == container : "parent != container";
            // Indices inside the field's Java data are served directly, with this container passed
            // as parent. That is why the Java data implementations accept a StructFieldView
            // parent.
            if (index >= 0 && index < data.size())
                return data.get(parent, index);
            else {
                // Any other index converts the owning struct to native memory, which is expected
                // to replace container.impl. The call is then repeated on the new impl.
                nativeClass.toNative();
                // Now the container is backed by native memory.
                return container.impl.get(parent, index);
            }
        }

        @Override
        public T set(Container<T> parent, int index, T value) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert parent == container : "parent != container";
            if (index >= 0 && index < data.size()) {
                return data.set(parent, index, value);
            } else {
                // Same conversion as in get(). Out-of-range writes go to the native memory of the
                // struct.
                nativeClass.toNative();
                // Now the container is backed by native memory.
                return container.impl.set(parent, index, value);
            }
        }

        @Override
        public Container<T> shift(Container<T> parent, int offset) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert parent == container : "parent != container";
            assert offset != 0 : "offset == 0";
            return data.shift(parent, offset);
        }

        @Override
        public void resize(Container<T> parent, int newSize) {
            throw new AssertionError("Invalid memory state: " + getClass().getSimpleName());
        }

        @Override
        public void toNative(Container<T> parent, CootPointer address, boolean copyData) {
            assert parent != null : "parent == null";
            assert parent.impl == this : "parent.impl != this";
            assert parent == container : "parent != container";
            assert address != null : "address == null";
            assert Pointer.nativeValue(address) != 0 : "address == 0";
            // The struct's Java data is moved into the struct's memory. That call replaces
            // parent.impl, so this view is no longer used afterwards.
            data.toNative(parent, address, copyData);
        }

        @Override
        int fieldSize(boolean byteSize) {
            if (byteSize == false) {
                return data.size();

            } else if (data instanceof AbstractDataJavaData) {
                // Byte size of the field: element count times slot width. For example, 5 pointer
                // elements take 40 bytes.
                return data.size() * ((AbstractDataJavaData<?>) data).elementType.byteSize();
            } else {
                return data.size() * ((NativeClassJavaData<?>) data).elementType.byteSize();
            }
        }
    }

    /**
     * Replaced whenever storage moves: by toNative(), resize() and the struct-field conversion.
     */
    private Impl<T> impl;

    /**
     * Create a new Container.
     *
     * @param size             The number of elements in the Container.
     * @param moreDimensions   All other dimensions for this Container.
     */
    public Container(int size, int... moreDimensions) {
        assert size >= 0 : size + " < 0";
        assert moreDimensions != null : "moreDimensions == null";
        assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";
        // One dimension gets plain Java data. More dimensions get a view over one flat container.
        impl = moreDimensions.length == 0
                ? ElementType.get(this).newJavaData(false, size)
                : new DimensionsView<>(ElementType.get(this), false, size, moreDimensions);
    }

    /**
     * Create a new Container.
     *
     * @param nativeControlled True if native code controls the content of the Container, false otherwise.
     * @param size             The number of elements in the Container.
     * @param moreDimensions   All other dimensions for this Container.
     */
    public Container(boolean nativeControlled, int size, int... moreDimensions) {
        assert size >= 0 : size + " < 0";
        assert moreDimensions != null : "moreDimensions == null";
        assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";
        impl = moreDimensions.length == 0
                ? ElementType.get(this).newJavaData(nativeControlled, size)
                : new DimensionsView<>(ElementType.get(this), nativeControlled, size, moreDimensions);
    }

    /**
     * Create a new Container.
     *
     * @param parentNativeClass The NativeClass of the struct containing this Container.
     * @param size              The number of elements in the Container.
     * @param moreDimensions    All other dimensions for this Container.
     */
    public Container(NativeClass parentNativeClass, int size, int... moreDimensions) {
        assert parentNativeClass != null : "parentNativeClass == null";
        assert size >= 0 : size + " < 0";
        assert moreDimensions != null : "moreDimensions == null";
        assert Arrays.stream(moreDimensions).allMatch(d -> d >= 0) : "dimension < 0";

        // Struct fields support only one dimension.
        assert moreDimensions.length == 0 : "Multiple dimensions not yet implemented.";

        impl = new StructFieldView<>(ElementType.get(this), parentNativeClass, this, size);
    }

    /**
     * Wraps existing memory; the address must be non-zero.
     */
    Container(ElementType elementType, CootPointer address) {
        assert elementType != null : "elementType == null";
        assert address != null : "address == null";
        assert Pointer.nativeValue(address) != 0 : "address == 0";
        impl = elementType.newNativeData(address);
    }

    /**
     * Container is abstract, so callers pass the impl through an empty anonymous subclass.
     */
    private Container(Impl<T> impl) {
        assert impl != null : "impl == null";
        this.impl = impl;
    }

    /**
     * Create a new Container that contains the data from an array. Will not set native controlled.
     *
     * @param typeInfo A TypeInfo object that represents the Container extension for this data.
     *
     * @param data     An array to copy data from.
     */
    @SafeVarargs
    public static <T extends ContainerElement> Container<T> fromData(TypeInfo<Container<T>> typeInfo, T... data) {
        assert typeInfo != null;
        assert data != null : "data == null";
        return fromPartialData(typeInfo, data.length, data);
    }

    /**
     * Create a new Container that contains the data from an array. Will not set native controlled.
     *
     * @param typeInfo A TypeInfo object that represents the Container extension for this data.
     *
     * @param size The size of the new data array.
     *
     * @param data An array to copy data from.
     */
    @SafeVarargs
    public static <T extends ContainerElement> Container<T> fromPartialData(TypeInfo<Container<T>> typeInfo, int size, T... data) {
        assert typeInfo != null;
        assert data != null : "data == null";
        // Slots beyond data.length keep their initial state.
        assert size >= data.length : data.length + " > " + size;
        Container<T> c = new Container<T>(ElementType.get((ParameterizedType) typeInfo.getType()).newJavaData(false, size)) {
        };
        for (int i = data.length - 1; i >= 0; i--)
            c.set(i, data[i]);
        return c;
    }

    /**
     * Create a new two-dimensional Container that contains the data from an array. Will not set native controlled.
     *
     * @param typeInfo A TypeInfo object that represents the Container extension for this data.
     *
     * @param dimension1 The size of the primary dimension for this data.
     *
     * @param dimension2 The size of the secondary dimension for this data.
     *
     * @param data A multidimensional array to read data from.
     */
    public static <T extends ContainerElement> Container<T> fromPartialData(TypeInfo<Container<T>> typeInfo,
                                                                            int dimension1, int dimension2, T[][] data) {
        assert typeInfo != null;
        assert dimension1 >= 0 : "dimension1 < 0";
        assert dimension2 >= 0 : "dimension2 < 0";
        assert data != null : "data == null";
        // Rows and columns may be shorter than the dimensions; missing cells are left unset.
        assert data.length <= dimension1 : data.length + " > " + dimension1;
        assert Arrays.stream(data).allMatch(dimension2Data ->
                dimension2Data != null && dimension2Data.length <= dimension2
        ) : "Invalid data.";

        Container<T> result = new Container<T>(new DimensionsView<T>(ElementType.get((ParameterizedType) typeInfo.getType()),
                false, dimension1, dimension2)) {
        };
        for (int row = data.length - 1; row >= 0; row--) {
            T[] bData = data[row];
            for (int column = bData.length - 1; column >= 0; column--)
                result.set(row, column, bData[column]);
        }
        return result;
    }

    /**
     * Create a new three-dimensional Container that contains the data from an array. Will not set native controlled.
     *
     * @param typeInfo A TypeInfo object that represents the Container extension for this data.
     *
     * @param dimension1 The size of the primary dimension for this data.
     *
     * @param dimension2 The size of the secondary dimension for this data.
     *
     * @param dimension3 The size of the tertiary dimension for this data.
     *
     * @param data A multidimensional array to read data from.
     */
    public static <T extends ContainerElement> Container<T> fromPartialData(TypeInfo<Container<T>> typeInfo,
                                                                            int dimension1, int dimension2, int dimension3,
                                                                            T[][][] data) {
        assert typeInfo != null;
        assert dimension1 >= 0 : "dimension1 < 0";
        assert dimension2 >= 0 : "dimension2 < 0";
        assert dimension3 >= 0 : "dimension3 < 0";
        assert data != null : "data == null";
        assert data.length <= dimension1 : data.length + " > " + dimension1;
        assert Arrays.stream(data).allMatch(dimension2Data ->
                dimension2Data != null && dimension2Data.length <= dimension2
                        && Arrays.stream(dimension2Data).allMatch(dimension3Data ->
                                dimension3Data != null && dimension3Data.length <= dimension3
                        )
        ) : "Invalid data.";

        @SuppressWarnings("unchecked")
        Container<T> result = new Container<T>(new DimensionsView<T>(ElementType.get((ParameterizedType) typeInfo.getType()),
                false, dimension1, dimension2, dimension3)) {
        };
        for (int row = data.length - 1; row >= 0; row--) {
            T[][] bData = data[row];
            for (int column = bData.length - 1; column >= 0; column--) {
                T[] cData = bData[column];
                for (int depth = cData.length - 1; depth >= 0; depth--)
                    result.set(row, column, depth, cData[depth]);
            }
        }
        return result;
    }

    /**
     * Create a new Container that is wrapped around some existing data. If the element types are the same, this is a
     * shortcut that does not create a new Container, but instead returns the same {@code data} object.
     *
     * @param typeInfo A TypeInfo object that represents the Container extension for this data.
     *
     * @param data     The existing data.
     */
    public static <T extends ContainerElement> Container<T> from(TypeInfo<Container<T>> typeInfo, AbstractData data) {
        assert typeInfo != null;
        if (data == null)
            return null;
        ElementType targetElementType = ElementType.get((ParameterizedType) typeInfo.getType());

        // Check if it is the exact same type.
        if (data instanceof Container) {
            ElementType sourceElementType = ((Container<?>) data).impl.getElementType();
            if (targetElementType.equals(sourceElementType))
                return (Container) data;
        }

        // Create a new container.
        return new Container<T>(targetElementType,
                data.toNative()) {
        };
    }

    /**
     * Create a new Container that uses the memory from an existing native Container.
     *
     * @param typeInfo A TypeInfo object that represents the Container extension for this data.
     *
     * @param address The address of the existing Container.
     */
    public static <T extends ContainerElement> Container<T> from(TypeInfo<Container<T>> typeInfo, long address) {
        assert typeInfo != null;

        // Address zero stands for a null container.
        return address == 0 ? null
                : new Container<T>(ElementType.get((ParameterizedType) typeInfo.getType()),
                new NativePointer(address)) {
        };
    }

    @Override
    public int size() {
        return impl.size();
    }

    @Override
    public int offset() {
        return impl.offset();
    }

    /**
     * Returns the element at the specified position in this Container.
     *
     * @param index The index of the element to be returned. Can be negative. If offset() != 0, then the minimum index
     *              will be zero minus the offset.
     * @return The element at the specified position in this Container.
     */
    public T get(int index) {
        return impl.get(this, index);
    }

    /**
     * Replaces the element at the specified position in this Container with the specified element.
     *
     * @param index   The index of the element to be replaced. Can be negative. If offset() != 0, then the minimum index
     *                will be zero minus the offset.
     *
     * @param element Element to be stored at the specified position.
     *
     * @return The stored element.
     */
    public T set(int index, T element) {
        return impl.set(this, index, element);
    }

    @Override
    public Container<T> shift(int... offsets) {
        assert offsets != null;
        // Pass one flat offset, or one offset per dimension of a multidimensional container, which
        // is flattened.
        assert offsets.length == 1 ||
                (impl instanceof DimensionsView && offsets.length == ((DimensionsView<?>) impl).dimensions.length);
        int offset = offsets.length == 1 ? offsets[0] : ((DimensionsView<?>) impl).calculateIndex(offsets);
        // A zero offset returns this container, not a view.
        return offset == 0 ? this : impl.shift(this, offset);
    }

    @Override
    public Container<T> resize(int newSize) {
        assert newSize >= 0 : newSize + " < 0";
        // Afterwards the data is in Java memory, because the resize implementations install Java
        // data.
        impl.resize(this, newSize);
        // An empty container is returned as null.
        return newSize == 0 ? null : this;
    }

    /**
     * Get the dimensions of this container.
     *
     * @return A copy of the dimensions of this container, or an array with the size for a one-dimensional container.
     */
    public int[] getDimensions() {
        if (impl instanceof DimensionsView) {
            int[] dimensions = ((DimensionsView<?>) impl).dimensions;
            // A copy, so callers cannot change the view's dimensions.
            return Arrays.copyOf(dimensions, dimensions.length);
        } else
            return new int[] { size() };
    }

    /**
     * Shortcut for {@code get(0)}.
     */
    public T get() {
        return impl.get(this, 0);
    }

    /**
     * Returns the element at the specified position in this Container.
     * This is for multi-dimension containers.
     *
     * @param dimensions The index of the element, including index from all dimensions, to be returned.
     * @return The element at the specified position in this Container.
     */
    public T get(int... dimensions) {
        // Only multidimensional containers accept this. A single int argument resolves to get(int)
        // instead.
        if (impl instanceof DimensionsView) {
            DimensionsView<T> dv = (DimensionsView<T>) impl;
            // The index is flattened and read from the backing container directly.
            return dv.origContainer.get(dv.calculateIndex(dimensions));
        } else
            throw new IllegalArgumentException("Not a multidimensional container.");
    }

    /**
     * Shortcut for {@code set(0, element)}.
     *
     * @param element Element to be stored at the specified position.
     *
     * @return The stored element.
     */
    public T set(T element) {
        return impl.set(this, 0, element);
    }

    /**
     * Equivalent to {@code set(new int [] { dimension1, dimension2 }, element)}.
     *
     * @param dimension1 Index for the first dimension.
     *
     * @param dimension2 Index for the second dimension.
     *
     * @param element Element to be stored at the specified position.
     *
     * @return The stored element.
     */
    public T set(int dimension1, int dimension2, T element) {
        return set(new int[] { dimension1, dimension2 }, element);
    }

    /**
     * Equivalent to {@code set(new int [] { dimension1, dimension2, dimension3 }, element)}.
     *
     * @param dimension1 Index for the first dimension.
     *
     * @param dimension2 Index for the second dimension.
     *
     * @param dimension3 Index for the third dimension.
     *
     * @param element Element to be stored at the specified position.
     *
     * @return The stored element.
     */
    public T set(int dimension1, int dimension2, int dimension3, T element) {
        return set(new int[] { dimension1, dimension2, dimension3 }, element);
    }

    /**
     * This is for multi-dimension containers.
     *
     * Replaces the element at the specified position in this Container with the specified element.
     *
     * @param dimensions The index of the element, including index from all dimensions, to be replaced.
     *
     * @param element Element to be stored at the specified position.
     *
     * @return The stored element.
     */
    public T set(int[] dimensions, T element) {
        if (impl instanceof DimensionsView) {
            DimensionsView<T> dv = (DimensionsView<T>) impl;
            // The index is flattened and written to the backing container directly.
            return dv.origContainer.set(dv.calculateIndex(dimensions), element);
        } else
            throw new IllegalArgumentException("Not a multidimensional container.");
    }

    /**
     * Copy data from one container to this one. The result is that the first {@code size} elements in this container
     * will be equivalent to the {@code another}.
     *
     * This function will clone any NativeClasses in the copied data.
     *
     * @param another Container to copy data from.
     *
     * @param size The amount of items to copy from {@code another} to this container.
     *             {@code size} must be less than or equal to the sizes of {@code another} and this container.
     *
     * @return this object.
     */
    public Container<T> copyFrom(Container<T> another, int size) {
        assert size >= 0;
        // another may be null only when nothing is copied.
        assert another != null || size == 0;
        assert another == null
                || another.size() == -1 || size <= another.size();
        assert size() == -1 || size <= size();

        // First read all the data before overwriting data.
        ContainerElement[] copied = new ContainerElement[size];
        for (int i = 0; i < size; i++) {
            copied[i] = another.get(i);

            // Need to make a copy of any NativeClasses.
            if (copied[i] instanceof NativeClass) {
                // NativeClass elements are copied because an element can belong to only one
                // container.
                copied[i] = ((NativeClass) copied[i]).copy();
            }
        }

        // Transfer to this container.
        for (int i = 0; i < size; i++) {
            set(i, (T) copied[i]);
        }

        return this;
    }

    /**
     * Copy data from an array to this Container. The result is that the first {@code size} elements in this
     * container will be equivalent to the source array.
     *
     * This function will clone any NativeClasses in the copied data.
     *
     * @param data An array to read data from.
     *
     * @param size The amount of items to copy from {@code data} to this array.
     *		{@code size} must be less than or equal to the array sizes.
     *
     * @return this object.
     */
    public Container<T> copyFrom(T[] data, int size) {
        assert size >= 0;
        assert data != null || size == 0;
        assert data == null || size <= data.length;
        assert size() == -1 || size <= size();

        for (int i = 0; i < size; i++) {
            T cur = data[i];

            // Need to make a copy of any NativeClasses.
            if (cur instanceof NativeClass) {
                // The copy keeps the array's element from being claimed by this container.
                cur = (T) ((NativeClass) cur).copy();
            }

            set(i, cur);
        }

        return this;
    }

    /**
     * Fills elements in the Container with the specified value, from fromIndex (inclusive) to toIndex (exclusive).
     * NativeClass values are copied for every element.
     *
     * @param fromIndex The index to begin filling (inclusive). Can be negative. If offset() != 0,
     *                  then the minimum index will be zero minus the offset.
     *
     * @param toIndex The index after the last index to fill (exclusive). Must not be less than fromIndex and
     *            not more than size() if size() != -1.
     *
     * @param element Element to be stored at the specified position.
     *
     * @return this object.
     */
    public Container<T> fill(int fromIndex, int toIndex, T element) {
        assert fromIndex <= toIndex;
        assert size() == -1 || toIndex <= size();

        for (int i = fromIndex; i < toIndex; i++) {

            // Need to make a copy of NativeClasses.
            if (element instanceof NativeClass) {
                // A fresh copy is made for every slot, including the first, so the passed element
                // is never stored itself.
                element = (T) ((NativeClass) element).copy();
            }

            set(i, element);
        }
        return this;
    }

    /**
     * Sorts elements in the array in ascending order according to the order induced by the specified Comparator.
     * The amount of sorted elements is {@code toIndex - fromIndex}.
     *
     * @param fromIndex The index to start sorting elements (inclusive). Can be negative. If offset() != 0,
     *                  then the minimum index will be zero minus the offset.
     *
     * @param toIndex The index after the last index to sort (exclusive). Must not be less than fromIndex and
     *            not more than size() if size() != -1.
     *
     * @param c       The comparator to determine the order of the Container.
     *                A null value indicates that the elements' natural ordering should be used.
     *
     * @return this object.
     */
    public Container<T> sort(int fromIndex, int toIndex, Comparator<T> c) {
        assert fromIndex <= toIndex;
        assert size() == -1 || toIndex <= size();

        ContainerElement[] elements = new ContainerElement[toIndex - fromIndex];
        for (int i = fromIndex; i < toIndex; i++)
            elements[i - fromIndex] = get(i);
        // A null comparator means natural ordering, so the elements must then be Comparable.
        Arrays.sort(elements, (Comparator) c);

        // Sorted NativeClass elements are views onto this container's own slots. Their bytes are
        // first gathered into a temporary buffer in sorted order, and only then written back in
        // one copy. Writing slot by slot would overwrite source slots before they are read. The
        // element objects stay bound to their slots, so after the sort the object at index i shows
        // the data that now sits at i.
        if (elements.length > 0 && elements[0] instanceof NativeClass) {
            // Copy the data more efficiently.
            int byteSize = impl.getElementType().byteSize();
            // One temporary slot per sorted element, packed at the element byte size. For example,
            // 4 elements of 12 bytes give a 48-byte buffer, with element i at byte i * 12.
            JavaPointer tmpMemory = new JavaPointer(elements.length * byteSize);
            for (int i = 0, len = elements.length; i < len; i++)
                NativeHelper.MemoryFunctions.memcpy(tmpMemory.share(i * byteSize), ((NativeClass) elements[i]).toNative(), byteSize);
            // toNative() moves this container to native memory if it is still in Java memory. The
            // sorted range then starts at byte fromIndex * byteSize of that memory.
            NativeHelper.MemoryFunctions.memcpy(toNative().share(fromIndex * byteSize), tmpMemory, tmpMemory.size);

        } else {
            // Copy to Java objects.
            for (int i = fromIndex; i < toIndex; i++)
                set(i, (T) elements[i - fromIndex]);
        }

        return this;
    }

    /**
     * Formats the data as {@code [[1, 2], [3, 4]]}. A high level string representation is used for
     * all elements that implement it.
     *
     * @return The formatted data.
     */
    @Override
    public String toString() {
        int size = size();
        if (size == -1) // Size is unknown.
            return "[Unknown Size]";
        else if (size == 0) // Size is 0.
            return "[]";

        int[] dimensions = getDimensions();
        int[] braceLocations = new int[dimensions.length];

        // Get the braceLocations variable.
        braceLocations[dimensions.length - 1] = dimensions[dimensions.length - 1];
        // Number of elements between closings at each level. For dimensions [2, 3] this gives [6,
        // 3], so i = 3 closes one bracket and the output is [[a, b, c], [d, e, f]].
        for (int i = dimensions.length - 2; i >= 0; i--)
            braceLocations[i] = braceLocations[i + 1] * dimensions[i];

        StringBuilder sb = new StringBuilder();
        for (int i = braceLocations.length - 1; i >= 0; i--)
            sb.append("[");

        for (int i = 0; i < size; i++) {
            if (i > 0) {

                // Count the braceLocations to be closed and reopened.
                int braceCount = 0;
                for (int j = braceLocations.length - 1; j >= 0; j--) {
                    // Each level whose block size divides i ends a block there.
                    if (i % braceLocations[j] == 0) braceCount++;
                }

                // Close previous elements and open the next elements.
                for (int j = braceCount; j >= 1; j--)
                    sb.append("]");
                sb.append(", ");
                for (int j = braceCount; j >= 1; j--)
                    sb.append("[");
            }

            // Add the element.
            T t = get(i);
            if (t == null)
                sb.append("null");
            else if (t instanceof MethodRef)
                sb.append(((MethodRef) t).getMethodInfo().toString());
            else
                sb.append(t.toString());
        }

        for (int i = braceLocations.length - 1; i >= 0; i--)
            sb.append("]");

        return sb.toString();
    }

    @Override
    public CootPointer toNative() {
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

    /**
     * Stand-in for a null container, returned by {@link #nnc}. Accessing elements throws a NullPointerException.
     *
     * @param <T> The element type.
     */
    private static final class NullContainer<T extends ContainerElement> extends Container<T> {
        private final TypeInfo<Container<T>> typeInfo;

        NullContainer(TypeInfo<Container<T>> typeInfo) {
            // An empty container without data.
            super(new JavaData<T>(true) {
                @Override
                public ElementType getElementType() {
                    return Container.ElementType.get((ParameterizedType) typeInfo.getType());
                }

                @Override
                public int size() {
                    return 0;
                }

                @Override
                public T get(Container<T> parent, int index) {
                    assert parent != null : "parent == null";
                    assert parent.impl == this : "parent.impl != this";
                    throw new NullPointerException();
                }

                @Override
                public T set(Container<T> parent, int index, T value) {
                    assert parent != null : "parent == null";
                    assert parent.impl == this : "parent.impl != this";
                    throw new NullPointerException();
                }

                @Override
                public Container<T> shift(Container<T> parent, int offset) {
                    throw new NullPointerException();
                }

                @Override
                public void resize(Container<T> parent, int newSize) {
                    assert parent != null : "parent == null";
                    assert parent.impl == this : "parent.impl != this";
                    assert newSize >= 0 : newSize + " < 0";
                    throw new NullPointerException();
                }

                @Override
                public CootPointer toNative(Container<T> parent) {
                    throw new NullPointerException();
                }

                @Override
                public void toNative(Container<T> parent, CootPointer address, boolean copyData) {
                    throw new NullPointerException();
                }

                // The null container has no memory, so the flag is ignored instead of throwing.
                @Override
                public void setNativeControlled(boolean nativeControlled) {

                }
            });
            assert typeInfo != null;
            this.typeInfo = typeInfo;
        }

        @Override
        public Container<T> shift(int... offsets) {
            assert offsets != null;
            assert offsets.length == 1;
            // A shifted null pointer is the offset in bytes.
            return Container.from(typeInfo, offsets[0] * Container.ElementType.get((ParameterizedType) typeInfo.getType()).byteSize());
        }

        @Override
        public Container<T> resize(int newSize) {
            assert newSize >= 0 : newSize + " < 0";
            // Return a new container of the requested size.
            return new Container<T>(Container.ElementType.get((ParameterizedType) typeInfo.getType()).newJavaData(true, newSize)) {
            };
        }

        @Override
        public Container<T> copyFrom(Container<T> another, int size) {
            // Only an empty copy into a null container is allowed, and the result stays null.
            assert size == 0;
            return null;
        }

        @Override
        public Container<T> copyFrom(T[] data, int size) {
            assert size == 0;
            return null;
        }

        @Override
        public void setNativeControlled(boolean nativeControlled) {}
    }

    /**
     * Returns {@code orig}, or a non-null stand-in container if {@code orig} is null.
     *
     * @param typeInfo A TypeInfo object that represents the Container extension for this data.
     *
     * @param orig   The original Container to return if not null.
     *
     * @return A non-null version of {@code orig}.
     */
    public static <T extends ContainerElement> Container<T> nnc(TypeInfo<Container<T>> typeInfo, Container<T> orig) {
        assert typeInfo != null;
        return orig == null ?
                // Return a dummy object so that the user doesn't get a null pointer.
                new NullContainer<T>(typeInfo)
                : orig;
    }
}
