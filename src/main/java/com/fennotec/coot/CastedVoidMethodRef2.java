/*
 * Adapts a method reference so it can be used as a two-argument VoidMethodRef2 with the requested
 * argument types. get returns a native reference rebuilt from the address, the underlying
 * reference when its MethodInfo equals the requested one, or a new wrapper. The wrapper's call
 * converts both arguments to the original's declared parameter types and forwards them to a void
 * or value-returning original, discarding any result.
 */
package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class CastedVoidMethodRef2<A1, A2>
  extends CastedMethodRef
  implements VoidMethodRef2<A1, A2>
{
  static <A1, A2> VoidMethodRef2<A1, A2> get(MethodRef origMethodRef, ParameterizedType type) {
    assert origMethodRef != null;
    assert type != null;
    assert CootUtilities.getRawType(type) == VoidMethodRef2.class;

    if (origMethodRef instanceof NativeMethodRef) {
      NativeMethodRef mr = (NativeMethodRef) origMethodRef;
      return NativeVoidMethodRef2.get(mr.address, type);
    }

    // Stripping one cast layer keeps wrappers from nesting and lets the equality test compare
    // against the real signature.
    if (origMethodRef instanceof CastedMethodRef)
      origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;

    // Void followed by A1 and A2 forms the requested signature; only an exact match skips the
    // wrapper.
    MethodInfo thisMethodInfo = new MethodInfo(Void.class, type.getActualTypeArguments());
    if (thisMethodInfo.equals(origMethodRef.getMethodInfo()))
      return (VoidMethodRef2<A1, A2>) origMethodRef;
    else
      return new CastedVoidMethodRef2<A1, A2>(origMethodRef, thisMethodInfo);
  }

  private CastedVoidMethodRef2(MethodRef origMethodRef, MethodInfo thisMethodInfo) {
    super(origMethodRef, thisMethodInfo);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void call(A1 a1, A2 a2) {
    // The original's info is looked up once and cached in the inherited field for later calls.
    if (origMethodInfo == null)
      origMethodInfo = origMethodRef.getMethodInfo();

    // Indices follow argument order: pta[0] is the target type for a1 and pta[1] for a2.
    Type[] pta = origMethodInfo.genericParameterTypes;
    if (origMethodRef instanceof VoidMethodRef2) {
      ((VoidMethodRef2<A1, A2>) origMethodRef).call((A1) CootUtilities.cast(a1, pta[0]), (A2) CootUtilities.cast(a2, pta[1]));
    } else if (origMethodRef instanceof MethodRef2) {
      ((MethodRef2<Object, A1, A2>) origMethodRef).call((A1) CootUtilities.cast(a1, pta[0]), (A2) CootUtilities.cast(a2, pta[1]));
    } else {
      // Since get does not check arity, an original of a different kind fails only here.
      throw new AssertionError("Not a MethodRef2: " + origMethodRef.getMethodInfo());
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
