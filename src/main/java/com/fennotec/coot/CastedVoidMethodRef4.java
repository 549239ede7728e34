/*
 * Adapts a method reference so it can be used as a four-argument VoidMethodRef4 with the requested
 * argument types. get rebuilds native references from their address, strips one cast layer, and
 * returns the underlying reference unchanged when its MethodInfo equals the requested one,
 * creating a wrapper only when they differ. The wrapper's call looks up the original's MethodInfo
 * once, converts a1 to a4 to the original's declared parameter types, and forwards them to a void
 * or value-returning original. toNative delegates, so the wrapper shares the original's native
 * pointer.
 */
package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class CastedVoidMethodRef4<A1, A2, A3, A4>
  extends CastedMethodRef
  implements VoidMethodRef4<A1, A2, A3, A4>
{
  static <A1, A2, A3, A4> VoidMethodRef4<A1, A2, A3, A4> get(MethodRef origMethodRef, ParameterizedType type) {
    assert origMethodRef != null;
    assert type != null;
    assert CootUtilities.getRawType(type) == VoidMethodRef4.class;

    if (origMethodRef instanceof NativeMethodRef) {
      NativeMethodRef mr = (NativeMethodRef) origMethodRef;
      return NativeVoidMethodRef4.get(mr.address, type);
    }

    // Unwrapping before the comparison means a re-cast compares against, and wraps, the underlying
    // reference rather than an intermediate wrapper.
    if (origMethodRef instanceof CastedMethodRef)
      origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;

    // Void followed by A1 to A4 in declaration order makes up the requested signature compared
    // below.
    MethodInfo thisMethodInfo = new MethodInfo(Void.class, type.getActualTypeArguments());
    if (thisMethodInfo.equals(origMethodRef.getMethodInfo()))
      return (VoidMethodRef4<A1, A2, A3, A4>) origMethodRef;
    else
      return new CastedVoidMethodRef4<A1, A2, A3, A4>(origMethodRef, thisMethodInfo);
  }

  private CastedVoidMethodRef4(MethodRef origMethodRef, MethodInfo thisMethodInfo) {
    super(origMethodRef, thisMethodInfo);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void call(A1 a1, A2 a2, A3 a3, A4 a4) {
    // The cached info is inherited state and is filled on the first call only.
    if (origMethodInfo == null)
      origMethodInfo = origMethodRef.getMethodInfo();

    // pta[0] to pta[3] are the conversion targets for a1 to a4 in that order.
    Type[] pta = origMethodInfo.genericParameterTypes;
    if (origMethodRef instanceof VoidMethodRef4) {
      ((VoidMethodRef4<A1, A2, A3, A4>) origMethodRef).call(
        (A1) CootUtilities.cast(a1, pta[0]), (A2) CootUtilities.cast(a2, pta[1]), (A3) CootUtilities.cast(a3, pta[2]),
        (A4) CootUtilities.cast(a4, pta[3]));
    } else if (origMethodRef instanceof MethodRef4) {
      ((MethodRef4<Object, A1, A2, A3, A4>) origMethodRef).call(
        (A1) CootUtilities.cast(a1, pta[0]), (A2) CootUtilities.cast(a2, pta[1]), (A3) CootUtilities.cast(a3, pta[2]),
        (A4) CootUtilities.cast(a4, pta[3]));
    } else {
      // get does not check arity, so an original that is neither kind of four-argument reference
      // is only rejected at call time.
      throw new AssertionError("Not a MethodRef4: " + origMethodRef.getMethodInfo());
    }
  }

  @Override
  public MethodInfo getMethodInfo() {
    // Returns the requested view; the original's signature is kept only in the inherited state.
    return thisMethodInfo;
  }

  @Override
  public AbstractContainer.CootPointer toNative() {
    return origMethodRef.toNative();
  }
}
