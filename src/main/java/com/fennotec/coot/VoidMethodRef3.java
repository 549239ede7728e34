package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;

/**
 * Ссылка на метод с 3 аргументами, не возвращающий значение.
 * @param <A1> Тип аргумента #1.
 * @param <A2> Тип аргумента #2.
 * @param <A3> Тип аргумента #3.
 */
@FunctionalInterface
public interface VoidMethodRef3<A1, A2, A3> extends MethodRef {
    /**
     * Выполняет метод по ссылке.
     * @param arg1 Аргумент #1.
     * @param arg2 Аргумент #2.
     * @param arg3 Аргумент #3.
     */
    void call(
        A1 arg1,
        A2 arg2,
        A3 arg3);

    /**
     * Преобразует данные ссылки на метод C++ в ссылку на метод Java.
     * @param type Тип ссылки на метод.
     * @param from Нативые данные ссылки на метод C++.
     * @return Java объект ссылки на метод.
     * @param <A1> Тип аргумента #1.
     * @param <A2> Тип аргумента #2.
     * @param <A3> Тип аргумента #3.
     */
    static <A1, A2, A3> VoidMethodRef3<A1, A2, A3> from(
            final TypeInfo<VoidMethodRef3<A1, A2, A3>> type,
            final AbstractData from) {
        // Only checked when assertions are enabled. Without them a null type fails later, at
        // getType.
        assert type != null;
        // Returns null for null data before type is touched, so a null type goes unnoticed here.
        if (from == null) {
            return null;
        }

        // The cast throws ClassCastException when type is not parameterized.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // A MethodRef is wrapped directly; any other data is first converted by toNative.
        if (from instanceof MethodRef) {
            return CastedVoidMethodRef3.get((MethodRef) from, paramType);
        } else {
            return NativeVoidMethodRef3.get(from.toNative(), paramType);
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
     */
    static <A1, A2, A3> VoidMethodRef3<A1, A2, A3> from(
            final TypeInfo<VoidMethodRef3<A1, A2, A3>> type,
            final long from) {
        assert type != null;
        // Zero is treated as the null pointer, so the result is null.
        if (from == 0) {
            return null;
        }

        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // Any nonzero value is wrapped as an address without further checks.
        return NativeVoidMethodRef3.get(new AbstractContainer.NativePointer(from), paramType);
    }
}
