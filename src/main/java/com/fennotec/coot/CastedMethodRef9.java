/*
 * Adapts an existing method reference so it can be used as a nine-argument MethodRef9 with the
 * requested return and argument types. The static get picks one of three results: a native
 * reference rebuilt from the original's address, the underlying reference itself when its
 * MethodInfo already matches the request, or a new wrapper. The wrapper's call converts every
 * argument to the original's parameter types and passes the result through castResult.
 * getMethodInfo reports the requested view, and toNative hands back the wrapped reference's native
 * form.
 */
package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class CastedMethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9>
  extends CastedMethodRef
  implements MethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9>
{
  static <R, A1, A2, A3, A4, A5, A6, A7, A8, A9> MethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9> get(MethodRef origMethodRef, ParameterizedType type) {
    assert origMethodRef != null;
    assert type != null;
    assert CootUtilities.getRawType(type) == MethodRef9.class;

    if (origMethodRef instanceof NativeMethodRef) {
      NativeMethodRef mr = (NativeMethodRef) origMethodRef;
      return NativeMethodRef9.get(mr.address, type);
    }

    // Removing one cast layer means a cast of a cast wraps the underlying reference rather than
    // the intermediate wrapper, and the equality test below compares against the real signature.
    if (origMethodRef instanceof CastedMethodRef)
      origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;

    // The actual type arguments arrive in declaration order, R then A1 to A9, so the comparison
    // covers the return type and all nine parameter types; a request identical to the original's
    // signature gets the original back unwrapped.
    MethodInfo thisMethodInfo = new MethodInfo(type.getActualTypeArguments());
    if (thisMethodInfo.equals(origMethodRef.getMethodInfo()))
      return (MethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9>) origMethodRef;
    else
      return new CastedMethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9>(origMethodRef, thisMethodInfo);
  }

  private CastedMethodRef9(MethodRef origMethodRef, MethodInfo thisMethodInfo) {
    super(origMethodRef, thisMethodInfo);
  }

  @SuppressWarnings("unchecked")
  @Override
  public R call(A1 a1, A2 a2, A3 a3, A4 a4, A5 a5, A6 a6, A7 a7, A8 a8, A9 a9) {
    // The original's MethodInfo is looked up on the first call and kept in the inherited field, so
    // later calls reuse it.
    if (origMethodInfo == null)
      origMethodInfo = origMethodRef.getMethodInfo();

    // Each argument is converted to the original's declared parameter type, and the result to this
    // reference's return type.
    Type[] pta = origMethodInfo.genericParameterTypes;
    return (R) castResult(((MethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9>) origMethodRef).call(
      (A1) CootUtilities.cast(a1, pta[0]), (A2) CootUtilities.cast(a2, pta[1]), (A3) CootUtilities.cast(a3, pta[2]),
      (A4) CootUtilities.cast(a4, pta[3]), (A5) CootUtilities.cast(a5, pta[4]), (A6) CootUtilities.cast(a6, pta[5]),
      (A7) CootUtilities.cast(a7, pta[6]), (A8) CootUtilities.cast(a8, pta[7]), (A9) CootUtilities.cast(a9, pta[8])));
  }

  @Override
  public MethodInfo getMethodInfo() {
    // Reports the requested view rather than the original's signature, which is what callers of
    // this wrapper see.
    return thisMethodInfo;
  }

  @Override
  public AbstractContainer.CootPointer toNative() {
    // The cast changes only the Java-side types, so the native pointer is the original's.
    return origMethodRef.toNative();
  }
}
