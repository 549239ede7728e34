package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;

/**
 * Ссылка на метод с 9 аргументами, не возвращающий значение.
 * @param <A1> Тип аргумента #1.
 * @param <A2> Тип аргумента #2.
 * @param <A3> Тип аргумента #3.
 * @param <A4> Тип аргумента #4.
 * @param <A5> Тип аргумента #5.
 * @param <A6> Тип аргумента #6.
 * @param <A7> Тип аргумента #7.
 * @param <A8> Тип аргумента #8.
 * @param <A9> Тип аргумента #9.
 */
@FunctionalInterface
public interface VoidMethodRef9<A1, A2, A3, A4, A5, A6, A7, A8, A9> extends MethodRef {
    /**
     * Выполняет метод по ссылке.
     * @param arg1 Аргумент #1.
     * @param arg2 Аргумент #2.
     * @param arg3 Аргумент #3.
     * @param arg4 Аргумент #4.
     * @param arg5 Аргумент #5.
     * @param arg6 Аргумент #6.
     * @param arg7 Аргумент #7.
     * @param arg8 Аргумент #8.
     * @param arg9 Аргумент #9.
     */
    void call(
        A1 arg1,
        A2 arg2,
        A3 arg3,
        A4 arg4,
        A5 arg5,
        A6 arg6,
        A7 arg7,
        A8 arg8,
        A9 arg9);

    /**
     * Преобразует данные ссылки на метод C++ в ссылку на метод Java.
     * @param type Тип ссылки на метод.
     * @param from Нативые данные ссылки на метод C++.
     * @return Java объект ссылки на метод.
     * @param <A1> Тип аргумента #1.
     * @param <A2> Тип аргумента #2.
     * @param <A3> Тип аргумента #3.
     * @param <A4> Тип аргумента #4.
     * @param <A5> Тип аргумента #5.
     * @param <A6> Тип аргумента #6.
     * @param <A7> Тип аргумента #7.
     * @param <A8> Тип аргумента #8.
     * @param <A9> Тип аргумента #9.
     */
    static <A1, A2, A3, A4, A5, A6, A7, A8, A9> VoidMethodRef9<A1, A2, A3, A4, A5, A6, A7, A8, A9> from(
            final TypeInfo<VoidMethodRef9<A1, A2, A3, A4, A5, A6, A7, A8, A9>> type,
            final AbstractData from) {
        // Checked only when assertions are enabled. With them off, a null type fails later at
        // getType, unless from is null.
        assert type != null;
        // Null data maps to null, and type is not read on this path.
        if (from == null) {
            return null;
        }

        // The cast throws ClassCastException if type is a raw class or any other non-parameterized
        // type.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // A MethodRef is wrapped directly, without a native round trip. Only other data is
        // converted by toNative.
        if (from instanceof MethodRef) {
            return CastedVoidMethodRef9.get((MethodRef) from, paramType);
        } else {
            return NativeVoidMethodRef9.get(from.toNative(), paramType);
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
     * @param <A5> Тип аргумента #5.
     * @param <A6> Тип аргумента #6.
     * @param <A7> Тип аргумента #7.
     * @param <A8> Тип аргумента #8.
     * @param <A9> Тип аргумента #9.
     */
    static <A1, A2, A3, A4, A5, A6, A7, A8, A9> VoidMethodRef9<A1, A2, A3, A4, A5, A6, A7, A8, A9> from(
            final TypeInfo<VoidMethodRef9<A1, A2, A3, A4, A5, A6, A7, A8, A9>> type,
            final long from) {
        assert type != null;
        // Zero is the null pointer, so the result is null.
        if (from == 0) {
            return null;
        }

        // The cast throws the same way as above if type is not parameterized.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // Any nonzero address is wrapped without checks.
        return NativeVoidMethodRef9.get(new AbstractContainer.NativePointer(from), paramType);
    }
}
