/*
 * Turns a native function address into a one-argument callable with no result. get compares the
 * requested signature with that of any Java callback JNA already holds for the address, returning
 * it directly, wrapping it in CastedVoidMethodRef1, or, when the lookup throws, building a new
 * instance.
 */
package com.fennotec.coot;

import static com.fennotec.coot.CootUtilities.getRawType;

import com.fennotec.coot.AbstractContainer.CootPointer;
import com.sun.jna.CallbackReference;
import com.sun.jna.Function;
import com.sun.jna.Pointer;

import java.lang.reflect.ParameterizedType;

/**
 * Gate to native methods with one argument and no return value.
 * 
 * @param <A1> First argument type
 * 
 * @see NativeMethodRef
 */
class NativeVoidMethodRef1<A1>
	extends NativeMethodRef
	implements
		VoidMethodRef1<A1> {

	private NativeVoidMethodRef1(CootPointer nativePointer, MethodInfo methodInfo) {
		super(nativePointer, methodInfo);
	}
	
	static <A1> VoidMethodRef1<A1> get(CootPointer address, ParameterizedType type) {
		assert(address != null);
		assert(Pointer.nativeValue(address) != 0);
		assert(type != null);
		assert(getRawType(type) == VoidMethodRef1.class);
		
		// Void.class is paired with the type's arguments so that equals compares against the
		// callback's full signature.
		MethodInfo methodInfo = new MethodInfo(Void.class, type.getActualTypeArguments());
	
		try {
			MethodRef orig = (MethodRef) CallbackReference.getCallback(MethodRef.class, address);
			return methodInfo.equals(orig.getMethodInfo()) ? (VoidMethodRef1<A1>) orig : CastedVoidMethodRef1.get(orig, type);
			
		} catch (Exception e) {			
			return new NativeVoidMethodRef1<>(address, methodInfo);
			
		}
	}

	@Override
	public void call(A1 arg1) {
		Function f = Function.getFunction(address);
		
		// AbstractData arguments are swapped for their native form; any other value, null
		// included, goes to JNA unchanged.
		Object[] a = new Object[] {
				arg1 instanceof AbstractData ? ((AbstractData) arg1).toNative() : arg1	
		};		
		f.invoke(a);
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
