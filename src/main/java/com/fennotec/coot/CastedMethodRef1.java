/*
 * Gives an existing one-argument method reference a different generic signature. get returns a
 * native reference rebuilt for the requested type, the original when the signatures match, or a
 * wrapper whose call converts the argument to the original's declared parameter type, invokes the
 * original and passes the result through castResult.
 */
package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class CastedMethodRef1<R, A1> extends CastedMethodRef implements MethodRef1<R, A1>
{
    private CastedMethodRef1(MethodRef origMethodRef, MethodInfo thisMethodInfo)
    {
        super(origMethodRef, thisMethodInfo);
    }
    
    static <R, A1> MethodRef1<R, A1> get(MethodRef origMethodRef, ParameterizedType type)
    {
        assert origMethodRef != null;
        assert type != null;
        assert CootUtilities.getRawType(type) == MethodRef1.class;

        // Native references are rebuilt from their address rather than wrapped; a casted one is
        // unwrapped once so the new wrapper targets the underlying reference.
        if (origMethodRef instanceof NativeMethodRef)
        {
            NativeMethodRef mr = (NativeMethodRef) origMethodRef;
            return NativeMethodRef1.get(mr.address, type);
        }
        else if (origMethodRef instanceof CastedMethodRef)
            origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;

        MethodInfo methodInfo = new MethodInfo(type.getActualTypeArguments());

        if (methodInfo.equals(origMethodRef.getMethodInfo()))
            return (MethodRef1) origMethodRef;
        else
            return new CastedMethodRef1(origMethodRef, methodInfo);
    }

    @Override
    @SuppressWarnings("unchecked")
    public R call(A1 arg1)
    {
        // Fetched on the first call and reused afterwards.
        if (origMethodInfo == null)
            origMethodInfo = origMethodRef.getMethodInfo();

        Type[] pta = origMethodInfo.genericParameterTypes;
        return (R) castResult(((MethodRef1<R, A1>) origMethodRef).call(
            (A1) CootUtilities.cast(arg1, pta[0])));

    }
    @Override
    public MethodInfo getMethodInfo()
    {
        return thisMethodInfo;
    }

    @Override
    public AbstractContainer.CootPointer toNative()
    {
        return origMethodRef.toNative();
    }
}
