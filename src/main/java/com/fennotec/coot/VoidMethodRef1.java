package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;

/**
 * Ссылка на метод с одним аргументом, не возвращающий значение.
 * @param <A1> Тип аргумента.
 */
@FunctionalInterface
public interface VoidMethodRef1<A1> extends MethodRef {
    /**
     * Выполняет метод по ссылке.
     * @param arg1 Аргумент #1.
     */
    void call(
        A1 arg1);

    /**
     * Преобразует данные ссылки на метод C++ в ссылку на метод Java.
     * @param type Тип ссылки на метод.
     * @param from Нативые данные ссылки на метод C++.
     * @return Java объект ссылки на метод.
     * @param <A1> Тип аргумента.
     */
    static <A1> VoidMethodRef1<A1> from(final TypeInfo<VoidMethodRef1<A1>> type, final AbstractData from) {
        // Checked only when assertions are on; with them off, a null type goes on and fails at
        // getType below.
        assert type != null;
        // A missing reference maps to null before type is used at all.
        if (from == null) {
            return null;
        }

        final ParameterizedType paramType = (ParameterizedType) type.getType();
        // Data that is already a MethodRef is wrapped as it is, without first converting it to
        // native form.
        if (from instanceof MethodRef) {
            return CastedVoidMethodRef1.get((MethodRef) from, paramType);
        } else {
            return NativeVoidMethodRef1.get(from.toNative(), paramType);
        }
    }

    /**
     * Преобразует данные ссылки на метод C++ в ссылку на метод Java.
     * @param type Тип ссылки на метод.
     * @param from Ссылка в нативном виде.
     * @return Java объект ссылки на метод.
     * @param <A1> Тип аргумента.
     */
    static <A1> VoidMethodRef1<A1> from(final TypeInfo<VoidMethodRef1<A1>> type, final long from) {
        assert type != null;
        // Zero is the null pointer and yields null.
        if (from == 0) {
            return null;
        }

        final ParameterizedType paramType = (ParameterizedType) type.getType();
        return NativeVoidMethodRef1.get(new AbstractContainer.NativePointer(from), paramType);
    }
}
