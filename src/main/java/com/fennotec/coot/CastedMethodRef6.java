/*
 * Gives an existing six-argument method reference a different generic signature. get returns a
 * native reference rebuilt for the requested type, the original when the signatures match, or a
 * wrapper; the wrapper's call converts each argument to the original's declared parameter type,
 * invokes the original and passes the result through castResult.
 */
package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class CastedMethodRef6<R, A1, A2, A3, A4, A5, A6> extends CastedMethodRef implements MethodRef6<R, A1, A2, A3, A4, A5, A6>
{
    private CastedMethodRef6(MethodRef origMethodRef, MethodInfo thisMethodInfo)
    {
        super(origMethodRef, thisMethodInfo);
    }
    
    static <R, A1, A2, A3, A4, A5, A6> MethodRef6<R, A1, A2, A3, A4, A5, A6> get(MethodRef origMethodRef, ParameterizedType type)
    {
        assert origMethodRef != null;
        assert type != null;
        assert CootUtilities.getRawType(type) == MethodRef6.class;

        // A native input is rebuilt from its address as a NativeMethodRef6 with the requested
        // type; a casted input is unwrapped once so the new wrapper targets its underlying
        // reference.
        if (origMethodRef instanceof NativeMethodRef)
        {
            NativeMethodRef mr = (NativeMethodRef) origMethodRef;
            return NativeMethodRef6.get(mr.address, type);
        }
        else if (origMethodRef instanceof CastedMethodRef)
            origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;

        MethodInfo methodInfo = new MethodInfo(type.getActualTypeArguments());

        if (methodInfo.equals(origMethodRef.getMethodInfo()))
            return (MethodRef6) origMethodRef;
        else
            return new CastedMethodRef6(origMethodRef, methodInfo);
    }

    @Override
    @SuppressWarnings("unchecked")
    public R call(A1 arg1, A2 arg2, A3 arg3, A4 arg4, A5 arg5, A6 arg6)
    {
        // Fetched lazily on the first call and kept for later ones.
        if (origMethodInfo == null)
            origMethodInfo = origMethodRef.getMethodInfo();

        Type[] pta = origMethodInfo.genericParameterTypes;
        return (R) castResult(((MethodRef6<R, A1, A2, A3, A4, A5, A6>) origMethodRef).call(
            (A1) CootUtilities.cast(arg1, pta[0]),
            (A2) CootUtilities.cast(arg2, pta[1]),
            (A3) CootUtilities.cast(arg3, pta[2]),
            (A4) CootUtilities.cast(arg4, pta[3]),
            (A5) CootUtilities.cast(arg5, pta[4]),
            (A6) CootUtilities.cast(arg6, pta[5])));

    }
    @Override
    public MethodInfo getMethodInfo()
    {
        // Reports the requested signature, not the wrapped one.
        return thisMethodInfo;
    }

    @Override
    public AbstractContainer.CootPointer toNative()
    {
        return origMethodRef.toNative();
    }
}
