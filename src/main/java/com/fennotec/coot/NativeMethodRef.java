/*
 * Holds a nonzero native function address together with the MethodInfo that describes its
 * signature, as the base of the native-backed method references.
 */
package com.fennotec.coot;

import com.fennotec.coot.AbstractContainer.CootPointer;
import com.sun.jna.Pointer;

class NativeMethodRef {

  final CootPointer address;
  final MethodInfo methodInfo;

  NativeMethodRef(CootPointer address, MethodInfo methodInfo) {
    assert address != null;
    assert Pointer.nativeValue(address) != 0;
    assert methodInfo != null;

    this.address = address;
    this.methodInfo = methodInfo;
  }

}
