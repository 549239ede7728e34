/*
 * Turns a native function address into a callable taking and returning nothing. get asks JNA
 * whether the address already belongs to a Java callback: a matching one is returned as is, a
 * mismatched one is wrapped by CastedVoidMethodRef0, and any exception during the lookup falls
 * back to a new instance that calls the address directly.
 */
package com.fennotec.coot;

import com.fennotec.coot.AbstractContainer.CootPointer;
import com.sun.jna.CallbackReference;
import com.sun.jna.Function;
import com.sun.jna.Pointer;

/**
 * Gate to native methods with no arguments and no return value.
 * 
 * @see NativeMethodRef
 */
class NativeVoidMethodRef0
	extends NativeMethodRef
	implements
		VoidMethodRef0 {

	private NativeVoidMethodRef0(CootPointer nativePointer, MethodInfo methodInfo) {
		super(nativePointer, methodInfo);
	}
	
	static VoidMethodRef0 get(CootPointer address) {
		assert(address != null);
		assert(Pointer.nativeValue(address) != 0);
		
		MethodInfo methodInfo = new MethodInfo(Void.class);
	
		try {
			MethodRef orig = (MethodRef) CallbackReference.getCallback(MethodRef.class, address);
			return methodInfo.equals(orig.getMethodInfo()) ? (VoidMethodRef0) orig : CastedVoidMethodRef0.get(orig);
			
		} catch (Exception e) {			
			return new NativeVoidMethodRef0(address, methodInfo);
			
		}
	}

	@Override
	public void call() {
		Function f = Function.getFunction(address);
		// The empty array passes no arguments, and this invoke overload returns no result.
		f.invoke(new Object[0]);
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
