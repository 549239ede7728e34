/*
 * Adapts a zero-argument MethodRef to another MethodRef0 type. get sends native references to
 * NativeMethodRef0, unwraps an existing cast so wrappers never nest, and returns the original when
 * its MethodInfo already matches. Otherwise call forwards to the original and converts the result
 * through castResult, and toNative delegates to the original.
 */
package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;

import static com.fennotec.coot.CootUtilities.getRawType;

@SuppressWarnings("WeakerAccess")
class CastedMethodRef0<R> extends CastedMethodRef implements MethodRef0<R> {
    private CastedMethodRef0(MethodRef origMethodRef, MethodInfo thisMethodInfo) {
        super(origMethodRef, thisMethodInfo);
    }

    @SuppressWarnings("unchecked")
    static <R> MethodRef0<R> get(MethodRef origMethodRef, ParameterizedType type) {
        assert origMethodRef != null;
        assert type != null;
        assert getRawType(type) == MethodRef0.class;
        if (origMethodRef instanceof NativeMethodRef) {
            NativeMethodRef mr = (NativeMethodRef) origMethodRef;
            return NativeMethodRef0.get(mr.address, type);
        }
        // Unwrapping keeps the constructor's rule that the wrapped reference is never itself a
        // CastedMethodRef.
        if (origMethodRef instanceof CastedMethodRef)
            origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;
        // The type arguments of the requested MethodRef0 type, here only R, define the target
        // MethodInfo.
        MethodInfo methodInfo = new MethodInfo(type.getActualTypeArguments());
        return methodInfo.equals(origMethodRef.getMethodInfo())
                ? (MethodRef0<R>) origMethodRef
                : new CastedMethodRef0<>(origMethodRef, methodInfo);
    }

    @Override
    public R call() {
        // Filled on first call because castResult compares against origMethodInfo.
        if (origMethodInfo == null)
            origMethodInfo = origMethodRef.getMethodInfo();
        //noinspection unchecked
        return (R) castResult(((MethodRef0<R>) origMethodRef).call());
    }

    @Override
    public MethodInfo getMethodInfo() {
        return thisMethodInfo;
    }

    @Override
    public AbstractContainer.CootPointer toNative() {
        return origMethodRef.toNative();
    }
}
