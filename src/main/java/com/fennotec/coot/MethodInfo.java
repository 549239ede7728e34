package com.fennotec.coot;

import com.sun.jna.CallbackReference;
import com.sun.jna.Pointer;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The signature of a method reference: its generic return and parameter types and their raw
 * classes. Primitive types are kept as their wrapper classes, so a Java method returning void or
 * int has the same info as a reference type with Void or Integer.
 */
class MethodInfo {
    private static final Map<Class<?>, Class<?>> WRAPPERS = Map.of(void.class, Void.class,
            boolean.class, Boolean.class, byte.class, Byte.class, char.class, Character.class,
            short.class, Short.class, int.class, Integer.class, long.class, Long.class,
            float.class, Float.class, double.class, Double.class);

    final Type genericReturnType;
    final Type[] genericParameterTypes;
    final Class<?> rawReturnType;
    final Class[] rawParameterTypes;

    MethodInfo(Type genericReturnType, Type... genericParameterTypes) {
        assert genericReturnType != null;
        assert genericParameterTypes != null;
        this.genericReturnType = wrap(genericReturnType);
        this.genericParameterTypes = Stream.of(genericParameterTypes).map(MethodInfo::wrap).toArray(Type[]::new);
        this.rawReturnType = CootUtilities.getRawType(this.genericReturnType);
        this.rawParameterTypes = Stream.of(this.genericParameterTypes).map(CootUtilities::getRawType).toArray(Class[]::new);
    }

    /**
     * The first type is the return type, the others are the parameter types, as in the type
     * arguments of {@code MethodRefN<R, A1, ..., An>}.
     */
    MethodInfo(Type[] types) {
        this(types[0], Arrays.copyOfRange(types, 1, types.length));
    }

    private static Type wrap(Type type) {
        Class<?> wrapper = WRAPPERS.get(type);
        return wrapper != null ? wrapper : type;
    }

    /**
     * The C function pointer of a Java method reference. JNA creates it once for each reference.
     */
    AbstractContainer.CootPointer toNative(MethodRef methodRef) {
        return new AbstractContainer.NativePointer(Pointer.nativeValue(CallbackReference.getFunctionPointer(methodRef)));
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof MethodInfo))
            return false;
        MethodInfo other = (MethodInfo) o;
        return genericReturnType.equals(other.genericReturnType)
                && Arrays.equals(genericParameterTypes, other.genericParameterTypes);
    }

    @Override
    public int hashCode() {
        return 31 * genericReturnType.hashCode() + Arrays.hashCode(genericParameterTypes);
    }

    /**
     * For example "Integer(IntContainer, IntContainer)".
     */
    @Override
    public String toString() {
        return CootUtilities.printType(genericReturnType) + Stream.of(genericParameterTypes)
                .map(CootUtilities::printType).collect(Collectors.joining(", ", "(", ")"));
    }
}
