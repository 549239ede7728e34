package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;

/**
 * Ссылка на метод с 8 аргументами, не возвращающий значение.
 * @param <A1> Тип аргумента #1.
 * @param <A2> Тип аргумента #2.
 * @param <A3> Тип аргумента #3.
 * @param <A4> Тип аргумента #4.
 * @param <A5> Тип аргумента #5.
 * @param <A6> Тип аргумента #6.
 * @param <A7> Тип аргумента #7.
 * @param <A8> Тип аргумента #8.
 */
@FunctionalInterface
public interface VoidMethodRef8<A1, A2, A3, A4, A5, A6, A7, A8> extends MethodRef {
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
     */
    void call(
        A1 arg1,
        A2 arg2,
        A3 arg3,
        A4 arg4,
        A5 arg5,
        A6 arg6,
        A7 arg7,
        A8 arg8);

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
     */
    static <A1, A2, A3, A4, A5, A6, A7, A8> VoidMethodRef8<A1, A2, A3, A4, A5, A6, A7, A8> from(
            final TypeInfo<VoidMethodRef8<A1, A2, A3, A4, A5, A6, A7, A8>> type,
            final AbstractData from) {
        // Only enforced when assertions are on. Otherwise a null type fails at getType, but only
        // when from is not null.
        assert type != null;
        // Null data stands for no reference and gives null, not a wrapper.
        if (from == null) {
            return null;
        }

        // Throws ClassCastException if type does not describe a parameterized type, for example a
        // raw class.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // This check comes before toNative, so an existing MethodRef is wrapped as it is and not
        // converted.
        if (from instanceof MethodRef) {
            return CastedVoidMethodRef8.get((MethodRef) from, paramType);
        } else {
            return NativeVoidMethodRef8.get(from.toNative(), paramType);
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
     */
    static <A1, A2, A3, A4, A5, A6, A7, A8> VoidMethodRef8<A1, A2, A3, A4, A5, A6, A7, A8> from(
            final TypeInfo<VoidMethodRef8<A1, A2, A3, A4, A5, A6, A7, A8>> type,
            final long from) {
        assert type != null;
        // A zero address means no reference, and the result is null.
        if (from == 0) {
            return null;
        }

        // The cast has the same requirement as in the overload above.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // Every nonzero value is wrapped as an address unchecked.
        return NativeVoidMethodRef8.get(new AbstractContainer.NativePointer(from), paramType);
    }
}
