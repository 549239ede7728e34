package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;

/**
 * A method reference that takes no arguments.
 *
 * @param <R> The return type.
 */
@FunctionalInterface
public interface MethodRef0<R> extends MethodRef {
    /**
     * Call the method.
     *
     * @return The return value of the method.
     */
    R call();

    /**
     * Calls the given method reference.
     *
     * @param methodRef The method reference to be evaluated.
     * @return The return value of the method.
     */
    static <R> R eval(MethodRef0<R> methodRef) {
        // A null methodRef throws NullPointerException here.
        return methodRef.call();
    }

    /**
     * Wraps the given data as a {@link MethodRef0}: method references are cast to the requested type, other data
     * is called through its native pointer.
     *
     * @param typeInfo The type of the method reference to create.
     * @param data     The data to wrap, may be null.
     * @param <R>      The return type of the method.
     * @return The wrapped method reference, or null if data is null.
     */
    static <R> MethodRef0<R> from(TypeInfo<MethodRef0<R>> typeInfo, AbstractData data) {
        assert typeInfo != null;
        // Null data maps to null rather than to a wrapper.
        if (data == null) return null;
        // typeInfo must describe a parameterized type; a raw type throws ClassCastException.
        ParameterizedType type = (ParameterizedType) typeInfo.getType();
        // An existing method reference is adapted without a native round trip. Other data is
        // called through its native pointer.
        return data instanceof MethodRef
                ? CastedMethodRef0.get((MethodRef) data, type)
                : NativeMethodRef0.get(data.toNative(), type);
    }

    /**
     * Wraps the native function at the given address as a {@link MethodRef0}.
     *
     * @param typeInfo The type of the method reference to create.
     * @param address  The address of the native function, may be 0.
     * @param <R>      The return type of the method.
     * @return The wrapped method reference, or null if address is 0.
     */
    static <R> MethodRef0<R> from(TypeInfo<MethodRef0<R>> typeInfo, long address) {
        assert typeInfo != null;
        // Address 0 is a null function pointer, so no wrapper is made.
        if (address == 0L) return null;
        ParameterizedType type = (ParameterizedType) typeInfo.getType();
        return NativeMethodRef0.get(new AbstractContainer.NativePointer(address), type);
    }
}
