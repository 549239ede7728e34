package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;

/**
 * A method reference that takes three arguments.
 *
 * @param <R>  The return type.
 * @param <A1> The type of argument 1.
 * @param <A2> The type of argument 2.
 * @param <A3> The type of argument 3.
 */
@FunctionalInterface
public interface MethodRef3<R, A1, A2, A3> extends MethodRef {
    /**
     * Call the method.
     *
     * @param a1 Argument 1.
     * @param a2 Argument 2.
     * @param a3 Argument 3.
     * @return The return value of the method.
     */
    R call(A1 a1, A2 a2, A3 a3);

    /**
     * Calls the given method reference with the given arguments.
     *
     * @param a1        Argument 1.
     * @param a2        Argument 2.
     * @param a3        Argument 3.
     * @param methodRef The method reference to be evaluated.
     * @return The return value of the method.
     */
    static <R, A1, A2, A3> R eval(A1 a1, A2 a2, A3 a3, MethodRef3<R, A1, A2, A3> methodRef) {
        // A null methodRef throws NullPointerException here.
        return methodRef.call(a1, a2, a3);
    }

    /**
     * Wraps the given data as a {@link MethodRef3}: method references are cast to the requested type, other data
     * is called through its native pointer.
     *
     * @param typeInfo The type of the method reference to create.
     * @param data     The data to wrap, may be null.
     * @param <R>      The return type of the method.
     * @return The wrapped method reference, or null if data is null.
     */
    static <R, A1, A2, A3> MethodRef3<R, A1, A2, A3> from(TypeInfo<MethodRef3<R, A1, A2, A3>> typeInfo, AbstractData data) {
        // The assert runs only with -ea. Without it, a null typeInfo fails at getType() with
        // NullPointerException.
        assert typeInfo != null;
        // Null data maps to null rather than to a wrapper.
        if (data == null) return null;
        // typeInfo must describe a parameterized type; a raw type throws ClassCastException.
        ParameterizedType type = (ParameterizedType) typeInfo.getType();
        // An existing method reference is adapted without a native round trip. Other data is
        // called through its native pointer.
        return data instanceof MethodRef
                ? CastedMethodRef3.get((MethodRef) data, type)
                : NativeMethodRef3.get(data.toNative(), type);
    }

    /**
     * Wraps the native function at the given address as a {@link MethodRef3}.
     *
     * @param typeInfo The type of the method reference to create.
     * @param address  The address of the native function, may be 0.
     * @param <R>      The return type of the method.
     * @return The wrapped method reference, or null if address is 0.
     */
    static <R, A1, A2, A3> MethodRef3<R, A1, A2, A3> from(TypeInfo<MethodRef3<R, A1, A2, A3>> typeInfo, long address) {
        assert typeInfo != null;
        // Address 0 is a null function pointer, so no wrapper is made.
        if (address == 0L) return null;
        ParameterizedType type = (ParameterizedType) typeInfo.getType();
        return NativeMethodRef3.get(new AbstractContainer.NativePointer(address), type);
    }
}
