/*
 * Adapts a method reference so it can be used as an eleven-argument VoidMethodRef11 with the
 * requested argument types. get rebuilds a native reference from its address, otherwise strips one
 * cast layer and returns the underlying reference when its MethodInfo equals the requested one,
 * wrapping it only when they differ. The wrapper's call caches the original's MethodInfo on first
 * use, converts all eleven arguments to the original's parameter types, and forwards them to
 * either a void or a value-returning original. getMethodInfo reports the requested view, and
 * toNative delegates, so the cast adds no native state.
 */
package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class CastedVoidMethodRef11<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11>
  extends CastedMethodRef
  implements VoidMethodRef11<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11>
{
  static <A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11> VoidMethodRef11<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11> get(MethodRef origMethodRef, ParameterizedType type) {
    assert origMethodRef != null;
    assert type != null;
    assert CootUtilities.getRawType(type) == VoidMethodRef11.class;

    // A native reference is rebuilt for the requested type from its raw address rather than being
    // wrapped.
    if (origMethodRef instanceof NativeMethodRef) {
      NativeMethodRef mr = (NativeMethodRef) origMethodRef;
      return NativeVoidMethodRef11.get(mr.address, type);
    }

    // Unwrapping one layer before the comparison means re-casting a wrapper compares against, and
    // wraps, the underlying reference.
    if (origMethodRef instanceof CastedMethodRef)
      origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;

    // The requested signature is Void then A1 to A11 in declaration order; for example, requesting
    // exactly the original's own types returns the original itself.
    MethodInfo thisMethodInfo = new MethodInfo(Void.class, type.getActualTypeArguments());
    if (thisMethodInfo.equals(origMethodRef.getMethodInfo()))
      return (VoidMethodRef11<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11>) origMethodRef;
    else
      return new CastedVoidMethodRef11<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11>(origMethodRef, thisMethodInfo);
  }

  private CastedVoidMethodRef11(MethodRef origMethodRef, MethodInfo thisMethodInfo) {
    super(origMethodRef, thisMethodInfo);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void call(A1 a1, A2 a2, A3 a3, A4 a4, A5 a5, A6 a6, A7 a7, A8 a8, A9 a9, A10 a10, A11 a11) {
    if (origMethodInfo == null)
      origMethodInfo = origMethodRef.getMethodInfo();

    // Conversion targets come from the original's generic parameter types, with pta[0] used for a1
    // through pta[10] for a11.
    Type[] pta = origMethodInfo.genericParameterTypes;
    // Both the void and the value-returning eleven-argument forms are accepted; for the latter,
    // Object stands in for its result type and the value is discarded.
    if (origMethodRef instanceof VoidMethodRef11) {
      ((VoidMethodRef11<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11>) origMethodRef).call(
        (A1) CootUtilities.cast(a1, pta[0]), (A2) CootUtilities.cast(a2, pta[1]), (A3) CootUtilities.cast(a3, pta[2]),
        (A4) CootUtilities.cast(a4, pta[3]), (A5) CootUtilities.cast(a5, pta[4]), (A6) CootUtilities.cast(a6, pta[5]),
        (A7) CootUtilities.cast(a7, pta[6]), (A8) CootUtilities.cast(a8, pta[7]), (A9) CootUtilities.cast(a9, pta[8]),
        (A10) CootUtilities.cast(a10, pta[9]), (A11) CootUtilities.cast(a11, pta[10]));
    } else if (origMethodRef instanceof MethodRef11) {
      ((MethodRef11<Object, A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11>) origMethodRef).call(
        (A1) CootUtilities.cast(a1, pta[0]), (A2) CootUtilities.cast(a2, pta[1]), (A3) CootUtilities.cast(a3, pta[2]),
        (A4) CootUtilities.cast(a4, pta[3]), (A5) CootUtilities.cast(a5, pta[4]), (A6) CootUtilities.cast(a6, pta[5]),
        (A7) CootUtilities.cast(a7, pta[6]), (A8) CootUtilities.cast(a8, pta[7]), (A9) CootUtilities.cast(a9, pta[8]),
        (A10) CootUtilities.cast(a10, pta[9]), (A11) CootUtilities.cast(a11, pta[10]));
    } else {
      // get does not check the original's arity, so any other kind of reference is only rejected
      // here, when call is made.
      throw new AssertionError("Not a MethodRef11: " + origMethodRef.getMethodInfo());
    }
  }

  @Override
  public MethodInfo getMethodInfo() {
    return thisMethodInfo;
  }

  @Override
  public AbstractContainer.CootPointer toNative() {
    // The native pointer belongs to the original; the cast changes only the Java-side types.
    return origMethodRef.toNative();
  }
}
