package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;

/**
 * Ссылка на метод с 10 аргументами, не возвращающий значение.
 * @param <A1> Тип аргумента #1.
 * @param <A2> Тип аргумента #2.
 * @param <A3> Тип аргумента #3.
 * @param <A4> Тип аргумента #4.
 * @param <A5> Тип аргумента #5.
 * @param <A6> Тип аргумента #6.
 * @param <A7> Тип аргумента #7.
 * @param <A8> Тип аргумента #8.
 * @param <A9> Тип аргумента #9.
 * @param <A10> Тип аргумента #10.
 */
@FunctionalInterface
public interface VoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10> extends MethodRef {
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
     * @param arg10 Аргумент #10.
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
        A9 arg9,
        A10 arg10);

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
     * @param <A10> Тип аргумента #10.
     */
    static <A1, A2, A3, A4, A5, A6, A7, A8, A9, A10> VoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10> from(
            final TypeInfo<VoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10>> type,
            final AbstractData from) {
        // Only enforced with assertions on. Otherwise a null type fails at getType below, but it
        // goes unnoticed when from is null.
        assert type != null;
        // Null data means no reference, so the result is null, not a wrapper.
        if (from == null) {
            return null;
        }

        // Throws ClassCastException unless type describes a parameterized type. For
        // VoidMethodRef10 with its ten arguments, getActualTypeArguments lists them in order A1 to
        // A10.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // Keep this check before toNative: an existing MethodRef is wrapped as it is, and only
        // other data is converted.
        if (from instanceof MethodRef) {
            return CastedVoidMethodRef10.get((MethodRef) from, paramType);
        } else {
            return NativeVoidMethodRef10.get(from.toNative(), paramType);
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
     * @param <A10> Тип аргумента #10.
     */
    static <A1, A2, A3, A4, A5, A6, A7, A8, A9, A10> VoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10> from(
            final TypeInfo<VoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10>> type,
            final long from) {
        assert type != null;
        // A zero address stands for no reference and yields null.
        if (from == 0) {
            return null;
        }

        // Same cast rule as in the overload above: a non-parameterized type throws
        // ClassCastException.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // Any nonzero value is wrapped as an address without further checks.
        return NativeVoidMethodRef10.get(new AbstractContainer.NativePointer(from), paramType);
    }
}
