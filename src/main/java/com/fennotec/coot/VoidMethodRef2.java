package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;

/**
 * Ссылка на метод с двумя аргументами, не возвращающий значение.
 * @param <A1> Тип аргумента #1.
 * @param <A2> Тип аргумента #2.
 */
@FunctionalInterface
public interface VoidMethodRef2<A1, A2> extends MethodRef {
    /**
     * Выполняет метод по ссылке.
     * @param arg1 Аргумент #1.
     * @param arg2 Аргумент #2.
     */
    void call(
        A1 arg1,
        A2 arg2);

    /**
     * Преобразует данные ссылки на метод C++ в ссылку на метод Java.
     * @param type Тип ссылки на метод.
     * @param from Нативые данные ссылки на метод C++.
     * @return Java объект ссылки на метод.
     * @param <A1> Тип аргумента #1.
     * @param <A2> Тип аргумента #2.
     */
    static <A1, A2> VoidMethodRef2<A1, A2> from(final TypeInfo<VoidMethodRef2<A1, A2>> type, final AbstractData from) {
        // Only enforced with assertions on. A null type with null data still returns null without
        // error.
        assert type != null;
        // Null data means no reference, so the result is null rather than an empty wrapper.
        if (from == null) {
            return null;
        }

        // Throws ClassCastException if type does not describe a parameterized type, for example a
        // raw class.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // This check must stay before toNative, so an existing MethodRef is kept as one.
        if (from instanceof MethodRef) {
            return CastedVoidMethodRef2.get((MethodRef) from, paramType);
        } else {
            return NativeVoidMethodRef2.get(from.toNative(), paramType);
        }
    }

    /**
     * Преобразует данные ссылки на метод C++ в ссылку на метод Java.
     * @param type Тип ссылки на метод.
     * @param from Ссылка в нативном виде.
     * @return Java объект ссылки на метод.
     * @param <A1> Тип аргумента #1.
     * @param <A2> Тип аргумента #2.
     */
    static <A1, A2> VoidMethodRef2<A1, A2> from(final TypeInfo<VoidMethodRef2<A1, A2>> type, final long from) {
        assert type != null;
        // A zero address stands for no reference and gives null.
        if (from == 0) {
            return null;
        }

        // The cast fails the same way as in the other overload when the type is not parameterized.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        return NativeVoidMethodRef2.get(new AbstractContainer.NativePointer(from), paramType);
    }
}
