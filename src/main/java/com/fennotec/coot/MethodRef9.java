package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;

/**
 * A method reference that takes nine arguments.
 *
 * @param <R>  The return type.
 * @param <A1> The type of argument 1.
 * @param <A2> The type of argument 2.
 * @param <A3> The type of argument 3.
 * @param <A4> The type of argument 4.
 * @param <A5> The type of argument 5.
 * @param <A6> The type of argument 6.
 * @param <A7> The type of argument 7.
 * @param <A8> The type of argument 8.
 * @param <A9> The type of argument 9.
 */
@FunctionalInterface
public interface MethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9> extends MethodRef {
    /**
     * Call the method.
     *
     * @param a1        Argument 1.
     * @param a2        Argument 2.
     * @param a3        Argument 3.
     * @param a4        Argument 4.
     * @param a5        Argument 5.
     * @param a6        Argument 6.
     * @param a7        Argument 7.
     * @param a8        Argument 8.
     * @param a9        Argument 9.
     * @return The return value of the method.
     */
    R call(A1 a1, A2 a2, A3 a3, A4 a4, A5 a5, A6 a6, A7 a7, A8 a8, A9 a9);

    /**
     * Calls the given method reference with the given arguments.
     *
     * @param a1        Argument 1.
     * @param a2        Argument 2.
     * @param a3        Argument 3.
     * @param a4        Argument 4.
     * @param a5        Argument 5.
     * @param a6        Argument 6.
     * @param a7        Argument 7.
     * @param a8        Argument 8.
     * @param a9        Argument 9.
     * @param methodRef The method reference to be evaluated.
     * @return The return value of the method.
     */
    static <R, A1, A2, A3, A4, A5, A6, A7, A8, A9> R eval(A1 a1, A2 a2, A3 a3, A4 a4, A5 a5, A6 a6, A7 a7, A8 a8, A9 a9,
                                                  MethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9> methodRef) {
        // Adds nothing to call. A null methodRef throws NullPointerException here.
        return methodRef.call(a1, a2, a3, a4, a5, a6, a7, a8, a9);
    }

    /**
     * Wraps the given data as a {@link MethodRef9}: method references are cast to the requested type, other data
     * is called through its native pointer.
     *
     * @param typeInfo The type of the method reference to create.
     * @param data     The data to wrap, may be null.
     * @param <R>      The return type of the method.
     * @return The wrapped method reference, or null if data is null.
     */
    static <R, A1, A2, A3, A4, A5, A6, A7, A8, A9> MethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9> from(TypeInfo<MethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9>> typeInfo, AbstractData data) {
        // The assert runs only with -ea. Without it, a null typeInfo fails at getType() with
        // NullPointerException.
        assert typeInfo != null;
        // Null data maps to null rather than to a wrapper.
        if (data == null) return null;
        // typeInfo must describe a parameterized type; a raw MethodRef9 type throws
        // ClassCastException here.
        ParameterizedType type = (ParameterizedType) typeInfo.getType();
        // An existing method reference, of any arity, is adapted to the requested type without a
        // native round trip. Any other data is called through the pointer from its toNative().
        return data instanceof MethodRef
                ? CastedMethodRef9.get((MethodRef) data, type)
                : NativeMethodRef9.get(data.toNative(), type);
    }

    /**
     * Wraps the native function at the given address as a {@link MethodRef9}.
     *
     * @param typeInfo The type of the method reference to create.
     * @param address  The address of the native function, may be 0.
     * @param <R>      The return type of the method.
     * @return The wrapped method reference, or null if address is 0.
     */
    static <R, A1, A2, A3, A4, A5, A6, A7, A8, A9> MethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9> from(TypeInfo<MethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9>> typeInfo, long address) {
        assert typeInfo != null;
        // Address 0 is a null function pointer, so null is returned instead of a wrapper.
        if (address == 0L) return null;
        ParameterizedType type = (ParameterizedType) typeInfo.getType();
        // The address is wrapped as it stands; nothing here checks that it points to a function.
        return NativeMethodRef9.get(new AbstractContainer.NativePointer(address), type);
    }
}
