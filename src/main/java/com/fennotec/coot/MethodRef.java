/*
 * Lets a Java functional object serve as a native callback. The type methods report native-side
 * types by passing each Java type through the coot type mapper. When native code calls in,
 * callback converts the arguments from native form, invokes the object's own "call" method by
 * reflection and converts the result back. The type, callback and toNative methods all read their
 * metadata from MethodRefHelper.getMethodInfo.
 */
package com.fennotec.coot;

import com.sun.jna.CallbackProxy;
import com.sun.jna.Pointer;
import com.sun.jna.ToNativeConverter;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;

public interface MethodRef extends CallbackProxy, AbstractData, Serializable {

    @Override
    default Class<?> getReturnType() {
        Class<?> javaType = getMethodInfo().rawReturnType;
        // A Java type with no to-native converter is reported unchanged.
        ToNativeConverter c = NativeHelper.COOT_TYPE_MAPPER.getToNativeConverter(javaType);

        return c != null
                ? c.nativeType()
                : javaType;
    }

    @Override
    default Class<?>[] getParameterTypes() {
        Class[] javaTypes = getMethodInfo().rawParameterTypes;
        Class[] nativeTypes = new Class[javaTypes.length];

        // Each slot is written by index, so the loop's direction does not matter.
        for (int i = javaTypes.length - 1; i >= 0; --i) {
            ToNativeConverter c = NativeHelper.COOT_TYPE_MAPPER.getToNativeConverter(javaTypes[i]);
            nativeTypes[i] = c != null
                    ? c.nativeType()
                    : javaTypes[i];
        }

        return nativeTypes;
    }

    @Override
    default Object callback(Object[] args) {
        try {
            MethodInfo methodInfo = getMethodInfo();
            Class<?> javaRawRetType = methodInfo.rawReturnType;
            Class[] javaRawParamTypes = methodInfo.rawParameterTypes;
            Type[] javaGenericParamTypes = methodInfo.genericParameterTypes;

            // Only parameters whose type has a from-native converter are rebuilt. They arrive as a
            // Pointer and are decoded against the generic type, so type arguments are kept. The
            // args array is overwritten in place.
            for (int i = args.length - 1; i >= 0; --i)
                if (NativeHelper.COOT_TYPE_MAPPER.getFromNativeConverter(javaRawParamTypes[i]) != null)
                    args[i] = NativeHelper.fromNative((Pointer)args[i], javaGenericParamTypes[i]);

            // Erasure turns call(A1, ...) into call(Object, ...), so the lookup uses Object for
            // every parameter. The count must equal the number of parameters in the metadata.
            Class[] parameterTypes = new Class[javaRawParamTypes.length];
            Arrays.fill(parameterTypes, Object.class);
            Method m = getClass().getMethod("call", parameterTypes);
            m.setAccessible(true);
            Object result = m.invoke(this, args);

            // todo: what about the context?
            ToNativeConverter c = NativeHelper.COOT_TYPE_MAPPER.getToNativeConverter(javaRawRetType);
            return c != null ? c.toNative(result, null) : result;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("\"call\" method not found?!");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Invoking \"call\" failed (" + e.getMessage() + ")?!");
        } catch (InvocationTargetException e) {
            // Exceptions thrown by call are rethrown unchecked, keeping the original as the cause.
            throw new RuntimeException(e.getCause());
        }
    }

    @Override
    default boolean isNativeControlled() {
        System.err.println("TODO: MethodRef.isNativeControlled()");
        return false;
    }

    @Override
    default void setNativeControlled(boolean nativeControlled) {
        System.err.println("TODO: MethodRef.setNativeControlled(" + nativeControlled + ")");
    }

    @Override
    default AbstractContainer.CootPointer toNative() {
        // The metadata builds the native form and is given this object to wrap.
        return MethodRefHelper.getMethodInfo(this).toNative(this);
    }

    default MethodInfo getMethodInfo() {
        return MethodRefHelper.getMethodInfo(this);
    }
}
