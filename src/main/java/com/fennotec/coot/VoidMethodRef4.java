package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;

/**
 * Ссылка на метод с 4 аргументами, не возвращающий значение.
 * @param <A1> Тип аргумента #1.
 * @param <A2> Тип аргумента #2.
 * @param <A3> Тип аргумента #3.
 * @param <A4> Тип аргумента #4.
 */
@FunctionalInterface
public interface VoidMethodRef4<A1, A2, A3, A4> extends MethodRef {
    /**
     * Выполняет метод по ссылке.
     * @param arg1 Аргумент #1.
     * @param arg2 Аргумент #2.
     * @param arg3 Аргумент #3.
     * @param arg4 Аргумент #4.
     */
    void call(
        A1 arg1,
        A2 arg2,
        A3 arg3,
        A4 arg4);

    /**
     * Преобразует данные ссылки на метод C++ в ссылку на метод Java.
     * @param type Тип ссылки на метод.
     * @param from Нативые данные ссылки на метод C++.
     * @return Java объект ссылки на метод.
     * @param <A1> Тип аргумента #1.
     * @param <A2> Тип аргумента #2.
     * @param <A3> Тип аргумента #3.
     * @param <A4> Тип аргумента #4.
     */
    static <A1, A2, A3, A4> VoidMethodRef4<A1, A2, A3, A4> from(
            final TypeInfo<VoidMethodRef4<A1, A2, A3, A4>> type,
            final AbstractData from) {
        // Only enforced when assertions are enabled. With them off, a null type fails at getType
        // unless from is null.
        assert type != null;
        // No data means no reference, and the result is null.
        if (from == null) {
            return null;
        }

        // The cast throws ClassCastException if type does not carry type arguments.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // Order matters here: a MethodRef is kept as one, and only other data is converted with
        // toNative.
        if (from instanceof MethodRef) {
            return CastedVoidMethodRef4.get((MethodRef) from, paramType);
        } else {
            return NativeVoidMethodRef4.get(from.toNative(), paramType);
        }
    }

    /**
     * Преобразует данные ссылки на метод C++ в ссылку на метод Java.
     * @param type Тип ссылки на метод.
     * @param from Ссылка в нативном виде.
     * @return Java объект ссылки на метод.
     * @param <A1> Тип аргумента #1.
     * @param <A2> Тип аргумента #2.
     * @param <A3> Тип аргумента #3.
     * @param <A4> Тип аргумента #4.
     */
    static <A1, A2, A3, A4> VoidMethodRef4<A1, A2, A3, A4> from(
            final TypeInfo<VoidMethodRef4<A1, A2, A3, A4>> type,
            final long from) {
        assert type != null;
        // A zero address gives null instead of a wrapper around it.
        if (from == 0) {
            return null;
        }

        // Same cast rule as in the other overload: type must be parameterized.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // Any nonzero address is wrapped without further checks.
        return NativeVoidMethodRef4.get(new AbstractContainer.NativePointer(from), paramType);
    }
}
