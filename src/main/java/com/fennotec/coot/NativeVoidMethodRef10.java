/*
 * Exposes a native function address as a ten-argument VoidMethodRef10. get either reuses the Java
 * object JNA maps to that address or builds a wrapper that calls the address directly through JNA.
 * The private constructor leaves get as the only entry point, and call uses the address and
 * signature kept by NativeMethodRef.
 */
package com.fennotec.coot;

import com.sun.jna.CallbackReference;
import com.sun.jna.Function;
import com.sun.jna.Pointer;

import java.lang.reflect.ParameterizedType;

class NativeVoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10> extends NativeMethodRef implements VoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10> {

	/**
	 * Only get's catch branch calls this, so every instance wraps an address whose lookup threw.
	 */
	private NativeVoidMethodRef10(AbstractContainer.CootPointer address, MethodInfo methodInfo) {
		super(address, methodInfo);
	}
	
	/**
	 * The asserts run only with assertions enabled, and they require a non-null, non-zero address
	 * and a raw type of VoidMethodRef10.
	 */
	static <A1, A2, A3, A4, A5, A6, A7, A8, A9, A10> VoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10> get(AbstractContainer.CootPointer address, ParameterizedType type) {
		assert (address != null);
		assert (Pointer.nativeValue(address) != 0);
		assert (type != null);
		
		assert(CootUtilities.getRawType(type) == VoidMethodRef10.class);
		
		MethodInfo methodInfo = new MethodInfo(Void.class, type.getActualTypeArguments());
		
		try {
			MethodRef orig = (MethodRef) CallbackReference.getCallback(MethodRef.class, address);
			
			// An equal signature returns the found object as is; any other signature is passed
			// with the requested type to CastedVoidMethodRef10.get.
			return methodInfo.equals(orig.getMethodInfo()) ? (VoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10>) orig : 
				CastedVoidMethodRef10.get(orig, type);
		}
		catch (Exception e) {
			// Any exception from the lookup or the MethodRef cast ends up here.
			return new NativeVoidMethodRef10<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10>(address, methodInfo);
		}
	}

	@Override
	public void call(A1 arg1, A2 arg2, A3 arg3, A4 arg4, A5 arg5, A6 arg6, A7 arg7,
			A8 arg8, A9 arg9, A10 arg10) {
		// Each AbstractData argument is replaced by its toNative() value, while other values and
		// null go through unchanged.
		Function.getFunction(address).invoke(new Object[]{
			arg1 instanceof AbstractData ? ((AbstractData)arg1).toNative() : arg1, 
			arg2 instanceof AbstractData ? ((AbstractData)arg2).toNative() : arg2,
			arg3 instanceof AbstractData ? ((AbstractData)arg3).toNative() : arg3,
			arg4 instanceof AbstractData ? ((AbstractData)arg4).toNative() : arg4,
			arg5 instanceof AbstractData ? ((AbstractData)arg5).toNative() : arg5,
			arg6 instanceof AbstractData ? ((AbstractData)arg6).toNative() : arg6,
			arg7 instanceof AbstractData ? ((AbstractData)arg7).toNative() : arg7,
			arg8 instanceof AbstractData ? ((AbstractData)arg8).toNative() : arg8,
			arg9 instanceof AbstractData ? ((AbstractData)arg9).toNative() : arg9, 
			arg10 instanceof AbstractData ? ((AbstractData)arg10).toNative() : arg10});
	}

	@Override
	public MethodInfo getMethodInfo() {
		return methodInfo;
	}

	@Override
	public AbstractContainer.CootPointer toNative() {
		return address;
	}
	
}
