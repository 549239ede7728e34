/*
 * Adapts a method reference so it can be used as a three-argument VoidMethodRef3 with the
 * requested argument types. get handles native references by address, removes one cast layer, and
 * returns the underlying reference when its MethodInfo already matches; otherwise it wraps it. The
 * wrapper's call caches the original's MethodInfo, converts a1 to a3 to the original's parameter
 * types, and forwards them to a void or value-returning original.
 */
package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class CastedVoidMethodRef3<A1, A2, A3>
  extends CastedMethodRef
  implements VoidMethodRef3<A1, A2, A3>
{
  static <A1, A2, A3> VoidMethodRef3<A1, A2, A3> get(MethodRef origMethodRef, ParameterizedType type) {
    assert origMethodRef != null;
    assert type != null;
    assert CootUtilities.getRawType(type) == VoidMethodRef3.class;

    // Native references are rebuilt for the requested type from their address instead of being
    // wrapped.
    if (origMethodRef instanceof NativeMethodRef) {
      NativeMethodRef mr = (NativeMethodRef) origMethodRef;
      return NativeVoidMethodRef3.get(mr.address, type);
    }

    if (origMethodRef instanceof CastedMethodRef)
      origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;

    // The requested signature is Void then A1, A2 and A3; for example, requesting the original's
    // exact types returns the original itself, not a wrapper.
    MethodInfo thisMethodInfo = new MethodInfo(Void.class, type.getActualTypeArguments());
    if (thisMethodInfo.equals(origMethodRef.getMethodInfo()))
      return (VoidMethodRef3<A1, A2, A3>) origMethodRef;
    else
      return new CastedVoidMethodRef3<A1, A2, A3>(origMethodRef, thisMethodInfo);
  }

  private CastedVoidMethodRef3(MethodRef origMethodRef, MethodInfo thisMethodInfo) {
    super(origMethodRef, thisMethodInfo);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void call(A1 a1, A2 a2, A3 a3) {
    if (origMethodInfo == null)
      origMethodInfo = origMethodRef.getMethodInfo();

    // Parameter types are the original's, so each argument is converted to what the original
    // declares rather than to this view's types.
    Type[] pta = origMethodInfo.genericParameterTypes;
    if (origMethodRef instanceof VoidMethodRef3) {
      ((VoidMethodRef3<A1, A2, A3>) origMethodRef).call(
        (A1) CootUtilities.cast(a1, pta[0]), (A2) CootUtilities.cast(a2, pta[1]), (A3) CootUtilities.cast(a3, pta[2]));
    } else if (origMethodRef instanceof MethodRef3) {
      ((MethodRef3<Object, A1, A2, A3>) origMethodRef).call(
        (A1) CootUtilities.cast(a1, pta[0]), (A2) CootUtilities.cast(a2, pta[1]), (A3) CootUtilities.cast(a3, pta[2]));
    } else {
      // get never verifies arity, so this is where an incompatible original is detected.
      throw new AssertionError("Not a MethodRef3: " + origMethodRef.getMethodInfo());
    }
  }

  @Override
  public MethodInfo getMethodInfo() {
    return thisMethodInfo;
  }

  @Override
  public AbstractContainer.CootPointer toNative() {
    // Casting does not change the native side; the original's pointer is returned.
    return origMethodRef.toNative();
  }
}
