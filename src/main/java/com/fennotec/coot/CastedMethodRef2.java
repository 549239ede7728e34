/*
 * Gives an existing two-argument method reference a different generic signature. get returns a
 * native reference rebuilt for the requested type, the original when the signatures match, or a
 * wrapper; the wrapper's call converts each argument to the original's declared parameter type,
 * invokes the original and passes the result through castResult.
 */
package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class CastedMethodRef2<R, A1, A2> extends CastedMethodRef implements MethodRef2<R, A1, A2>
{
    private CastedMethodRef2(MethodRef origMethodRef, MethodInfo thisMethodInfo)
    {
        super(origMethodRef, thisMethodInfo);
    }
    
    static <R, A1, A2> MethodRef2<R, A1, A2> get(MethodRef origMethodRef, ParameterizedType type)
    {
        assert origMethodRef != null;
        assert type != null;
        assert CootUtilities.getRawType(type) == MethodRef2.class;

        // Native references are rebuilt from their address with the requested type instead of
        // being wrapped.
        if (origMethodRef instanceof NativeMethodRef)
        {
            NativeMethodRef mr = (NativeMethodRef) origMethodRef;
            return NativeMethodRef2.get(mr.address, type);
        }
        else if (origMethodRef instanceof CastedMethodRef)
            origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;

        MethodInfo methodInfo = new MethodInfo(type.getActualTypeArguments());

        if (methodInfo.equals(origMethodRef.getMethodInfo()))
            return (MethodRef2) origMethodRef;
        else
            return new CastedMethodRef2(origMethodRef, methodInfo);
    }

    @Override
    @SuppressWarnings("unchecked")
    public R call(A1 arg1, A2 arg2)
    {
        if (origMethodInfo == null)
            origMethodInfo = origMethodRef.getMethodInfo();

        // Positions line up: arg1 is converted against pta[0], arg2 against pta[1].
        Type[] pta = origMethodInfo.genericParameterTypes;
        return (R) castResult(((MethodRef2<R, A1, A2>) origMethodRef).call(
            (A1) CootUtilities.cast(arg1, pta[0]),
            (A2) CootUtilities.cast(arg2, pta[1])));

    }
    @Override
    public MethodInfo getMethodInfo()
    {
        return thisMethodInfo;
    }

    @Override
    public AbstractContainer.CootPointer toNative()
    {
        // The wrapper has no native form of its own and hands out the original's.
        return origMethodRef.toNative();
    }
}
