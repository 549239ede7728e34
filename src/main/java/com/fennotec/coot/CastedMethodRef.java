package com.fennotec.coot;

/**
 * Wrapper for MethodRef that changes the MethodInfo.
 * <p>
 * Use with caution.
 */
class CastedMethodRef {
    /**
     * The wrapped reference is never native and never another cast, so casts stay one level deep.
     */
    final MethodRef origMethodRef;
    /**
     * Filled on the first call.
     */
    MethodInfo origMethodInfo;
    final MethodInfo thisMethodInfo;

    CastedMethodRef(MethodRef origMethodRef, MethodInfo thisMethodInfo) {
        assert origMethodRef != null;
        assert !(origMethodRef instanceof NativeMethodRef);
        assert !(origMethodRef instanceof CastedMethodRef);
        assert thisMethodInfo != null;
        // When the info matches, get returns the original reference instead of wrapping it.
        assert !thisMethodInfo.equals(origMethodRef.getMethodInfo());
        this.origMethodRef = origMethodRef;
        this.thisMethodInfo = thisMethodInfo;
    }

    /**
     * Converts a result of the original to this reference's return type. A result whose type the
     * cast leaves unchanged, such as Void, is returned as it is. origMethodInfo must be filled.
     */
    Object castResult(Object result) {
        return thisMethodInfo.genericReturnType.equals(origMethodInfo.genericReturnType)
                ? result
                : CootUtilities.cast(result, thisMethodInfo.genericReturnType);
    }
}
