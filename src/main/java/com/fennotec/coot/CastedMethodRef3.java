/*
 * Gives an existing three-argument method reference a different generic signature. get returns a
 * native reference rebuilt for the requested type, the original when the signatures match, or a
 * wrapper; the wrapper's call converts each argument to the original's declared parameter type,
 * invokes the original and passes the result through castResult.
 */
package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class CastedMethodRef3<R, A1, A2, A3> extends CastedMethodRef implements MethodRef3<R, A1, A2, A3>
{
    private CastedMethodRef3(MethodRef origMethodRef, MethodInfo thisMethodInfo)
    {
        super(origMethodRef, thisMethodInfo);
    }
    
    static <R, A1, A2, A3> MethodRef3<R, A1, A2, A3> get(MethodRef origMethodRef, ParameterizedType type)
    {
        // Checked only with assertions enabled: both arguments non-null and the type's raw class
        // MethodRef3.
        assert origMethodRef != null;
        assert type != null;
        assert CootUtilities.getRawType(type) == MethodRef3.class;

        if (origMethodRef instanceof NativeMethodRef)
        {
            NativeMethodRef mr = (NativeMethodRef) origMethodRef;
            return NativeMethodRef3.get(mr.address, type);
        }
        else if (origMethodRef instanceof CastedMethodRef)
            origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;

        // Built from the requested type arguments; a casted input was unwrapped just above, so the
        // comparison uses the underlying reference's signature.
        MethodInfo methodInfo = new MethodInfo(type.getActualTypeArguments());

        if (methodInfo.equals(origMethodRef.getMethodInfo()))
            return (MethodRef3) origMethodRef;
        else
            return new CastedMethodRef3(origMethodRef, methodInfo);
    }

    @Override
    @SuppressWarnings("unchecked")
    public R call(A1 arg1, A2 arg2, A3 arg3)
    {
        if (origMethodInfo == null)
            origMethodInfo = origMethodRef.getMethodInfo();

        // arg3 is converted against pta[2], the original's third declared type.
        Type[] pta = origMethodInfo.genericParameterTypes;
        return (R) castResult(((MethodRef3<R, A1, A2, A3>) origMethodRef).call(
            (A1) CootUtilities.cast(arg1, pta[0]),
            (A2) CootUtilities.cast(arg2, pta[1]),
            (A3) CootUtilities.cast(arg3, pta[2])));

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
