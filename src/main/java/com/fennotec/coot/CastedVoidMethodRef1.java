/*
 * Adapts a method reference so it can be used as a one-argument VoidMethodRef1 with the requested
 * argument type. get rebuilds native references from their address, strips one cast layer, and
 * returns the original unchanged when the requested signature equals its own; otherwise it wraps
 * it. The wrapper's call converts the argument to the original's declared parameter type and
 * accepts both void and value-returning originals.
 */
package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class CastedVoidMethodRef1<A1>
  extends CastedMethodRef
  implements VoidMethodRef1<A1>
{
  static <A1> VoidMethodRef1<A1> get(MethodRef origMethodRef, ParameterizedType type) {
    assert origMethodRef != null;
    assert type != null;
    assert CootUtilities.getRawType(type) == VoidMethodRef1.class;

    if (origMethodRef instanceof NativeMethodRef) {
      NativeMethodRef mr = (NativeMethodRef) origMethodRef;
      return NativeVoidMethodRef1.get(mr.address, type);
    }

    // Unwrapping first keeps casts from stacking and makes the equality test below see the
    // underlying signature.
    if (origMethodRef instanceof CastedMethodRef)
      origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;

    // The signature is Void followed by the single type argument A1, so only an original with a
    // Void return and that exact parameter type comes back unwrapped.
    MethodInfo thisMethodInfo = new MethodInfo(Void.class, type.getActualTypeArguments());
    if (thisMethodInfo.equals(origMethodRef.getMethodInfo()))
      return (VoidMethodRef1<A1>) origMethodRef;
    else
      return new CastedVoidMethodRef1<A1>(origMethodRef, thisMethodInfo);
  }

  private CastedVoidMethodRef1(MethodRef origMethodRef, MethodInfo thisMethodInfo) {
    super(origMethodRef, thisMethodInfo);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void call(A1 a1) {
    if (origMethodInfo == null)
      origMethodInfo = origMethodRef.getMethodInfo();

    // Parameter types come from the original rather than this view, so a1 is converted to what the
    // original declares.
    Type[] pta = origMethodInfo.genericParameterTypes;
    // A void original and a value-returning MethodRef1 are both accepted; the latter's result is
    // discarded.
    if (origMethodRef instanceof VoidMethodRef1) {
      ((VoidMethodRef1<A1>) origMethodRef).call((A1) CootUtilities.cast(a1, pta[0]));
    } else if (origMethodRef instanceof MethodRef1) {
      ((MethodRef1<Object, A1>) origMethodRef).call((A1) CootUtilities.cast(a1, pta[0]));
    } else {
      // get never checks arity, so a mismatched original is only detected here.
      throw new AssertionError("Not a MethodRef1: " + origMethodRef.getMethodInfo());
    }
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
