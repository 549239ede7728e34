/*
 * Presents a native function that takes no arguments as a MethodRef0. get first asks JNA's
 * callback lookup for an existing MethodRef at the address. A match with equal MethodInfo is
 * returned as is, and one with different MethodInfo is wrapped by CastedMethodRef0.
 */
package com.fennotec.coot;

import com.fennotec.coot.AbstractContainer.CootPointer;
import com.sun.jna.CallbackReference;
import com.sun.jna.Function;
import com.sun.jna.Pointer;

import java.lang.reflect.ParameterizedType;

class NativeMethodRef0<R> extends NativeMethodRef implements MethodRef0<R> {

  private NativeMethodRef0(CootPointer address, MethodInfo methodInfo) {
    super(address, methodInfo);
  }
  @SuppressWarnings("unchecked")
  static <R> MethodRef0<R> get(CootPointer address, ParameterizedType type) {
    assert address != null;
    assert Pointer.nativeValue(address) != 0;
    assert type != null;
    assert CootUtilities.getRawType(type) == MethodRef0.class;

    MethodInfo methodInfo = new MethodInfo(type.getActualTypeArguments());

    try {
      MethodRef orig = (MethodRef)CallbackReference.getCallback(MethodRef.class, address);
      return methodInfo.equals(orig.getMethodInfo()) ? (MethodRef0<R>)orig : (CastedMethodRef0.get(orig, type));
    } catch (Exception e) {
      // Any exception from the lookup or the cast leads here, so the address is then called
      // directly.
      return new NativeMethodRef0<R>(address, methodInfo);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public R call() {
    // Each call looks up a Function for the address and invokes it with no arguments, requesting
    // the raw return type stored in MethodInfo.
    return (R)Function.getFunction(address).invoke(methodInfo.rawReturnType, new Object[] { });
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
