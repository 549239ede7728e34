/*
 * Exposes a native function address as a five-argument VoidMethodRef5. get looks up the MethodRef
 * that JNA knows for the address and returns it directly when its MethodInfo equals the requested
 * one, and through CastedVoidMethodRef5 when it does not. A lookup that throws leaves a wrapper
 * that invokes the address.
 */
package com.fennotec.coot;

import com.sun.jna.CallbackReference;
import com.sun.jna.Function;
import com.sun.jna.Pointer;

import java.lang.reflect.ParameterizedType;

class NativeVoidMethodRef5<A1, A2, A3, A4, A5> extends NativeMethodRef implements VoidMethodRef5<A1, A2, A3, A4, A5> {

	/**
	 * Private, so the only way to obtain an instance is get's fallback path.
	 */
	private NativeVoidMethodRef5(AbstractContainer.CootPointer address, MethodInfo methodInfo) {
		super(address, methodInfo);
	}
	
	/**
	 * The address must be non-null and non-zero and the type's raw class must be VoidMethodRef5,
	 * which is checked only with assertions enabled.
	 */
	static <A1, A2, A3, A4, A5> VoidMethodRef5<A1, A2, A3, A4, A5> get(AbstractContainer.CootPointer address, ParameterizedType type) {
		assert (address != null);
		assert (Pointer.nativeValue(address) != 0);
		assert (type != null);
		
		assert(CootUtilities.getRawType(type) == VoidMethodRef5.class);
		
		MethodInfo methodInfo = new MethodInfo(Void.class, type.getActualTypeArguments());
		
		try {
			MethodRef orig = (MethodRef) CallbackReference.getCallback(MethodRef.class, address);
			
			// An equal signature reuses orig, and any other signature is adapted by
			// CastedVoidMethodRef5.
			return methodInfo.equals(orig.getMethodInfo()) ? (VoidMethodRef5<A1, A2, A3, A4, A5>) orig : 
				CastedVoidMethodRef5.get(orig, type);
		}
		catch (Exception e) {
			// Any exception from the lookup or the cast ends here.
			return new NativeVoidMethodRef5<A1, A2, A3, A4, A5>(address, methodInfo);
		}
	}

	@Override
	public void call(A1 arg1, A2 arg2, A3 arg3, A4 arg4, A5 arg5) {
		// Each AbstractData argument becomes its toNative() value, while null and other values
		// pass unchanged.
		Function.getFunction(address).invoke(new Object[]{
			arg1 instanceof AbstractData ? ((AbstractData)arg1).toNative() : arg1, 
			arg2 instanceof AbstractData ? ((AbstractData)arg2).toNative() : arg2,
			arg3 instanceof AbstractData ? ((AbstractData)arg3).toNative() : arg3,
			arg4 instanceof AbstractData ? ((AbstractData)arg4).toNative() : arg4,
			arg5 instanceof AbstractData ? ((AbstractData)arg5).toNative() : arg5});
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
