package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;

/**
 * Ссылка на метод с 7 аргументами, не возвращающий значение.
 * @param <A1> Тип аргумента #1.
 * @param <A2> Тип аргумента #2.
 * @param <A3> Тип аргумента #3.
 * @param <A4> Тип аргумента #4.
 * @param <A5> Тип аргумента #5.
 * @param <A6> Тип аргумента #6.
 * @param <A7> Тип аргумента #7.
 */
@FunctionalInterface
public interface VoidMethodRef7<A1, A2, A3, A4, A5, A6, A7> extends MethodRef {
    /**
     * Выполняет метод по ссылке.
     * @param arg1 Аргумент #1.
     * @param arg2 Аргумент #2.
     * @param arg3 Аргумент #3.
     * @param arg4 Аргумент #4.
     * @param arg5 Аргумент #5.
     * @param arg6 Аргумент #6.
     * @param arg7 Аргумент #7.
     */
    void call(
        A1 arg1,
        A2 arg2,
        A3 arg3,
        A4 arg4,
        A5 arg5,
        A6 arg6,
        A7 arg7);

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
     */
    static <A1, A2, A3, A4, A5, A6, A7> VoidMethodRef7<A1, A2, A3, A4, A5, A6, A7> from(
            final TypeInfo<VoidMethodRef7<A1, A2, A3, A4, A5, A6, A7>> type,
            final AbstractData from) {
        // Checked only with assertions enabled. With them off, a null type slips through and fails
        // at getType, unless from is null.
        assert type != null;
        // Null data returns null before type is read.
        if (from == null) {
            return null;
        }

        // The cast throws ClassCastException when type is not a parameterized type.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // Data that already is a MethodRef is wrapped directly. Everything else is first turned
        // into native form by toNative.
        if (from instanceof MethodRef) {
            return CastedVoidMethodRef7.get((MethodRef) from, paramType);
        } else {
            return NativeVoidMethodRef7.get(from.toNative(), paramType);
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
     */
    static <A1, A2, A3, A4, A5, A6, A7> VoidMethodRef7<A1, A2, A3, A4, A5, A6, A7> from(
            final TypeInfo<VoidMethodRef7<A1, A2, A3, A4, A5, A6, A7>> type,
            final long from) {
        assert type != null;
        // Zero is the null pointer, so the result is null.
        if (from == 0) {
            return null;
        }

        // Same rule as above: type must be parameterized, or the cast throws.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // Any nonzero address is wrapped without further checks.
        return NativeVoidMethodRef7.get(new AbstractContainer.NativePointer(from), paramType);
    }
}
