package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;

/**
 * Ссылка на метод с 6 аргументами, не возвращающий значение.
 * @param <A1> Тип аргумента #1.
 * @param <A2> Тип аргумента #2.
 * @param <A3> Тип аргумента #3.
 * @param <A4> Тип аргумента #4.
 * @param <A5> Тип аргумента #5.
 * @param <A6> Тип аргумента #6.
 */
@FunctionalInterface
public interface VoidMethodRef6<A1, A2, A3, A4, A5, A6> extends MethodRef {
    /**
     * Выполняет метод по ссылке.
     * @param arg1 Аргумент #1.
     * @param arg2 Аргумент #2.
     * @param arg3 Аргумент #3.
     * @param arg4 Аргумент #4.
     * @param arg5 Аргумент #5.
     * @param arg6 Аргумент #6.
     */
    void call(
        A1 arg1,
        A2 arg2,
        A3 arg3,
        A4 arg4,
        A5 arg5,
        A6 arg6);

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
     */
    static <A1, A2, A3, A4, A5, A6> VoidMethodRef6<A1, A2, A3, A4, A5, A6> from(
            final TypeInfo<VoidMethodRef6<A1, A2, A3, A4, A5, A6>> type,
            final AbstractData from) {
        // Only enforced when assertions are on. Otherwise a null type fails at getType below, but
        // passes when from is null.
        assert type != null;
        // Null data means no reference, so the result is null.
        if (from == null) {
            return null;
        }

        // Throws ClassCastException if type does not describe a parameterized type, such as a raw
        // class.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // This check must stay before toNative: a MethodRef is wrapped directly, and only other
        // data is converted.
        if (from instanceof MethodRef) {
            return CastedVoidMethodRef6.get((MethodRef) from, paramType);
        } else {
            return NativeVoidMethodRef6.get(from.toNative(), paramType);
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
     */
    static <A1, A2, A3, A4, A5, A6> VoidMethodRef6<A1, A2, A3, A4, A5, A6> from(
            final TypeInfo<VoidMethodRef6<A1, A2, A3, A4, A5, A6>> type,
            final long from) {
        assert type != null;
        // A zero address gives null.
        if (from == 0) {
            return null;
        }

        // The cast fails here too if type is not parameterized.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // Any nonzero value is taken as an address and wrapped without checks.
        return NativeVoidMethodRef6.get(new AbstractContainer.NativePointer(from), paramType);
    }
}
