package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Keeps a generic type at runtime. Callers create an empty anonymous subclass, for example
 * {@code new TypeInfo<Container<IntContainer>>() {}}, whose generic superclass holds T.
 *
 * @param <T> The type that is described.
 */
public abstract class TypeInfo<T> {
    /**
     * The type argument T of the anonymous subclass. A subclass that is itself raw or generic
     * throws ClassCastException here.
     */
    Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
