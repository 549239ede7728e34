/*
 * Presents a native ten-argument function as a MethodRef10. get builds MethodInfo from the eleven
 * type arguments, which are the return type and then the ten argument types. If JNA's callback
 * lookup yields a MethodRef for the address, it is returned as is when its MethodInfo is equal and
 * wrapped by CastedMethodRef10 when it differs. Each call invokes the address through a freshly
 * looked-up Function and requests the raw return type.
 */
package com.fennotec.coot;

import com.fennotec.coot.AbstractContainer.CootPointer;
import com.sun.jna.CallbackReference;
import com.sun.jna.Function;
import com.sun.jna.Pointer;

import java.lang.reflect.ParameterizedType;

class NativeMethodRef10<R, A1, A2, A3, A4, A5, A6, A7, A8, A9, A10> extends NativeMethodRef implements MethodRef10<R, A1, A2, A3, A4, A5, A6, A7, A8, A9, A10> {

  private NativeMethodRef10(CootPointer address, MethodInfo methodInfo) {
    super(address, methodInfo);
  }
  @SuppressWarnings("unchecked")
  static <R, A1, A2, A3, A4, A5, A6, A7, A8, A9, A10> MethodRef10<R, A1, A2, A3, A4, A5, A6, A7, A8, A9, A10> get(CootPointer address, ParameterizedType type) {
    assert address != null;
    assert Pointer.nativeValue(address) != 0;
    assert type != null;
    assert CootUtilities.getRawType(type) == MethodRef10.class;

    MethodInfo methodInfo = new MethodInfo(type.getActualTypeArguments());

    try {
      MethodRef orig = (MethodRef)CallbackReference.getCallback(MethodRef.class, address);
      return methodInfo.equals(orig.getMethodInfo()) ? (MethodRef10<R, A1, A2, A3, A4, A5, A6, A7, A8, A9, A10>)orig : (CastedMethodRef10.get(orig, type));
    } catch (Exception e) {
      // Any exception from the lookup or the cast ends here, and the address is then called
      // directly.
      return new NativeMethodRef10<R, A1, A2, A3, A4, A5, A6, A7, A8, A9, A10>(address, methodInfo);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public R call(A1 arg1, A2 arg2, A3 arg3, A4 arg4, A5 arg5, A6 arg6, A7 arg7, A8 arg8, A9 arg9, A10 arg10) {
    // Each argument is converted on its own. For example, if arg3 is an IntContainer, JNA receives
    // its native pointer, while an Integer in arg4 is passed as it is.
    return (R)Function.getFunction(address).invoke(methodInfo.rawReturnType, new Object[] {
	arg1 instanceof AbstractData ? ((AbstractData)arg1).toNative() : arg1,
	arg2 instanceof AbstractData ? ((AbstractData)arg2).toNative() : arg2,
	arg3 instanceof AbstractData ? ((AbstractData)arg3).toNative() : arg3,
	arg4 instanceof AbstractData ? ((AbstractData)arg4).toNative() : arg4,
	arg5 instanceof AbstractData ? ((AbstractData)arg5).toNative() : arg5,
	arg6 instanceof AbstractData ? ((AbstractData)arg6).toNative() : arg6,
	arg7 instanceof AbstractData ? ((AbstractData)arg7).toNative() : arg7,
	arg8 instanceof AbstractData ? ((AbstractData)arg8).toNative() : arg8,
	arg9 instanceof AbstractData ? ((AbstractData)arg9).toNative() : arg9,
	arg10 instanceof AbstractData ? ((AbstractData)arg10).toNative() : arg10,
      });
  }
  @Override
  public MethodInfo getMethodInfo() {
    return methodInfo;
  }

  @Override
  public CootPointer toNative() {
    return address;
  }

}
