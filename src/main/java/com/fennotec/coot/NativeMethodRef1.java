/*
 * Presents a native one-argument function as a MethodRef1. get builds MethodInfo from the type
 * arguments of the declared MethodRef1. It returns an existing MethodRef for the address when its
 * MethodInfo is equal, wraps it in CastedMethodRef1 when it differs, and falls back to a direct
 * NativeMethodRef1 if the lookup throws.
 */
package com.fennotec.coot;

import com.fennotec.coot.AbstractContainer.CootPointer;
import com.sun.jna.CallbackReference;
import com.sun.jna.Function;
import com.sun.jna.Pointer;

import java.lang.reflect.ParameterizedType;

class NativeMethodRef1<R, A1> extends NativeMethodRef implements MethodRef1<R, A1> {

  private NativeMethodRef1(CootPointer address, MethodInfo methodInfo) {
    super(address, methodInfo);
  }
  @SuppressWarnings("unchecked")
  static <R, A1> MethodRef1<R, A1> get(CootPointer address, ParameterizedType type) {
    assert address != null;
    assert Pointer.nativeValue(address) != 0;
    assert type != null;
    assert CootUtilities.getRawType(type) == MethodRef1.class;

    MethodInfo methodInfo = new MethodInfo(type.getActualTypeArguments());

    try {
      MethodRef orig = (MethodRef)CallbackReference.getCallback(MethodRef.class, address);
      return methodInfo.equals(orig.getMethodInfo()) ? (MethodRef1<R, A1>)orig : (CastedMethodRef1.get(orig, type));
    } catch (Exception e) {
      return new NativeMethodRef1<R, A1>(address, methodInfo);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public R call(A1 arg1) {
    // An AbstractData argument is passed as its native pointer; any other argument goes to JNA
    // unchanged.
    return (R)Function.getFunction(address).invoke(methodInfo.rawReturnType, new Object[] {
	arg1 instanceof AbstractData ? ((AbstractData)arg1).toNative() : arg1,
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
