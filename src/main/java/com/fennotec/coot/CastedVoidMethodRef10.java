/*
 * Adapts a method reference so it can be used as a ten-argument VoidMethodRef10 with the requested
 * argument types. get takes one of three paths: a native reference goes back through
 * NativeVoidMethodRef10.get with its address, an original whose MethodInfo matches the requested
 * one is returned as is, and anything else is wrapped. On call, the wrapper looks up the
 * original's MethodInfo once, converts each of the ten arguments to the original's declared
 * parameter types, and forwards them to the original, whether it is void or returns a value.
 * toNative passes through, so casting never changes the native pointer.
 */
package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class CastedVoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10>
  extends CastedMethodRef
  implements VoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10>
{
  static <A1, A2, A3, A4, A5, A6, A7, A8, A9, A10> VoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10> get(MethodRef origMethodRef, ParameterizedType type) {
    assert origMethodRef != null;
    assert type != null;
    assert CootUtilities.getRawType(type) == VoidMethodRef10.class;

    if (origMethodRef instanceof NativeMethodRef) {
      NativeMethodRef mr = (NativeMethodRef) origMethodRef;
      return NativeVoidMethodRef10.get(mr.address, type);
    }

    // Only one layer is removed; comparing and wrapping against the unwrapped reference keeps a
    // re-cast from producing a wrapper around a wrapper.
    if (origMethodRef instanceof CastedMethodRef)
      origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;

    // Void plus the ten actual type arguments in order A1 to A10 form the requested signature, so
    // a request equal to the original's signature returns the original instead of a new object.
    MethodInfo thisMethodInfo = new MethodInfo(Void.class, type.getActualTypeArguments());
    if (thisMethodInfo.equals(origMethodRef.getMethodInfo()))
      return (VoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10>) origMethodRef;
    else
      return new CastedVoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10>(origMethodRef, thisMethodInfo);
  }

  private CastedVoidMethodRef10(MethodRef origMethodRef, MethodInfo thisMethodInfo) {
    super(origMethodRef, thisMethodInfo);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void call(A1 a1, A2 a2, A3 a3, A4 a4, A5 a5, A6 a6, A7 a7, A8 a8, A9 a9, A10 a10) {
    // The cached info is inherited state shared by every call on this wrapper; it is filled on
    // first use.
    if (origMethodInfo == null)
      origMethodInfo = origMethodRef.getMethodInfo();

    // The index i of this array matches argument a(i+1), so pta[9] is the original's tenth
    // parameter type used for a10.
    Type[] pta = origMethodInfo.genericParameterTypes;
    if (origMethodRef instanceof VoidMethodRef10) {
      ((VoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10>) origMethodRef).call(
        (A1) CootUtilities.cast(a1, pta[0]), (A2) CootUtilities.cast(a2, pta[1]), (A3) CootUtilities.cast(a3, pta[2]),
        (A4) CootUtilities.cast(a4, pta[3]), (A5) CootUtilities.cast(a5, pta[4]), (A6) CootUtilities.cast(a6, pta[5]),
        (A7) CootUtilities.cast(a7, pta[6]), (A8) CootUtilities.cast(a8, pta[7]), (A9) CootUtilities.cast(a9, pta[8]),
        (A10) CootUtilities.cast(a10, pta[9]));
    } else if (origMethodRef instanceof MethodRef10) {
      ((MethodRef10<Object, A1, A2, A3, A4, A5, A6, A7, A8, A9, A10>) origMethodRef).call(
        (A1) CootUtilities.cast(a1, pta[0]), (A2) CootUtilities.cast(a2, pta[1]), (A3) CootUtilities.cast(a3, pta[2]),
        (A4) CootUtilities.cast(a4, pta[3]), (A5) CootUtilities.cast(a5, pta[4]), (A6) CootUtilities.cast(a6, pta[5]),
        (A7) CootUtilities.cast(a7, pta[6]), (A8) CootUtilities.cast(a8, pta[7]), (A9) CootUtilities.cast(a9, pta[8]),
        (A10) CootUtilities.cast(a10, pta[9]));
    } else {
      // Reached when the original is neither kind of ten-argument reference, since get does not
      // check arity itself.
      throw new AssertionError("Not a MethodRef10: " + origMethodRef.getMethodInfo());
    }
  }

  @Override
  public MethodInfo getMethodInfo() {
    // Callers see the requested signature here, while the original keeps its own.
    return thisMethodInfo;
  }

  @Override
  public AbstractContainer.CootPointer toNative() {
    return origMethodRef.toNative();
  }
}
