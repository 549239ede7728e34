/*
 * Gives an existing four-argument method reference a different generic signature. get returns a
 * native reference rebuilt for the requested type, the original when the signatures match, or a
 * wrapper; the wrapper's call converts each argument to the original's declared parameter type,
 * invokes the original and passes the result through castResult.
 */
package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class CastedMethodRef4<R, A1, A2, A3, A4> extends CastedMethodRef implements MethodRef4<R, A1, A2, A3, A4>
{
    private CastedMethodRef4(MethodRef origMethodRef, MethodInfo thisMethodInfo)
    {
        super(origMethodRef, thisMethodInfo);
    }
    
    static <R, A1, A2, A3, A4> MethodRef4<R, A1, A2, A3, A4> get(MethodRef origMethodRef, ParameterizedType type)
    {
        assert origMethodRef != null;
        assert type != null;
        assert CootUtilities.getRawType(type) == MethodRef4.class;

        if (origMethodRef instanceof NativeMethodRef)
        {
            NativeMethodRef mr = (NativeMethodRef) origMethodRef;
            return NativeMethodRef4.get(mr.address, type);
        }
        else if (origMethodRef instanceof CastedMethodRef)
            origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;

        MethodInfo methodInfo = new MethodInfo(type.getActualTypeArguments());

        // Equal signatures need no wrapper, so the original is returned unchanged.
        if (methodInfo.equals(origMethodRef.getMethodInfo()))
            return (MethodRef4) origMethodRef;
        else
            return new CastedMethodRef4(origMethodRef, methodInfo);
    }

    @Override
    @SuppressWarnings("unchecked")
    public R call(A1 arg1, A2 arg2, A3 arg3, A4 arg4)
    {
        // Cached on the first call; later calls skip the lookup.
        if (origMethodInfo == null)
            origMethodInfo = origMethodRef.getMethodInfo();

        // Indices are zero-based: arg4 is converted against pta[3].
        Type[] pta = origMethodInfo.genericParameterTypes;
        return (R) castResult(((MethodRef4<R, A1, A2, A3, A4>) origMethodRef).call(
            (A1) CootUtilities.cast(arg1, pta[0]),
            (A2) CootUtilities.cast(arg2, pta[1]),
            (A3) CootUtilities.cast(arg3, pta[2]),
            (A4) CootUtilities.cast(arg4, pta[3])));

    }
    @Override
    public MethodInfo getMethodInfo()
    {
        // Callers see the requested signature here, not the original's.
        return thisMethodInfo;
    }

    @Override
    public AbstractContainer.CootPointer toNative()
    {
        return origMethodRef.toNative();
    }
}
