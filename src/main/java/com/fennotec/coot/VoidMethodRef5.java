package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;

/**
 * Ссылка на метод с 5 аргументами, не возвращающий значение.
 * @param <A1> Тип аргумента #1.
 * @param <A2> Тип аргумента #2.
 * @param <A3> Тип аргумента #3.
 * @param <A4> Тип аргумента #4.
 * @param <A5> Тип аргумента #5.
 */
@FunctionalInterface
public interface VoidMethodRef5<A1, A2, A3, A4, A5> extends MethodRef {
    /**
     * Выполняет метод по ссылке.
     * @param arg1 Аргумент #1.
     * @param arg2 Аргумент #2.
     * @param arg3 Аргумент #3.
     * @param arg4 Аргумент #4.
     * @param arg5 Аргумент #5.
     */
    void call(
        A1 arg1,
        A2 arg2,
        A3 arg3,
        A4 arg4,
        A5 arg5);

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
     */
    static <A1, A2, A3, A4, A5> VoidMethodRef5<A1, A2, A3, A4, A5> from(
            final TypeInfo<VoidMethodRef5<A1, A2, A3, A4, A5>> type,
            final AbstractData from) {
        // Checked only with assertions on; otherwise a null type reaches getType and fails there,
        // unless from is null.
        assert type != null;
        // Null data yields null, and type is not read in that case.
        if (from == null) {
            return null;
        }

        // The cast throws ClassCastException if type is not a parameterized type.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // A MethodRef is wrapped as it is; only other data goes through toNative.
        if (from instanceof MethodRef) {
            return CastedVoidMethodRef5.get((MethodRef) from, paramType);
        } else {
            return NativeVoidMethodRef5.get(from.toNative(), paramType);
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
     */
    static <A1, A2, A3, A4, A5> VoidMethodRef5<A1, A2, A3, A4, A5> from(
            final TypeInfo<VoidMethodRef5<A1, A2, A3, A4, A5>> type,
            final long from) {
        assert type != null;
        // Zero is the null pointer. It maps to null, never to a wrapper.
        if (from == 0) {
            return null;
        }

        // The same cast rule applies as in the overload above.
        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // Every nonzero address is wrapped unchecked.
        return NativeVoidMethodRef5.get(new AbstractContainer.NativePointer(from), paramType);
    }
}
