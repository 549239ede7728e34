/*
 * Adapts a method reference so it can be used as a zero-argument VoidMethodRef0. get returns a
 * native reference rebuilt from the address, the original when its MethodInfo already matches, or
 * a wrapper whose call forwards to the original.
 */
package com.fennotec.coot;

class CastedVoidMethodRef0
  extends CastedMethodRef
  implements VoidMethodRef0
{
  static VoidMethodRef0 get(MethodRef origMethodRef) {
    assert origMethodRef != null;

    if (origMethodRef instanceof NativeMethodRef) {
      NativeMethodRef mr = (NativeMethodRef) origMethodRef;
      return NativeVoidMethodRef0.get(mr.address);
    }

    if (origMethodRef instanceof CastedMethodRef)
      origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;

    // Only a Void return is recorded because there are no parameters, so any original whose info
    // equals this is returned without a wrapper.
    MethodInfo thisMethodInfo = new MethodInfo(Void.class);
    if (thisMethodInfo.equals(origMethodRef.getMethodInfo()))
      return (VoidMethodRef0) origMethodRef;
    else
      return new CastedVoidMethodRef0(origMethodRef, thisMethodInfo);
  }

  private CastedVoidMethodRef0(MethodRef origMethodRef, MethodInfo thisMethodInfo) {
    super(origMethodRef, thisMethodInfo);
  }

  @Override
  public void call() {
    if (origMethodInfo == null)
      origMethodInfo = origMethodRef.getMethodInfo();

    // A value-returning MethodRef0 is also accepted, and its result is dropped.
    if (origMethodRef instanceof VoidMethodRef0) {
      ((VoidMethodRef0) origMethodRef).call();
    } else if (origMethodRef instanceof MethodRef0) {
      ((MethodRef0) origMethodRef).call();
    } else {
      // get does not check the original's arity, so an original that is neither kind of
      // zero-argument reference fails only here, at call time.
      throw new AssertionError("Not a MethodRef0: " + origMethodRef.getMethodInfo());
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
